/*
 * Runnable that applies one upload progress snapshot to the active upload dialog. It updates the
 * progress bar and notifies the activity when the stage is confirming. Under the dialog's transfer
 * cursor, it also decides whether the new status is worth showing and announcing. Nothing happens
 * unless this dialog state is still the activity's active upload dialog and is marked active.
 */
package com.jalnevia.app;

import android.os.SystemClock;
import android.view.View;
import android.widget.ProgressBar;

public final class ProgressUpdateRunnable implements Runnable {
    public final ListenerBinding owner;
    public final AudioUploads.UploadProgress state;

    public ProgressUpdateRunnable(ListenerBinding owner, AudioUploads.UploadProgress state) {
        this.owner = owner;
        this.state = state;
    }

    @Override
    public final void run() {
        final MainActivity activity = owner.activity;
        final MainActivity.DialogState dialogState = owner.callback;
        final AudioUploads.UploadProgress progress = this.state;
        final String tag = MainActivity.TAG;
        activity.getClass();
        if (dialogState != null && progress != null && activity.activeUploadDialog == dialogState && dialogState.active) {
            ProgressBar progressBar = dialogState.progressBar;
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setIndeterminate(progress.indeterminate);
                // A negative percent leaves the bar value unchanged.
                if (!progress.indeterminate && progress.percent >= 0) {
                    progressBar.setProgress(progress.percent);
                }

                String message;
                String desc = progress.describe();
                progressBar.setContentDescription(desc);
                if ("confirming".equals(progress.stage)) {
                    MainActivity.onUploadConfirming(dialogState);
                }

                AudioUploads.TransferCursor cursor = dialogState.cursor;
                long elapsed = SystemClock.elapsedRealtime();

                // Announce only on status changes or on real progress, at most once a second
                synchronized(cursor) {
                    boolean changed = !progress.stage.equals(cursor.text);
                    boolean terminal = changed && ("complete".equals(progress.stage) || "cancelled".equals(progress.stage));
                    // An unset time (Long.MIN_VALUE) or a stored time later than now allows an
                    // update at once; otherwise at least one second must have passed since the
                    // last announcement.
                    boolean canUpdate = cursor.position == Long.MIN_VALUE || elapsed < cursor.position || elapsed - cursor.position >= 1000L;
                    boolean ready;
                    // Without a percentage, any transferred bytes count as progress. With one, the
                    // first value or a rise of at least 5 points counts, so after an announced 40
                    // the next announcement needs 45.
                    if (progress.percent < 0) {
                        ready = progress.bytesDone > 0L;
                    } else {
                        ready = cursor.index == Integer.MIN_VALUE || progress.percent >= cursor.index + 5;
                    }

                    if (changed || terminal || canUpdate && ready) {
                        cursor.text = progress.stage;
                        cursor.index = progress.percent;
                        cursor.position = elapsed;
                        message = progress.describe();
                    } else {
                        message = "";
                    }
                }

                // The status view shows desc, computed before the lock, while the spoken message
                // is the describe() text taken inside it.
                if (message.length() > 0) {
                    dialogState.statusView.setText(desc);
                    dialogState.statusView.setContentDescription(desc);
                    activity.announce(message);
                }

            }
        }
    }
}
