/*
 * Applies the outcome of one download session to the screen. State is shared through
 * single-element arrays, so the flags cleared and set here are seen by whoever built this; a
 * result is applied only while that session is still the current, uncancelled one and the activity
 * is alive.
 */
package com.jalnevia.app;

import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class DownloadStatusUpdater implements Runnable {
    public final boolean[] readyFlags;
    public final AudioPathProvider.DownloadSession[] tasks;
    public final AudioPathProvider.DownloadSession expectedTask;
    public final MainActivity activity;
    public final boolean[] loadingFlags;
    public final boolean[] successFlags;
    public final boolean succeeded;
    public final ProgressBar progressBar;
    public final Runnable onReady;
    public final TextView statusText;
    public final String retryMessage;
    public final Button actionButton;

    public DownloadStatusUpdater(boolean[] readyFlags, AudioPathProvider.DownloadSession[] tasks, AudioPathProvider.DownloadSession expectedTask, MainActivity activity, boolean[] loadingFlags, boolean[] successFlags, boolean succeeded, ProgressBar progressBar, Runnable onReady, TextView statusText, String retryMessage, Button actionButton) {
        this.readyFlags = readyFlags;
        this.tasks = tasks;
        this.expectedTask = expectedTask;
        this.activity = activity;
        this.loadingFlags = loadingFlags;
        this.successFlags = successFlags;
        this.succeeded = succeeded;
        this.progressBar = progressBar;
        this.onReady = onReady;
        this.statusText = statusText;
        this.retryMessage = retryMessage;
        this.actionButton = actionButton;
    }

    @Override
    public final void run() {
        // tasks[0] == expectedTask drops results from a session that a newer one has replaced;
        // identity, not equality, is compared.
        if (readyFlags[0] && tasks[0] == expectedTask && !expectedTask.cancelled.get() && !activity.isFinishing() && !activity.isDestroyed()) {
            loadingFlags[0] = false;
            successFlags[0] = succeeded;
            progressBar.setIndeterminate(false);
            // Success with window focus goes straight to onReady; failure, or success while the
            // window lacks focus, shows a message and a visible (0) button instead and focuses it.
            if (!succeeded || !activity.hasWindowFocus()) {
                String text = succeeded ? "资源已准备完成。" : retryMessage;
                TextSetter.setTextIfChanged(statusText, text);
                String buttonText = succeeded ? "进入游戏" : "重试下载";
                actionButton.setText(buttonText);
                actionButton.setVisibility(0);
                actionButton.requestFocus();
            } else {
                onReady.run();
            }
        }
    }
}
