/*
 * Registers an account in the background and updates the registration dialog on the main thread.
 * doInBackground returns the server's JSON or null, keeping any exception in error. Success means
 * a response whose ok flag is true. In that case, if the dialog and button are still active, it
 * saves the username, dismisses the dialog and opens a success dialog with a login button. Any
 * other outcome is logged. If the dialog is still active, it also gets its button reset and an
 * error shown.
 */
package com.jalnevia.app;

import android.os.AsyncTask;
import android.widget.Button;

import org.json.JSONObject;

public final class RegisterTask extends AsyncTask<Void, Void, JSONObject> {

    /**
     * Set on the worker thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground returns.
     */
    public Exception error;
    public final MainActivity activity;
    public final String phone;
    public final String password;
    public final String username;
    public final String email;
    public final String captcha;
    public final JSONObject params;
    public final AppDialog dialog;
    public final Button button;

        public RegisterTask(MainActivity a, String p, String pw, String u, String e, String c, JSONObject par, AppDialog d, Button b) {
            this.activity = a;
            this.phone = p;
            this.password = pw;
            this.username = u;
            this.email = e;
            this.captcha = c;
            this.params = par;
            this.dialog = d;
            this.button = b;
        }

                @Override
                public final JSONObject doInBackground(Void[] unused) {
            try {
                return MainActivity.ApiClient.register(phone, password, username, email, captcha, params);
            } catch (Exception e) {
                error = e;
                return null;
            }
        }

                @Override
                public final void onPostExecute(JSONObject resp) {
            // A response with ok false or missing also takes the failure path, with error still
            // null.
            if (resp != null && resp.optBoolean("ok", false)) {
                // If the dialog or button is no longer active, a successful registration changes
                // nothing on screen and saves nothing.
                if (activity.isDialogActive(dialog, button)) {
                    // The username is stored under jalnevia_settings in private mode, written
                    // asynchronously by apply.
                    activity.getSharedPreferences("jalnevia_settings", 0)
                            .edit()
                            .putString("username", username)
                            .apply();
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    // A blank or missing server message falls back to the default success text.
                    String successMessage = resp.optString("message", "").trim();
                    if (successMessage.isEmpty()) {
                        successMessage = "账号注册成功。";
                    }
                    final String finalSuccessMessage = successMessage;
                    activity.announce("注册成功");
                    activity.dialogBuilder(activity)
                            .setTitle("注册成功")
                            .setMessage(finalSuccessMessage + "\n请使用手机号和密码登录。")
                            .setPositiveButton("去登录", new ConfirmListener2(this))
                            .show();
                }
            } else {
                Exception err = error;
                // The failure is logged even when the dialog has already closed.
                MainActivity.logError(activity, "register_failed", MainActivity.describeError(err));
                if (activity.isDialogActive(dialog, button)) {
                    // Restores the button's "注册" label and clears its busy state so the user can
                    // try again.
                    MainActivity.setButtonBusy(button, "注册", "注册中", false);
                    // error may be null when the server itself answered without ok, so
                    // errorMessage receives only the fallback text and a null cause.
                    activity.showDialogError(button, dialog, "注册失败", MainActivity.ApiClient.errorMessage(
                                        "注册失败，请稍后重试。", error));
                }
            }
        }
}
