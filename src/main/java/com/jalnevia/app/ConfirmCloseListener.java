/*
 * Closes the dialog it is attached to when its button is pressed; nothing else in the owning
 * PasswordResetTask or activity is changed.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

public final class ConfirmCloseListener implements android.content.DialogInterface.OnClickListener {

    public final PasswordResetTask owner;

    public ConfirmCloseListener(PasswordResetTask owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.owner.activity;
        dialog.dismiss();
    }
}
