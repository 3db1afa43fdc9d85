/*
 * Deferred call: when run, passes the stored activity and int value to
 * MainActivity.refreshDelayed.
 */
package com.jalnevia.app;

public final class DelayedRefreshTask implements Runnable {
    public final MainActivity activity;
    public final int value;
    public DelayedRefreshTask(MainActivity activity, int value) { this.activity = activity; this.value = value; }

    @Override
    public final void run() {
        MainActivity.refreshDelayed(activity,value);
    }
}
