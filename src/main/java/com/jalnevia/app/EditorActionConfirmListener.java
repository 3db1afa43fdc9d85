/*
 * Keyboard counterpart of the confirm button: the search action of the input field submits through
 * MainActivity.submitSearch, under the same check that the current user key still equals
 * expectedKey.
 */
package com.jalnevia.app;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public final class EditorActionConfirmListener implements TextView.OnEditorActionListener {
    public final MainActivity activity;
    public final String expectedKey;
    public final AppDialog dialog;
    public final EditText input;

    public EditorActionConfirmListener(EditText input, AppDialog dialog, MainActivity activity, String expectedKey) {
        this.activity = activity;
        this.expectedKey = expectedKey;
        this.dialog = dialog;
        this.input = input;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId != EditorInfo.IME_ACTION_SEARCH) {
            // Other editor actions return false so the field keeps its default handling for them.
            return false;
        }
        MainActivity activity = this.activity;
        if (expectedKey.equals(activity.currentUserKey())) {
            AppDialog dialog = this.dialog;
            EditText input = this.input;
            MainActivity.submitSearch(input, dialog, activity);
        }
        // The search action is reported as handled even when a user switch blocked the submit.
        return true;
    }
}
