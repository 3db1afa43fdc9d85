/*
 * Defers a call to the given activity's refreshContent until whoever holds this Runnable runs it.
 */
package com.jalnevia.app;

public final class ActivityRefreshRunnable implements Runnable {
    public final MainActivity activity;

    public ActivityRefreshRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.refreshContent();
    }
}
