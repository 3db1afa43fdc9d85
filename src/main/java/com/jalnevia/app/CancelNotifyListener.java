/*
 * Handles cancelling a running job's dialog. It sets slot 0 of the shared flag array so other code
 * holding the array can see the cancel, asks the activity to stop the job's task, then removes
 * notification 2574.
 */
package com.jalnevia.app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Cancel: sets the cancel flag, stops the job and removes its notification.
 */
public final class CancelNotifyListener implements DialogInterface.OnCancelListener {
    public final MainActivity activity;
    public final boolean[] cancelled;
    public final MainActivity.CancelState job;
    public CancelNotifyListener(final MainActivity activity,
                                final boolean[] cancelled,
                                final MainActivity.CancelState job) {
        this.activity = activity;
        this.cancelled = cancelled;
        this.job = job;
    }

    @Override
    public final void onCancel(final DialogInterface di) {
        cancelled[0] = true;
        activity.stopTask(job.taskId, true);
        try {
            final NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            // Any failure while removing the notification is swallowed, so the cancel itself still
            // completes.
            if (nm != null) nm.cancel(2574);
        } catch (final Exception ignored) {}
    }
}
