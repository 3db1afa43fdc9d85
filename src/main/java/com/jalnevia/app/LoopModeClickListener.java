/*
 * Applies a loop-mode pick from a list dialog. It sets activity.loopMode, persists the stored form
 * under music_loop_mode, refreshes the display, closes the dialog and toasts the new mode's label.
 * Out-of-range indexes are ignored.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

public final class LoopModeClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public final String[] options;

    public LoopModeClickListener(MainActivity activity, String[] options) {
        this.activity = activity;
        this.options = options;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which >= 0 && which < this.options.length) {
            String item = this.options[which];
            this.activity.loopMode = item;
            // 0 is MODE_PRIVATE; apply() writes the preference asynchronously.
            this.activity.getSharedPreferences("jalnevia_settings", 0)
                    .edit()
                    .putString("music_loop_mode", MainActivity.toStoredLoopMode(item))
                    .apply();
            this.activity.refreshLoopMode();
            this.activity.refreshLoopMode();
            this.activity.refreshLoopMode();
            dialog.dismiss();
            this.activity.showToast("循环：".concat(MainActivity.loopModeLabel(
                    this.activity.loopMode)));
        }
    }
}
