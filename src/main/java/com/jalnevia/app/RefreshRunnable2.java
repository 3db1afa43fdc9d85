/*
 * Runnable that calls the activity's runPendingRefresh each time it runs.
 */
package com.jalnevia.app;

public final class RefreshRunnable2 implements Runnable {
    public final MainActivity activity;

    public RefreshRunnable2(final MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public void run() {
        activity.runPendingRefresh();
    }
}
