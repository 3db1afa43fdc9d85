/*
 * Requests a password-reset verification code for a phone number off the UI thread. doInBackground
 * posts the trimmed phone to the reset-code endpoint and keeps any exception. onPostExecute treats
 * a response with ok true as success; otherwise it logs, restores the button and shows an error
 * dialog.
 */
package com.jalnevia.app;

import android.os.AsyncTask;
import android.widget.Button;

import org.json.JSONObject;

public final class SendResetCodeTask extends AsyncTask<Void, Void, JSONObject> {
    public final MainActivity activity;

    public final String phone;

    public final Button button;

    /**
     * Written only on the worker thread and read in onPostExecute, which runs after doInBackground
     * returns; it stays null when the server answers without ok.
     */
    public Exception error;

    public SendResetCodeTask(MainActivity activity, String phone, Button button) {
        this.activity = activity;
        this.phone = phone;
        this.button = button;
    }

    @Override
    public final JSONObject doInBackground(Void[] params) {
        try {
            return MainActivity.ApiClient.requestJson("password_reset_code", "POST",
                    "/api/password-reset-code/send",
                    new JSONObject().put("phone", this.phone == null ? "" : this.phone.trim()),
                    "", 20);
        } catch (Exception error) {
            this.error = error;
            return null;
        }
    }

    @Override
    public final void onPostExecute(JSONObject result) {
        if (result != null && result.optBoolean("ok", false)) {
            MainActivity activity;
            activity = this.activity;
            // UI changes happen only while the button's dialog is still active; the failure log
            // below is written either way.
            if (activity.isDialogActive(null, this.button)) {
                activity.showToast("验证码已发送");
                if (this.button != null) {
                    // Starts a 60-step countdown on the button that ends with the original send
                    // label.
                    MainActivity.startCountdown(activity, this.button, 60, "发送验证码");
                }
            }
        } else {
            MainActivity activity = this.activity;
            MainActivity.logError(activity, "reset_code_failed", MainActivity.describeError(this.error));
            if (!activity.isDialogActive(null, this.button)) {

                return;
            }
            MainActivity.setButtonBusy(this.button, "发送验证码",
                    "发送中", false);
            activity.showDialogError(this.button, null, "发送验证码失败",
                    MainActivity.ApiClient.describeError(
                            "验证码发送失败，请稍后重试。", this.error));
        }
    }
}
