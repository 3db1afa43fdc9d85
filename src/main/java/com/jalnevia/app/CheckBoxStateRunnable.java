/*
 * Sets the checkbox for 12-hour or 24-hour time announcements and tells the user which format is
 * now in use, with a checked box meaning 12-hour.
 */
package com.jalnevia.app;

import android.widget.CheckBox;

public final class CheckBoxStateRunnable implements Runnable {

    public final MainActivity activity;

    public final CheckBox checkBox;

    public final boolean enabled;

    public CheckBoxStateRunnable(MainActivity activity, CheckBox checkBox, boolean enabled) {
        this.activity = activity;
        this.checkBox = checkBox;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        String hint = MainActivity.TAG;
        MainActivity activity = this.activity;
        activity.getClass();
        CheckBox checkBox = this.checkBox;
        boolean enabled = this.enabled;
        // The box is updated before the message, so the visible state already matches the text
        // when it appears.
        checkBox.setChecked(enabled);
        activity.showMessage(enabled
                ? "已使用12小时制报时。"
                : "已使用24小时制报时。");
    }
}
