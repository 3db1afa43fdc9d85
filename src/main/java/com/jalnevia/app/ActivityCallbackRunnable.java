/*
 * Defers playing one SongInfo: run passes the captured activity and item to the static
 * MainActivity.playSong.
 */
package com.jalnevia.app;

public final class ActivityCallbackRunnable implements Runnable {
    public final MainActivity activity;
    public final MainActivity.SongInfo item;

    public ActivityCallbackRunnable(MainActivity activity, MainActivity.SongInfo item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        MainActivity.playSong(activity, item);
    }
}
