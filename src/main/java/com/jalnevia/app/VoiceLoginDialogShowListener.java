/*
 * Finishes the login dialog once shown: styles it, gives the positive and neutral buttons spoken
 * descriptions, and wires the neutral one to the register link and the positive one to the login
 * handler.
 */
package com.jalnevia.app;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

public final class VoiceLoginDialogShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AppDialog dialog;
    public final EditText account;
    public final EditText password;

    public VoiceLoginDialogShowListener(MainActivity activity, AppDialog dialog, EditText account, EditText password) {
        this.activity = activity;
        this.dialog = dialog;
        this.account = account;
        this.password = password;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        activity.styleDialog(dialog);
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button registerButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        positiveButton.setContentDescription("登录声音巴士账号");
        registerButton.setContentDescription("打开声音巴士官方注册页");
        registerButton.setOnClickListener(new RegisterLinkClickListener(this));
        // The login handler gets the button itself so it can disable it during the request.
        positiveButton.setOnClickListener(new VoiceLoginClickListener(this, positiveButton));
    }
}
