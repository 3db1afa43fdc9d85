/*
 * Holds a MainActivity and an int index; running it forwards both, unchanged, to
 * MainActivity.handleIndex.
 */
package com.jalnevia.app;

public final class IndexedActivityRunnable implements Runnable {
    public final MainActivity activity;
    public final int index;

    public IndexedActivityRunnable(MainActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void run() {
        MainActivity.handleIndex(this.activity, this.index);
    }
}
