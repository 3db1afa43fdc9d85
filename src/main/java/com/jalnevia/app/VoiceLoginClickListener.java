/*
 * Login button handler: reads account and password, clears the password field at once, and if both
 * are non-empty disables the button and starts a VoiceLoginTask on the thread pool; otherwise it
 * asks for both.
 */
package com.jalnevia.app;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;

public final class VoiceLoginClickListener implements View.OnClickListener {
    public final VoiceLoginDialogShowListener listener;
    public final Button button;

    public VoiceLoginClickListener(VoiceLoginDialogShowListener listener, Button button) {
        this.listener = listener;
        this.button = button;
    }

    @Override
    public final void onClick(View v) {
        String username = listener.account.getText() == null
                ? "" : ai.onnxruntime.a_2.f(listener.account);
        String password = listener.password.getText() == null
                ? "" : listener.password.getText().toString();
        // Cleared before the check, so the password field is empty after every click, even a
        // rejected one.
        listener.password.setText("");
        MainActivity activity = listener.activity;
        AppDialog dialog = listener.dialog;
        if (username.length() != 0 && password.length() != 0) {
            // Disabled to block a second login while the task runs; the task receives the button.
            button.setEnabled(false);
            activity.showMessage("正在登录声音巴士");
            new VoiceLoginTask(button, dialog, activity, username, password)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            activity.showMessage("请输入声音巴士账号和密码。");
        }
    }
}
