/*
 * When the dialog is dismissed, clears the login busy state of the dialog and button. This happens
 * only while isDialogActive still accepts that pair.
 */
package com.jalnevia.app;

import android.content.DialogInterface;
import android.widget.Button;

public final class DialogDismissListener2 implements DialogInterface.OnDismissListener {
    public final MainActivity activity;

    public final AppDialog dialog;

    public final Button button;

    public DialogDismissListener2(MainActivity activity, AppDialog dialog, Button button) {
        this.activity = activity;
        this.dialog = dialog;
        this.button = button;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        if (this.activity.isDialogActive(this.dialog, this.button)) {
            MainActivity.setLoginBusy(this.dialog, this.button, false);
        }
    }
}
