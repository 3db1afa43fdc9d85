/*
 * Wires the three buttons of a login dialog when it is shown: login submits the typed account and
 * password, forgot-password opens a phone-based reset form, and register opens the registration
 * dialog. The reset form and the registration dialog are built in runnables posted 150 ms later to
 * the activity's mainHandler, not inside the click itself. The reset form gets its own phone, code
 * and password fields and hands them to a SendCodeClickListener and a PasswordResetShowListener.
 */
package com.jalnevia.app;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public final class DialogShowListener3 implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final Button loginButton;
    public final EditText acctext;
    public final EditText passtext;
    public final AppDialog dialog;
    public final Button forgotPassword;
    public final Button registerButton;

    public DialogShowListener3(MainActivity activity, Button loginButton, EditText acctext, EditText passtext, AppDialog dialog, Button forgotPassword, Button registerButton) {
        this.activity = activity;
        this.loginButton = loginButton;
        this.acctext = acctext;
        this.passtext = passtext;
        this.dialog = dialog;
        this.forgotPassword = forgotPassword;
        this.registerButton = registerButton;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Listeners are set on each show; setOnClickListener replaces the earlier one, so showing
        // the dialog again does not stack handlers.
        loginButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        DialogShowListener3 shortcuts = DialogShowListener3.this;
                        // A null Editable from either field becomes an empty string, so login
                        // always gets non-null text; the password is passed exactly as typed,
                        // without trimming, along with the dialog and its login button.
                        String accountText =
                                shortcuts.acctext.getText() == null
                                        ? ""
                                        : ai.onnxruntime.a_2.f(shortcuts.acctext);
                        EditText editText = shortcuts.passtext;
                        String password =
                                editText.getText() != null
                                        ? editText.getText()
                                                .toString()
                                        : "";
                        MainActivity activity = shortcuts.activity;
                        activity.login(
                                accountText,
                                password,
                                shortcuts.dialog,
                                shortcuts.loginButton,
                                null
                        );
                    }
                }
        );
        forgotPassword.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        DialogShowListener3 shortcuts = DialogShowListener3.this;
                        // The form is built in a runnable posted to mainHandler 150 ms after the
                        // tap, so it runs on that handler's thread after the click handler has
                        // returned; each tap posts its own runnable.
                        shortcuts.activity.mainHandler.postDelayed(
                                new Runnable() {
                                    @Override
                                    public final void run() {
                                        MainActivity activity = DialogShowListener3.this.activity;
                                        // Vertical column (orientation 1) padded 18, 8, 18 and 4
                                        // in activity.dp units, holding the phone field, the code
                                        // row and the two password fields in that order.
                                        LinearLayout layout = new LinearLayout(activity);
                                        layout.setOrientation(1);
                                        layout.setPadding(
                                                activity.dp(18),
                                                activity.dp(8),
                                                activity.dp(18),
                                                activity.dp(4)
                                        );
                                        layout.setBackgroundColor(activity.backgroundColor());
                                        // A fresh phone field, separate from the login dialog's
                                        // acctext despite the shared name; nothing typed at login
                                        // carries over.
                                        EditText acctext = new EditText(activity);
                                        acctext.setHint("手机号");
                                        String phone = activity.savedPhone();
                                        // Prefilled only when the saved phone passes isValidPhone;
                                        // otherwise the field starts empty and shows its hint.
                                        if (MainActivity.isValidPhone(phone)) {
                                            acctext.setText(phone);
                                        }
                                        acctext.setSingleLine(true);
                                        // Input type 3 is InputType.TYPE_CLASS_PHONE, which brings
                                        // up a phone keypad.
                                        acctext.setInputType(3);
                                        // styleView is applied to each of the four fields before
                                        // it is added, so all inputs share one look.
                                        activity.styleView(acctext);
                                        // Width -1 is MATCH_PARENT, so the field spans the form at
                                        // a fixed height of 52 units; every other row uses the
                                        // same height.
                                        layout.addView(
                                                acctext,
                                                new LinearLayout.LayoutParams(
                                                        -1,
                                                        activity.dp(52)
                                                )
                                        );
                                        // Horizontal row (orientation 0) in which the code field
                                        // takes the width left over by the fixed-width send
                                        // button.
                                        LinearLayout passLayout = new LinearLayout(activity);
                                        passLayout.setOrientation(0);
                                        EditText passtext = new EditText(activity);
                                        passtext.setHint("验证码");
                                        passtext.setSingleLine(true);
                                        // Input type 2 is InputType.TYPE_CLASS_NUMBER, a numeric
                                        // keypad for the code.
                                        passtext.setInputType(2);
                                        activity.styleView(passtext);
                                        // Width 0 with weight 1.0 lets the field absorb all the
                                        // space that the 128-unit button and its 8-unit left
                                        // margin leave.
                                        passLayout.addView(
                                                passtext,
                                                new LinearLayout.LayoutParams(
                                                        0,
                                                        activity.dp(52),
                                                        1.0f
                                                )
                                        );
                                        // The send button is styled by applyButtonTheme and sized
                                        // 128 by 52 units, with an 8-unit left margin separating
                                        // it from the code field.
                                        Button sendButton = new Button(activity);
                                        sendButton.setText("发送验证码");
                                        activity.applyButtonTheme(sendButton);
                                        LinearLayout.LayoutParams passLP =
                                                new LinearLayout.LayoutParams(
                                                        activity.dp(128),
                                                        activity.dp(
                                                                52
                                                        )
                                                );
                                        passLP.setMargins(
                                                activity.dp(8),
                                                0,
                                                0,
                                                0
                                        );
                                        passLayout.addView(sendButton, passLP);
                                        LinearLayout.LayoutParams passLayoutLP =
                                                new LinearLayout.LayoutParams(
                                                        -1,
                                                        activity.dp(52)
                                                );
                                        // The 8-unit top margin, repeated on both password fields,
                                        // spaces each row below the one above it.
                                        passLayoutLP.setMargins(
                                                0,
                                                activity.dp(8),
                                                0,
                                                0
                                        );
                                        // Row added at full width and 52 units tall, with an
                                        // 8-unit gap under the phone field.
                                        layout.addView(passLayout, passLayoutLP);
                                        EditText passTextView = new EditText(activity);
                                        passTextView.setHint("新密码");
                                        passTextView.setSingleLine(true);
                                        // 129 is TYPE_CLASS_TEXT (1) plus
                                        // TYPE_TEXT_VARIATION_PASSWORD (128), so typed characters
                                        // are masked; the confirm field uses the same value.
                                        passTextView.setInputType(
                                                129
                                        );
                                        activity.styleView(passTextView);
                                        LinearLayout.LayoutParams passLP2 =
                                                new LinearLayout.LayoutParams(
                                                        -1,
                                                        activity.dp(52)
                                                );
                                        passLP2.setMargins(
                                                0,
                                                activity.dp(8),
                                                0,
                                                0
                                        );
                                        layout.addView(passTextView, passLP2);
                                        EditText passTextView2 = new EditText(activity);
                                        passTextView2.setHint("确认新密码");
                                        passTextView2.setSingleLine(true);
                                        passTextView2.setInputType(
                                                129
                                        );
                                        activity.styleView(passTextView2);
                                        LinearLayout.LayoutParams passLP3 =
                                                new LinearLayout.LayoutParams(
                                                        -1,
                                                        activity.dp(52)
                                                );
                                        passLP3.setMargins(
                                                0,
                                                activity.dp(8),
                                                0,
                                                0
                                        );
                                        layout.addView(passTextView2, passLP3);
                                        // The send button's listener receives the phone field
                                        // itself and the button, not a copy of the number.
                                        sendButton.setOnClickListener(
                                                new SendCodeClickListener(
                                                        activity,
                                                        acctext,
                                                        sendButton
                                                )
                                        );
                                        AppDialog.Builder builder =
                                                new AppDialog.Builder(
                                                        activity
                                                );
                                        builder.title = "找回密码";
                                        builder.view = layout;
                                        // -1 is DialogInterface.BUTTON_POSITIVE's value and -2,
                                        // used next, BUTTON_NEGATIVE's; the confirm button gets a
                                        // null listener here, and the only object handed the
                                        // inputs is the show listener set below.
                                        builder.setButton(
                                                -1,
                                                "确定",
                                                null
                                        );
                                        AppDialog resetDialog =
                                                ai.onnxruntime.a_2.e(
                                                        builder,
                                                        -2,
                                                        "取消",
                                                        null,
                                                        builder
                                                );
                                        // Assigned before show() is called, and given the dialog
                                        // plus all four fields: phone, code, new password and
                                        // confirmation, in that order.
                                        resetDialog.showListener =
                                                new PasswordResetShowListener(
                                                        activity,
                                                        resetDialog,
                                                        acctext,
                                                        passtext,
                                                        passTextView,
                                                        passTextView2
                                                );
                                        // The reset dialog is shown while the login dialog, which
                                        // this code never dismisses, stays open.
                                        resetDialog.show();
                                    }
                                },
                                150
                        );
                    }
                }
        );
        registerButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        // Registration is also opened 150 ms after the tap through mainHandler;
                        // this handler neither dismisses nor changes the login dialog.
                        DialogShowListener3.this.activity.mainHandler.postDelayed(
                                new Runnable() {
                                    @Override
                                    public final void run() {
                                        MainActivity activity =
                                                DialogShowListener3.this.activity;
                                        // showRegisterDialog runs from the posted runnable; the
                                        // tapped view passed to onClick is not used.
                                        activity.showRegisterDialog();
                                    }
                                },
                                150
                        );
                    }
                }
        );
    }
}
