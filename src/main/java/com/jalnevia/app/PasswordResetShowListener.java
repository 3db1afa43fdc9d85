/*
 * Validates the password reset form when its confirm button is pressed and starts a
 * PasswordResetTask if every check passes. The click listener is set in onShow, after the dialog's
 * buttons exist. Checks run in the order phone, code, length, match, and the first failure shows a
 * message dialog. On success the button is marked busy and handed, together with the dialog, to
 * the task.
 */
package com.jalnevia.app;

import ai.onnxruntime.a_2;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public final class PasswordResetShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;

    public final AppDialog dialog;

    public final EditText phoneInput;

    public final EditText codeInput;

    public final EditText newPasswordInput;

    public final EditText confirmPasswordInput;

    public PasswordResetShowListener(final MainActivity mainActivity, final AppDialog appDialog,
                                     final EditText phoneEditText, final EditText codeEditText,
                                     final EditText newPasswordEditText,
                                     final EditText confirmPasswordEditText) {
        activity = mainActivity;
        dialog = appDialog;
        phoneInput = phoneEditText;
        codeInput = codeEditText;
        newPasswordInput = newPasswordEditText;
        confirmPasswordInput = confirmPasswordEditText;
    }

    @Override
    public void onShow(final DialogInterface dialogInterface) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View currentView) {
                String phone = phoneInput.getText() == null ? "" : a_2.f(phoneInput);
                String code = codeInput.getText() == null ? "" : a_2.f(codeInput);
                // Both passwords are read straight from getText().toString(), so every typed
                // character, spaces included, counts toward the length limits.
                String newPassword = newPasswordInput.getText() == null ? "" : newPasswordInput.getText().toString();
                String confirmPassword = confirmPasswordInput.getText() == null ? "" :
                        confirmPasswordInput.getText().toString();
                String warningTitle;
                String warningMessage;
                if (!MainActivity.isValidPhone(phone)) {
                    warningTitle = "手机号";
                    warningMessage = "手机号格式不正确。";
                } else if (!code.matches("^\\d{6}$")) {
                    warningTitle = "验证码";
                    warningMessage = "请输入 6 位验证码。";
                } else if (newPassword.length() < 6 || newPassword.length() > 128) {
                    warningTitle = "新密码";
                    warningMessage = "新密码长度必须是 6 到 128 位。";
                } else if (!newPassword.equals(confirmPassword)) {
                    warningTitle = "确认新密码";
                    warningMessage = "两次输入的新密码不一致。";
                } else {
                    AppDialog currentDialog = dialog;
                    // If no dialog was supplied, actionButton stays null and is passed to
                    // setButtonBusy and the task as null.
                    Button actionButton = currentDialog == null ? null :
                            currentDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    MainActivity.setButtonBusy(actionButton, "确定", "处理中", true);
                    activity.showToast("正在找回密码");
                    new PasswordResetTask(activity, phone, code, newPassword, currentDialog, actionButton)
                            .execute(new Void[0]);
                    // Returning here skips the warning dialog, which runs only after a failed
                    // check.
                    return;
                }
                activity.showMessageDialog(warningTitle, warningMessage);
            }
        });
    }
}
