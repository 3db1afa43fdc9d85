/*
 * Runnable that starts loading voice settings at most once. It acts only when cancelCheck returns
 * true and the shared startedFlag is still unset. It then sets the flag, disables the button,
 * shows a loading message and hands the same state to a UiUpdateTask2 on WidgetFactory.executor.
 */
package com.jalnevia.app;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public final class VoiceSettingsTask2 implements Runnable {

    public final BooleanSupplier cancelCheck;

    /**
     * One-element array shared with UiUpdateTask2, so every task holding the same array sees the
     * started state.
     */
    public final boolean[] startedFlag;

    public final Button button;

    public final TextView statusText;

    public final SpeechEngine dataLoader;

    public final List songsList;

    public final LinearLayout layout;

    public final MainActivity activity;

    public final List songs;

    public final List tracks;

    public VoiceSettingsTask2(Button button, LinearLayout layout, TextView statusText, MainActivity activity, SpeechEngine dataLoader, ArrayList songsList, ArrayList songs, ArrayList tracks, ConditionSupplier cancelCheck, boolean[] startedFlag) {
        this.cancelCheck = cancelCheck;
        this.startedFlag = startedFlag;
        this.button = button;
        this.statusText = statusText;
        this.dataLoader = dataLoader;
        this.songsList = songsList;
        this.layout = layout;
        this.activity = activity;
        this.songs = songs;
        this.tracks = tracks;
    }

    @Override
    public void run() {
        SpeechEngine dataLoader = this.dataLoader;
        List songsList = this.songsList;
        LinearLayout layout = this.layout;
        MainActivity activity = this.activity;
        List songs = this.songs;
        List tracks = this.tracks;
        BooleanSupplier cancelCheck = this.cancelCheck;
        // The work proceeds only when the supplier returns true; otherwise run does nothing.
        if (cancelCheck.getAsBoolean()) {
            boolean[] startedFlag = this.startedFlag;
            if (!startedFlag[0]) {
                // The flag is set before the task is queued, so a repeated run cannot queue a
                // second load.
                startedFlag[0] = true;
                Button button = this.button;
                button.setEnabled(false);
                TextView statusText = this.statusText;
                statusText.setText("正在读取语音设置…");
                UiUpdateTask2 task = new UiUpdateTask2(button, layout, statusText, activity, dataLoader, songsList, songs, tracks, cancelCheck, startedFlag);
                // The loading step runs on the executor, while the button and text changes above
                // take effect on the calling thread.
                WidgetFactory.executor.execute(task);
            }
        }
    }

}
