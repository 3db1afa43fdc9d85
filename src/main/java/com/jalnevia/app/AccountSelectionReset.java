package com.jalnevia.app;

import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONObject;

/**
 * Sets the VIP转移 form's inputs from its shared state (ActionClickListener6 kind 0): it runs when
 * the form opens, before and after each request, and when the phone is edited (ClearOnEmptyTextWatcher).
 * Nothing can be sent while a request keeps the form busy, after the transfer finished or the
 * journal could not be read, or once the login changed. While a recorded transfer awaits its
 * result the recipient stays fixed and only 确认转移 (which checks that transfer again) is open;
 * otherwise 确认转移 needs a preview.
 */
public final class AccountSelectionReset implements Runnable {
    public final MainActivity activity;
    public final LinearLayout form;
    public final boolean[] finished;
    public final boolean[] closed;
    public final MainActivity.Account account;
    public final EditText phoneField;
    public final JSONObject[] pendingSession;
    public final Button queryButton;
    public final Button confirmButton;
    public final JSONObject[] preview;

    public AccountSelectionReset(MainActivity activity, LinearLayout form, boolean[] finished, boolean[] closed,
            MainActivity.Account account, EditText phoneField, JSONObject[] pendingSession, Button queryButton,
            Button confirmButton, JSONObject[] preview) {
        this.activity = activity;
        this.form = form;
        this.finished = finished;
        this.closed = closed;
        this.account = account;
        this.phoneField = phoneField;
        this.pendingSession = pendingSession;
        this.queryButton = queryButton;
        this.confirmButton = confirmButton;
        this.preview = preview;
    }

    @Override
    public final void run() {
        boolean usable = !Boolean.TRUE.equals(form.getTag()) && !finished[0] && !closed[0]
                && activity.isAccountCurrent(account);
        boolean pending = pendingSession[0] != null;
        phoneField.setEnabled(usable && !pending);
        queryButton.setEnabled(usable && !pending);
        confirmButton.setEnabled(usable && (pending || preview[0] != null));
    }
}
