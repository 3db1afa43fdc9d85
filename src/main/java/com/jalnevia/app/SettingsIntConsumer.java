/*
 * Handles an index chosen in a settings picker. Mode 0 stores whether index 1 was chosen in a
 * one-element boolean array and labels the button to match. Other modes save index 0 to 2 as
 * video_playback_mode synchronously through commit. They show a message when the index is out of
 * range or the write fails, then always run the update callback.
 */
package com.jalnevia.app;

import android.content.Context;
import android.widget.Button;

import java.util.function.IntConsumer;

public final class SettingsIntConsumer implements IntConsumer {
    public final int mode;
    public final Object target;
    public final Object payload;

    public SettingsIntConsumer(Object target, Object payload, int mode) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public void accept(int index) {
        int kind = mode;
        Object first = target;
        Object second = payload;
        switch (kind) {
            case 0:
                boolean[] selection = (boolean[]) first;
                Button button = (Button) second;
                selection[0] = index == 1;
                button.setText(selection[0] ? "倒计时" : "正计时");
                return;
            default:
                MainActivity activity = (MainActivity) first;
                Runnable update = (Runnable) second;
                // For example, index 3 fails the range check without touching preferences, so the
                // failure message appears and update still runs.
                boolean committed = index >= 0 && index < 3 &&
                        activity.getSharedPreferences("jalnevia_settings", Context.MODE_PRIVATE)
                                .edit().putInt("video_playback_mode", index).commit();
                if (!committed) {
                    TextSetter.showMessage(activity, "设置保存失败，请重试。");
                }
                update.run();
        }
    }
}
