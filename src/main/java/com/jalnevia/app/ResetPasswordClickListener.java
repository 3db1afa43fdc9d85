/*
 * Validates a new password for a looked-up account and, if it passes, builds the reset request and
 * asks the activity to confirm before a ResetPasswordTask can run; any problem is shown in the
 * dialog's message view.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public final class ResetPasswordClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText passwordInput;
    public final EditText confirmInput;
    public final TextView messageView;
    public final JSONObject account;
    public final Button button;
    public final AppDialog dialog;
    public final LinearLayout progressView;
    public final MainActivity.DialogStuff lookup;
    public final Runnable errorCallback;

    public ResetPasswordClickListener(
            MainActivity activity,
            EditText passwordInput,
            EditText confirmInput,
            TextView messageView,
            JSONObject account,
            Button button,
            AppDialog dialog,
            LinearLayout progressView,
            MainActivity.DialogStuff lookup,
            Runnable errorCallback
    ) {
        this.activity = activity;
        this.passwordInput = passwordInput;
        this.confirmInput = confirmInput;
        this.messageView = messageView;
        this.account = account;
        this.button = button;
        this.dialog = dialog;
        this.progressView = progressView;
        this.lookup = lookup;
        this.errorCallback = errorCallback;
    }

    @Override
    public final void onClick(View rootView) {
        MainActivity activity = this.activity;
        TextView messageView = this.messageView;
        JSONObject account = this.account;
        Button button = this.button;
        AppDialog dialog = this.dialog;
        LinearLayout progressView = this.progressView;
        MainActivity.DialogStuff lookup = this.lookup;
        Runnable errorCallback = this.errorCallback;
        String enteredPassword = passwordInput.getText().toString();
        String errorMessage;
        // Needs at least 6 characters and an exact match with the confirmation, without trimming:
        // "12345" fails on length, and "123456" with "123456 " fails on mismatch.
        if (enteredPassword.length() >= 6 && enteredPassword.equals(confirmInput.getText().toString())) {
            try {
                String phone = account.optString("phone");
                // The payload is built from the account's id and phone; if accountRequest or put
                // throws, the catch below handles it.
                JSONObject payload = MainActivity.ApiClient.accountRequest(account.optLong("id"), phone, true);
                payload.put("password", enteredPassword);
                // The task is handed to confirmUserAction rather than run here, and it receives
                // the payload along with every view it needs to report back.
                activity.confirmUserAction(account, "重置密码", "原登录会话将退出，用户需用新密码重新登录。", button, new ResetPasswordTask(activity, dialog, progressView, messageView, payload, passwordInput, confirmInput, lookup, errorCallback, account));
                return;
            } catch (Exception e) {
                // On failure the dialog leaves its busy state and errorCallback runs before the
                // message is set; the exception message, or orDefault's fallback, is what the user
                // sees.
                MainActivity.setDialogBusy(dialog, progressView, false);
                errorCallback.run();
                errorMessage = MainActivity.orDefault(e.getMessage(), "目标无效，请重新查询。");
            }
        } else {
            errorMessage = "密码至少6位，两次密码必须一致。";
        }
        TextSetter.setTextIfChanged(messageView, errorMessage);
    }
}
