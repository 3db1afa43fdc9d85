/*
 * Starts a LoginQrTask on the thread pool executor, carrying the stored token, view, dialog,
 * challenge, session and login holder. It does nothing if a newer login request has replaced this
 * token, or if the dialog is null or no longer active. The started task is stored as the
 * activity's pendingLoginTask.
 */
package com.jalnevia.app;

import android.os.AsyncTask;
import android.widget.TextView;

public final class TaskLaunchRunnable implements Runnable {
    public final CryptoUtil.QrChallenge callback;
    public final TextView view;
    public final MainActivity activity;
    public final int token;
    public final CryptoUtil.CookieSession session;
    public final AppDialog dialog;
    public final QqMusicLogin holder;

    public TaskLaunchRunnable(int i, TextView textView, AppDialog activeDialog, MainActivity mainActivity, CryptoUtil.QrChallenge qrChallenge, CryptoUtil.CookieSession captchaSession, QqMusicLogin qqMusicLogin) {
        this.activity = mainActivity;
        this.callback = qrChallenge;
        this.view = textView;
        this.dialog = activeDialog;
        this.token = i;
        this.session = captchaSession;
        this.holder = qqMusicLogin;
    }

    @Override
    public final void run() {
        // Comparing with loginRequestId drops a delayed launch from an earlier attempt; for
        // example, token 3 is ignored once loginRequestId has become 4.
        if (this.token == this.activity.loginRequestId && this.dialog != null && this.dialog.isActive()) {
            this.activity.pendingLoginTask = new LoginQrTask(this.token, this.view, this.dialog, this.activity, this.callback, this.session, this.holder);
            this.activity.pendingLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }
}
