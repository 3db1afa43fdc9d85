/*
 * Captures a position and an offset so that running it later calls activity.refreshReader with
 * exactly those values.
 */
package com.jalnevia.app;

public final class ReaderRefreshRunnable implements Runnable {

        public final MainActivity activity;
        public final int position;
        public final int offset;

        public ReaderRefreshRunnable(MainActivity activity, int position, int offset) {
            this.activity = activity;
            this.position = position;
            this.offset = offset;
        }

        @Override
        public final void run() {
            activity.refreshReader(position, offset);
        }
    }
