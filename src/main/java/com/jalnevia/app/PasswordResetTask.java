/*
 * Sends a password recovery request off the UI thread and applies the result on the UI thread.
 * doInBackground keeps any exception in error and returns null. onPostExecute counts a result as
 * success only when "ok" is true. Either outcome changes the UI only while the loading dialog and
 * confirm button are still active, but a failure is logged in every case.
 */
package com.jalnevia.app;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

/** Runs the password recovery request and updates the login dialog with the result. */
public final class PasswordResetTask extends AsyncTask {
    /**
     * Set by doInBackground and read in onPostExecute. It stays null when the server replied
     * without ok being true.
     */
    public Exception error;
    public final MainActivity activity;
    public final String username;
    public final String password;
    public final String verifyCode;
    public final AppDialog loadingDialog;
    public final Button confirmButton;

    public PasswordResetTask(MainActivity activity, String username, String password, String verifyCode, AppDialog loadingDialog, Button confirmButton) {
        super();
        this.activity = activity;
        this.username = username;
        this.password = password;
        this.verifyCode = verifyCode;
        this.loadingDialog = loadingDialog;
        this.confirmButton = confirmButton;
    }

    @Override
    public final Object doInBackground(Object[] args) {
        JSONObject result;
        try {
            result = MainActivity.ApiClient.resetPassword(this.username, this.password, this.verifyCode);
        } catch (Exception e) {
            this.error = e;
            result = null;
        }

        return result;
    }

    @Override
    public final void onPostExecute(Object data) {
        JSONObject result = (JSONObject) data;
        Button confirmButton = this.confirmButton;
        AppDialog loadingDialog = this.loadingDialog;
        MainActivity activity = this.activity;
        if (result != null && result.optBoolean("ok", false)) {
            String tag = MainActivity.TAG;
            if (activity.isDialogActive(loadingDialog, confirmButton)) {
                // Remembered credentials are cleared because the password was just replaced. If
                // clearing fails, only a warning is shown and the flow continues.
                if (!new RememberedLoginStore(activity).clearLogin()) {
                    activity.showMessageDialog("记住密码", "密码已重置，但清除本机旧密码失败，请重新登录后更新记住的密码。");
                }

                SharedPreferences.Editor editor = activity.getSharedPreferences("jalnevia_settings", 0).edit();
                String username = this.username;
                // Stores the username under "username" in the jalnevia_settings preferences.
                editor.putString("username", username).apply();
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }

                AppDialog current = activity.dialogStack.top();
                // The login form is refilled only when the top dialog's message reads the login
                // title. Its fields are found by view tag, and any missing field is skipped.
                if (current != null && "登录账号".contentEquals(current.messageView.getText())) {
                    View panel = current.panel;
                    TextView usernameField = (EditText) panel.findViewWithTag("account-username");
                    TextView passwordField = (EditText) panel.findViewWithTag("account-password");
                    CompoundButton rememberBox = (CheckBox) panel.findViewWithTag("account-remember-password");
                    if (usernameField != null) {
                        usernameField.setText(username);
                    }

                    if (passwordField != null) {
                        // Empties the password and unchecks remember-password, so the old password
                        // is not filled in again.
                        passwordField.setText("");
                    }

                    if (rememberBox != null) {
                        rememberBox.setChecked(false);
                    }
                }

                activity.showToast("密码已经找回，请妥善保管你的密码");
                activity.showDialog(activity.dialogBuilder(activity).setTitle("找回密码").setMessage("密码已经找回，请妥善保管你的密码。").setPositiveButton("确认", new ConfirmCloseListener(this)).create());
            }
        } else {
            Exception error = this.error;
            String tag = MainActivity.TAG;
            // error is null when the server answered without ok, so describeError gets null in
            // that case.
            MainActivity.logError(activity, "password_reset_failed", MainActivity.describeError(error));
            if (activity.isDialogActive(loadingDialog, confirmButton)) {
                // Takes the confirm button out of its busy state before the error is shown in the
                // dialog.
                MainActivity.setButtonBusy(confirmButton, "确定", "处理中", false);
                activity.showDialogError(confirmButton, loadingDialog, "找回密码失败", MainActivity.ApiClient.describeError("找回密码失败，请稍后重试。", this.error));
            }
        }
    }
}
