/*
 * Gives the captured EditText focus as soon as the dialog is shown, so typing starts in that
 * input.
 */
package com.jalnevia.app;

import android.content.DialogInterface;
import android.widget.EditText;

public final class FocusOnShowListener implements DialogInterface.OnShowListener {
    public final EditText input;

    public FocusOnShowListener(EditText input) {
        this.input = input;
    }

    @Override
    public final void onShow(DialogInterface d) {
        input.requestFocus();
    }
}
