/*
 * Implements the activity's DialogStuff callback for the registration form.
 */
package com.jalnevia.app;

import android.widget.Button;
import android.widget.EditText;

import org.json.JSONObject;

/**
 * Clears and locks the registration form after a successful sign-up.
 */
public final class RegisterSuccessHandler implements MainActivity.DialogStuff {
    public final EditText username, pass;
    public final Button go;
    public final EditText reg, mailBox;
    public RegisterSuccessHandler(EditText username, EditText pass, Button go, EditText reg, EditText mailBox) { this.username=username; this.pass=pass; this.go=go; this.reg=reg; this.mailBox=mailBox; }
    /**
     * The JSON result is ignored. All four inputs and the button are disabled, and the button text
     * changes, so the form cannot be submitted again.
     */
    @Override public final void onUserResult(JSONObject json) { String tag=MainActivity.TAG; username.setText(""); pass.setText(""); go.setEnabled(false); go.setText("注册成功"); reg.setEnabled(false); mailBox.setEnabled(false); username.setEnabled(false); pass.setEnabled(false); }
}
