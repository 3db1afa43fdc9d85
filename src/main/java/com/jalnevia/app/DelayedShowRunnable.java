/*
 * Shows the activity's overlay when run, unless overlaySuppressed is set at that moment, so
 * setting it before the run prevents the show.
 */
package com.jalnevia.app;

public final class DelayedShowRunnable implements Runnable {
    public final MainActivity activity;
    public DelayedShowRunnable(MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public final void run() {
        MainActivity owner = activity;
        if (!owner.overlaySuppressed) owner.setOverlayVisible(true);
    }
}
