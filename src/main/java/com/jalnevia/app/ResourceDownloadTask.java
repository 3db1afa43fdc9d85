/*
 * Runs a resource download through the check callback's perform, passing a ProgressUpdater that
 * reports progress via the handler. When the work ends, it posts one DownloadStatusUpdater back to
 * the handler with the outcome. The arrays, session and widgets are only passed through to these
 * two helpers, which share them. Cancellation is checked on the session both before and after
 * perform.
 */
package com.jalnevia.app;

import android.os.Handler;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class ResourceDownloadTask implements Runnable {

    public final AudioPathProvider.DownloadSession downloader;

    public final ResourceChecker.ResourceCheckCallback store;

    public final Handler handler;

    public final boolean[] doneFlags;

    public final AudioPathProvider.DownloadSession[] downloaders;

    public final boolean[] flags;

    public final TextView statusText;

    public final ProgressBar progressBar;

    public final MainActivity activity;

    public final boolean[] results;

    public final Runnable onFinish;

    public final Button button;

    public ResourceDownloadTask(AudioPathProvider.DownloadSession downloader,
            ResourceChecker.ResourceCheckCallback store, Handler handler,
            boolean[] doneFlags, AudioPathProvider.DownloadSession[] downloaders,
            boolean[] flags, TextView statusText, ProgressBar progressBar,
            MainActivity activity, boolean[] results, Runnable onFinish, Button button) {
        this.downloader = downloader;
        this.store = store;
        this.handler = handler;
        this.doneFlags = doneFlags;
        this.downloaders = downloaders;
        this.flags = flags;
        this.statusText = statusText;
        this.progressBar = progressBar;
        this.activity = activity;
        this.results = results;
        this.onFinish = onFinish;
        this.button = button;
    }

    @Override
    public void run() {
        AudioPathProvider.DownloadSession cancel = downloader;
        ResourceChecker.ResourceCheckCallback callback = store;
        Handler handler = this.handler;
        boolean[] done = doneFlags;
        AudioPathProvider.DownloadSession[] downloaders = this.downloaders;
        boolean[] success = flags;
        TextView status = statusText;
        ProgressBar progress = progressBar;
        MainActivity activity = this.activity;
        boolean[] result = results;
        Runnable complete = onFinish;
        Button btn = button;

        // Stays false unless perform and both cancellation checks finish without an exception. The
        // status update is posted either way.
        boolean downloaded = false;
        // Default failure text; it is replaced only by an exception message that contains Chinese
        // characters.
        String errorMsg = "资源下载失败，请检查网络或存储空间后重试。";
        try {
            cancel.throwIfCancelled();
            callback.perform(cancel,
                    new ProgressUpdater(
                            handler, done, downloaders, cancel,
                            success, status, progress));
            cancel.throwIfCancelled();
            downloaded = true;
        } catch (Exception exception) {
            String message = exception.getMessage();
            // The range 㐀 to 鿿 covers CJK ideographs, so only messages already written in Chinese
            // reach the user. For example, an English network error message keeps the default
            // text, and a null message never matches.
            if (message != null && message.matches(".*[㐀-鿿].*")) {
                errorMsg = message;
            }
        }

        // Posted on both success and failure, so the handler side always receives the final result
        // and the completion callback.
        handler.post(new DownloadStatusUpdater(
                done, downloaders, cancel, activity,
                success, result, downloaded, progress,
                complete, status, errorMsg, btn));
    }
}
