/*
 * Cancels its AlertDialog when Delete or Escape is released with no modifier keys, unless focus is
 * in an EditText.
 */
package com.jalnevia.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;

public final class CancelOnBackKeyListener implements DialogInterface.OnKeyListener {
    public final AlertDialog dialog;

    public CancelOnBackKeyListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        // Delete or Escape outside a text field cancels the dialog.
        if ((keyCode != 67 && keyCode != 111) || !event.hasNoModifiers() || (this.dialog.getCurrentFocus() instanceof EditText)) {
            return false;
        }
        // Action 1 is ACTION_UP, so the down event is consumed without effect and the cancel
        // happens once per press.
        if (event.getAction() == 1) {
            this.dialog.cancel();
        }
        return true;
    }
}
