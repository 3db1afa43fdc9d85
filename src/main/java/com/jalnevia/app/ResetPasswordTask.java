/*
 * Defers a password-reset submission until the task is run. When run, it passes the dialog,
 * container, message view, params, success action and extra data to MainActivity.submitUserAction
 * for the users/reset-password endpoint. The two password fields, the dialog callback and the
 * dialog are wrapped in a CompositeCallback that is built at run time, not at construction.
 */
package com.jalnevia.app;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public final class ResetPasswordTask implements Runnable {
    public final MainActivity activity;
    public final AppDialog session;
    public final LinearLayout container;
    public final TextView messageView;
    public final JSONObject params;
    public final EditText passwordField;
    public final EditText confirmField;
    public final MainActivity.DialogStuff callback;
    public final Runnable onSuccess;
    public final JSONObject extra;

    public ResetPasswordTask(MainActivity activity, AppDialog session, LinearLayout container, TextView messageView, JSONObject params,
            EditText passwordField, EditText confirmField, MainActivity.DialogStuff callback,
            Runnable onSuccess, JSONObject extra) {
        this.activity = activity;
        this.session = session;
        this.container = container;
        this.messageView = messageView;
        this.params = params;
        this.passwordField = passwordField;
        this.confirmField = confirmField;
        this.callback = callback;
        this.onSuccess = onSuccess;
        this.extra = extra;
    }

    @Override
    public void run() {
        AppDialog session = this.session;
        LinearLayout container = this.container;
        TextView messageView = this.messageView;
        JSONObject params = this.params;
        Runnable onSuccess = this.onSuccess;
        JSONObject extra = this.extra;
        MainActivity activity = this.activity;
        // Each call of run builds its own CompositeCallback, so running the task twice calls
        // submitUserAction twice with separate callback objects.
        activity.submitUserAction(session, container, messageView, "users/reset-password", params,
                new CompositeCallback(passwordField, confirmField, callback, session), onSuccess, extra);
    }
}
