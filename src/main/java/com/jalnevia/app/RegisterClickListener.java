/*
 * Checks the registration form held by RegisterDialogShowListener and either starts a RegisterTask
 * or shows a dialog naming the first failing field. Checks run in order: gender, nickname length,
 * password length, password match, phone format, then a six-digit code, so one problem is reported
 * per click.
 */
package com.jalnevia.app;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import org.json.JSONObject;


public final class RegisterClickListener implements View.OnClickListener {
    public final RegisterDialogShowListener listener;

    public RegisterClickListener(RegisterDialogShowListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onClick(View v) {
        String nickname = listener.nicknameInput.getText() == null
                ? "" : ai.onnxruntime.a_2.f(listener.nicknameInput);
        String password = listener.passwordInput.getText() == null
                ? "" : listener.passwordInput.getText().toString();
        String confirmPassword = listener.confirmInput.getText() == null
                ? "" : listener.confirmInput.getText().toString();
        String phone = listener.phoneInput.getText() == null
                ? "" : ai.onnxruntime.a_2.f(listener.phoneInput);
        String code = listener.codeInput.getText() == null
                ? "" : ai.onnxruntime.a_2.f(listener.codeInput);
        int genderIndex = listener.genderSpinner.getSelectedItemPosition();
        // Only spinner positions 1 to 3 pick a key from GENDER_KEYS; position 0 or any other gives
        // an empty string.
        String gender = genderIndex > 0 && genderIndex < 4
                ? app.util.MediaUtils.GENDER_KEYS[genderIndex]
                : "";
        AppDialog dialog = listener.dialog;
        MainActivity activity = listener.activity;
        String field;
        String error;
        if (app.util.MediaUtils.genderToIndex(gender) == 0) {
            field = "注册账号";
            error = "请选择性别：男性、女性或保密。";
        } else if (nickname.length() < 2) {
            field = "昵称";
            error = "昵称不少于 2 个字符。";
        } else if (password.length() < 6) {
            field = "密码";
            error = "密码至少 6 位。";
        } else if (!password.equals(confirmPassword)) {
            field = "确认密码";
            error = "两次输入的密码不一致。";
        } else if (!MainActivity.isValidPhone(phone)) {
            field = "手机号";
            error = "手机号格式不正确。";
        } else {
            // The code must be exactly six digits 0-9: 012345 passes, 12345 and 12a456 fail.
            if (code.matches("^\\d{6}$")) {
                Button button = dialog == null ? null : dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                // The button is marked busy before the task starts, and RegisterTask receives it.
                MainActivity.setButtonBusy(button, "注册", "注册中", true);
                activity.showMessage("正在注册");
                JSONObject clientInfo = activity.clientInfo();
                new RegisterTask(activity, nickname, password, phone, code, gender, clientInfo, dialog, button)
                        .execute(new Void[0]);
                // Returning here skips the error dialog at the end.
                return;
            }
            field = "验证码";
            error = "请输入 6 位验证码。";
        }
        activity.showMessageDialog(field, error);
    }
}
