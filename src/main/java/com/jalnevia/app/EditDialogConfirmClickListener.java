/*
 * Confirm button of a search input dialog: a click submits the input through
 * MainActivity.submitSearch, but only if the current user key still equals the one captured when
 * the dialog was built.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.EditText;

public final class EditDialogConfirmClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final String expectedKey;
    public final AppDialog dialog;
    public final EditText input;

    public EditDialogConfirmClickListener(EditText input, AppDialog dialog, MainActivity activity, String expectedKey) {
        this.activity = activity;
        this.expectedKey = expectedKey;
        this.dialog = dialog;
        this.input = input;
    }

    @Override
    public final void onClick(View v) {
        MainActivity activity = this.activity;
        // After a user switch the click is ignored and the dialog is left as it is.
        if (expectedKey.equals(activity.currentUserKey())) {
            AppDialog dialog = this.dialog;
            EditText input = this.input;
            MainActivity.submitSearch(input, dialog, activity);
        }
    }
}
