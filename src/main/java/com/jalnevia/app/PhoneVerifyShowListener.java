/*
 * Wires the phone-verification dialog's buttons each time it is shown. It styles the dialog panel,
 * then gives the neutral button a handler that sends an SMS code and the positive button one that
 * submits the phone and code. Sending builds a query from the phone and the phone input,
 * increments smsRequestId, disables the send button and starts SendCodeTask with that id and
 * button. Submitting reads both inputs and passes them with the captcha session to
 * MainActivity.submitPhoneVerification.
 */
package com.jalnevia.app;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public final class PhoneVerifyShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final EditText phoneInput;
    public final String phone;
    public final EditText codeInput;
    public final CryptoUtil.CookieSession captchaSession;
    public final AppDialog dialogHelper;
    public PhoneVerifyShowListener(MainActivity activity, AppDialog dialogHelper, String phone, EditText phoneInput, CryptoUtil.CookieSession captchaSession, EditText codeInput) {
        this.activity = activity; this.dialogHelper = dialogHelper; this.phone = phone; this.phoneInput = phoneInput; this.captchaSession = captchaSession; this.codeInput = codeInput;
    }
    @Override
    public final void onShow(DialogInterface dialog) {
        MainActivity owner = activity;
        owner.styleTree(dialogHelper.panel);
        Button ok = dialogHelper.getButton(DialogInterface.BUTTON_POSITIVE);
        final Button send = dialogHelper.getButton(DialogInterface.BUTTON_NEUTRAL);
        send.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                MainActivity owner = activity;
                String input = MainActivity.readInput(owner, phoneInput);
                String query;
                // If building the query throws, its message is shown and nothing else happens: the
                // button stays enabled and smsRequestId is unchanged.
                try { query = MainActivity.sendCodeQuery(phone, input); }
                catch (CryptoUtil.CryptoException e) { owner.showMessage(e.getMessage()); return; }
                int request = ++owner.smsRequestId;
                // The button is disabled before the task starts, so a second tap cannot launch
                // another send while the first is pending.
                send.setEnabled(false);
                owner.showMessage("正在发送验证码");
                new SendCodeTask(owner, query, captchaSession, phone, send, request).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Both inputs are read when the button is clicked, not when the dialog is shown.
                MainActivity.submitPhoneVerification(activity, phone, MainActivity.readInput(activity, phoneInput), MainActivity.readInput(activity, codeInput), "", dialogHelper, ok, captchaSession);
            }
        });
    }
}
