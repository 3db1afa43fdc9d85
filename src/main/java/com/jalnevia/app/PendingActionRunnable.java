/*
 * Countdown runnable: several instances can share one AtomicInteger, each run decrements it, and
 * only the run that brings it to exactly zero hands the action to the activity.
 */
package com.jalnevia.app;

import java.util.concurrent.atomic.AtomicInteger;

public final class PendingActionRunnable implements Runnable {
    public final MainActivity activity;
    public final AtomicInteger remaining;
    public final Runnable action;

    public PendingActionRunnable(MainActivity activity, AtomicInteger remaining, Runnable action) {
        this.activity = activity;
        this.remaining = remaining;
        this.action = action;
    }

    @Override
    public final void run() {
        if (remaining.decrementAndGet() == 0) {
            activity.runAction(action);
        }
    }
}
