/*
 * Holds a MainActivity and a SongInfo so that running it later passes both, unchanged, to
 * MainActivity.showSongInfo.
 */
package com.jalnevia.app;

public final class ActivityTaskRunnable implements Runnable {
    public final MainActivity activity;
    public final MainActivity.SongInfo item;

    public ActivityTaskRunnable(MainActivity activity, MainActivity.SongInfo item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        MainActivity.showSongInfo(this.activity, this.item);
    }
}
