/*
 * Wraps a MainActivity so that running this calls the static MainActivity.runPendingAction with
 * that activity.
 */
package com.jalnevia.app;

public final class ActivityCallRunnable2 implements Runnable {
    public final MainActivity activity;
    public ActivityCallRunnable2(MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public final void run() { MainActivity.runPendingAction(activity); }
}
