/*
 * Runnable that calls MainActivity.refreshContent when run.
 */
package com.jalnevia.app;

public final class RefreshRunnable implements Runnable {
    public final MainActivity activity;

    public RefreshRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        java.lang.String str = MainActivity.TAG;
        activity.refreshContent();
    }
}
