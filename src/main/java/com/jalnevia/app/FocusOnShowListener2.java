/*
 * Dialog show listener that asks the given EditText for input focus as soon as the dialog is
 * shown.
 */
package com.jalnevia.app;

import android.content.DialogInterface;
import android.widget.EditText;

public final class FocusOnShowListener2 implements DialogInterface.OnShowListener {
    public final EditText editText;

    public FocusOnShowListener2(EditText editText) {
        this.editText = editText;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        this.editText.requestFocus();
    }
}
