/*
 * Carries a position and duration fixed at construction and passes them to
 * MainActivity.updateProgressUi when run. A queued instance therefore shows the values from when
 * it was created, not current ones.
 */
package com.jalnevia.app;

public final class PositionRunnable implements Runnable {

    public final MainActivity activity;
    public final int position;
    public final int duration;

        public PositionRunnable(MainActivity a, int p, int d) {
            this.activity = a;
            this.position = p;
            this.duration = d;
        }

                @Override
                public final void run() {
            activity.updateProgressUi(position, duration);
        }
}
