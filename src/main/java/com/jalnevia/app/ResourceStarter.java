/*
 * Starts a resource download at most once, using one-element flag arrays shared with
 * ResourceDownloadTask. It does nothing if a download has started or the resource is not ready,
 * and only runs onDone if the work is already done. Otherwise it marks the download started, hides
 * the button and shows indeterminate progress. It then creates a new DownloadSession, stores it in
 * cancelHolders and submits the download to ResourceChecker.executor with all the shared arrays
 * and views.
 */
package com.jalnevia.app;

import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.callback.ViewRefreshRunnable;

public final class ResourceStarter implements Runnable {
    public final Runnable onDone;
    public final ResourceChecker.ResourceCheckCallback callback;
    public final Handler handler;
    public final TextView statusText;
    public final MainActivity activity;
    public final boolean[] startedFlags;
    public final boolean[] readyFlags;
    public final boolean[] doneFlags;
    public final Button button;
    public final ProgressBar progressBar;
    public final AudioPathProvider.DownloadSession[] cancelHolders;

    public ResourceStarter(boolean[] startedFlags, boolean[] readyFlags, boolean[] doneFlags,
                    ViewRefreshRunnable onDone, Button button, ProgressBar progressBar,
                    AudioPathProvider.DownloadSession[] cancelHolders, ResourceChecker.ResourceCheckCallback callback,
                    Handler handler, TextView statusText, MainActivity activity) {
        this.startedFlags = startedFlags;
        this.readyFlags = readyFlags;
        this.doneFlags = doneFlags;
        this.onDone = onDone;
        this.button = button;
        this.progressBar = progressBar;
        this.cancelHolders = cancelHolders;
        this.callback = callback;
        this.handler = handler;
        this.statusText = statusText;
        this.activity = activity;
    }

    @Override
    public void run() {
        // These flags are read without locking, so repeated calls must happen on one thread to
        // stay exclusive.
        if (startedFlags[0] || !readyFlags[0]) return;
        if (doneFlags[0]) {
            onDone.run();
            return;
        }
        // Set before submitting, so a second run returns at the first check instead of starting
        // another download.
        startedFlags[0] = true;
        // 隐藏按钮并显示不确定进度
        button.setVisibility(View.GONE);
        progressBar.setIndeterminate(true);
        // 新建取消标志并放入 holder 数组
        final AudioPathProvider.DownloadSession cancel = new AudioPathProvider.DownloadSession();
        // The session goes into the shared holder so other code with the same array can reach the
        // current download.
        cancelHolders[0] = cancel;
        ResourceChecker.executor.execute(new ResourceDownloadTask(cancel, callback, handler,
                readyFlags, cancelHolders, startedFlags, statusText,
                progressBar, activity, doneFlags, onDone, button));
    }
}
