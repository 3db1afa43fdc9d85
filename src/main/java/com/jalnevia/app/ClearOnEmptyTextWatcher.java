/*
 * Watches a text field and, on each text change while the first account slot is empty, clears the
 * selected account, blanks a status view and runs a reset callback.
 */
package com.jalnevia.app;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import org.json.JSONObject;

public final class ClearOnEmptyTextWatcher implements TextWatcher {
    public final JSONObject[] accounts;
    public final JSONObject[] selectedAccounts;
    public final TextView statusView;
    public final Runnable onCleared;

    public ClearOnEmptyTextWatcher(JSONObject[] accounts, JSONObject[] selectedAccounts, TextView statusView, AccountSelectionReset onCleared) {
        this.accounts = accounts;
        this.selectedAccounts = selectedAccounts;
        this.statusView = statusView;
        this.onCleared = onCleared;
    }


    @Override
    public void beforeTextChanged(CharSequence s, int index, int a, int b) {
    }

    @Override
    public void onTextChanged(CharSequence s, int index, int a, int b) {
        // The test is on accounts[0], not on the text: typing while an account is held changes
        // nothing, and each keystroke while it is null repeats the reset.
        if (accounts[0] == null) {
            selectedAccounts[0] = null;
            statusView.setText("");
            onCleared.run();
        }
    }


    @Override
    public void afterTextChanged(Editable s) {
    }
}
