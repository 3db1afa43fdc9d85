/*
 * Runs one download on a worker thread through AccountStore and then reports the outcome to the
 * presenter on the UI thread. On failure, the target audio file is deleted unless the download
 * work marked it as kept.
 */
package com.jalnevia.app;

import android.app.Activity;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

public final class DownloadTask implements Runnable
{
    public final BooleanSupplier isCancelled;
    public final AccountStore taskRunner;
    public final int requestId;
    public final String target;
    public final BooleanSupplier isActive;
    public final TextView statusView;

    public DownloadTask(TimerPage presenter, BooleanSupplier isCancelled, AccountStore taskRunner, int requestId,
                 String target, BooleanSupplier isActive, TextView statusView)
    {
        this.presenter = presenter; this.isCancelled = isCancelled; this.taskRunner = taskRunner;
        this.requestId = requestId; this.target = target; this.isActive = isActive; this.statusView = statusView;
    }

    @Override public final void run()
    {
        Activity activity = presenter.activity;
        // A one-element array lets DownloadWork flag a kept file so the catch block can read it.
        boolean[] fileKept = {false};
        Exception failure;
        try
        {
            // An exception from this check is handled exactly like a download failure.
            AccountStore.ensureActive(isCancelled);
            taskRunner.commitPending(new work.DownloadWork(isCancelled, requestId, target, fileKept));
            failure = null;
        }
        catch (Exception e)
        {
            failure = e;
            // Remove the partial file unless the work has already kept it.
            if (!fileKept[0]) TimerSoundPlayer.audioFile(activity, target).delete();
        }
        // Always posted; failure is null on success.
        activity.runOnUiThread(new app.callback.ActionRunnable2(presenter, isActive, failure, statusView, 1));
    }
    public final TimerPage presenter;
}
