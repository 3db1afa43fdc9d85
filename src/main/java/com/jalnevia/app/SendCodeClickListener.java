/*
 * Validates the phone number typed into the field. If MainActivity.isValidPhone accepts it, the
 * listener marks the send button busy, announces the send and starts a SendResetCodeTask with the
 * phone and the button. An invalid number only shows a message dialog and leaves the button
 * unchanged.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public final class SendCodeClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText phoneInput;
    public final Button sendButton;

    public SendCodeClickListener(MainActivity activity, EditText text, Button button) {
        this.activity = activity;
        phoneInput = text;
        sendButton = button;
    }

    @Override
    public void onClick(View view) {
        EditText phoneInput = this.phoneInput;
        String phone;
        // A null text is treated as an empty string, which then goes through the same validation.
        if (phoneInput
                .getText()
                == null) {
            phone = "";
        } else {
            phone = ai.onnxruntime.a_2.f(phoneInput);
        }
        MainActivity activity = this.activity;
        if (!MainActivity.isValidPhone(phone)) {
            activity.showMessageDialog(
                    "手机号",
                    "请先输入正确的手机号。");
            return;
        }
        Button sendButton = this.sendButton;
        // The button is set busy before the task starts, and the same button is handed to
        // SendResetCodeTask.
        MainActivity.setButtonBusy(sendButton, "发送验证码", "发送中", true);
        activity.announce(
                "正在发送验证码");
        new SendResetCodeTask(activity, phone, sendButton).execute(new Void[0]);
    }
}
