/*
 * Holds the dialog, activity and parsed config of an update confirmation and, once the dialog is
 * shown, attaches confirm and cancel handlers that read these fields back through this object.
 */
package com.jalnevia.app;

import android.content.DialogInterface;
import android.widget.Button;

public final class ConfirmDialogShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AppDialog dialog;
    public final MainActivity.ConfigParser config;

    public ConfirmDialogShowListener(MainActivity activity, AppDialog dialog, MainActivity.ConfigParser config) {
        this.activity = activity;
        this.dialog = dialog;
        this.config = config;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Both handlers receive this listener, which is how they reach the dialog, the activity
        // and the config.
        Button confirmButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        confirmButton.setOnClickListener(new ConfirmClickListener(this));

        Button cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        cancelButton.setOnClickListener(new CancelClickListener(this));
    }
}
