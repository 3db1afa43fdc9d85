/*
 * Runs an action through ReadingRecordSaver's queue, and only if the expected dialog is still on
 * top of the activity's dialog stack when it finally executes.
 */
package com.jalnevia.app;

public final class TaskDispatchRunnable implements Runnable {
    public final int mode;
    public final NovelSearchPanel host;
    public final AppDialog expected;
    public final Runnable action;

    public TaskDispatchRunnable(NovelSearchPanel host, AppDialog expected, Runnable action, int mode) {
        this.mode = mode;
        this.host = host;
        this.expected = expected;
        this.action = action;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            // Mode 0 re-wraps the same action as mode 1 and enqueues it; mode 1 makes the dialog
            // check and runs the action.
            case 0: {
                Runnable deferred = new TaskDispatchRunnable(this.host, this.expected, this.action, 1);
                ReadingRecordSaver.enqueue(this.host.activity, deferred, false, true);
                return;
            }
            default:
                if (this.host.activity.dialogStack.top() == this.expected) {
                    this.action.run();
                }
                return;
        }
    }
}
