/*
 * Dialog button listener that reads permission status 2 and starts the permission request flow
 * only when its code is 6; any other code does nothing.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

public final class StatusCheckListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public StatusCheckListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity mainActivity = this.activity;
        PermissionHelper.PermissionStatus status = mainActivity.getPermissionStatus(2);
        if (!(status.code != 6)) {
            mainActivity.requestPermissionFlow(status.permission);
        }
    }
}
