/*
 * Key listener for an AlertDialog that first offers every key to the owner spec's own keyListener,
 * then treats a modifier-free Delete outside a text field as back handling.
 */
package com.jalnevia.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;

public final class DialogBackKeyListener implements DialogInterface.OnKeyListener {
    public final AlertDialog dialog;
    public final MainActivity.DialogSpec owner;

    public DialogBackKeyListener(MainActivity.DialogSpec owner, AlertDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        if (this.owner.keyListener != null && this.owner.keyListener.onKey(dialogInterface, keyCode, event)) {
            return true;
        }
        if (keyCode != 67 || !event.hasNoModifiers() || (this.dialog.getCurrentFocus() instanceof EditText)) {
            return false;
        }
        // Action 1 is ACTION_UP; the down event is consumed here so that only the release acts.
        if (event.getAction() != 1) {
            return true;
        }
        // Delete outside a text field acts as a back key.
        KeyEvent back = new KeyEvent(event.getDownTime(), event.getEventTime(), 1, 4, 0);
        if (this.owner.keyListener != null && this.owner.keyListener.onKey(dialogInterface, 4, back)) {
            return true;
        }
        this.dialog.onBackPressed();
        return true;
    }
}
