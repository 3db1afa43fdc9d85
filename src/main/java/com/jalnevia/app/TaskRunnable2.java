/*
 * Runs a TimerController callback only while the given session and start time are still current.
 * It always posts a RequestCompletionTask to the controller's handler with the failure, or null on
 * success. A stale session is reported as a CancellationException, so the completion step still
 * runs.
 */
package com.jalnevia.app;

import java.util.concurrent.CancellationException;

public final class TaskRunnable2 implements Runnable {
    public final TimerController executor;
    public final AccountStore session;
    public final long startTime;
    public final TimerController.Callback task;
    public final String tag;
    public final TimerController.Callback fallback;

    public TaskRunnable2(TimerController executor, AccountStore session, long startTime,
                  TimerController.Callback task, String tag, TimerController.Callback fallback) {
        this.executor = executor;
        this.session = session;
        this.startTime = startTime;
        this.task = task;
        this.tag = tag;
        this.fallback = fallback;
    }

    @Override
    public final void run() {
        Exception failure;
        try {
            // A session that is no longer current cancels the task.
            if (!executor.isCurrent(session, startTime)) {
                throw new CancellationException();
            }
            task.run();
            failure = null;
        } catch (Exception error) {
            // Any exception from task.run is captured rather than propagated, so the completion
            // task is posted in every case.
            failure = error;
        }
        executor.handler.post(new RequestCompletionTask(executor, session, startTime, failure, tag, fallback));
    }
}
