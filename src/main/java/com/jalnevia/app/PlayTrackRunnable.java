/*
 * Holds one track so it can run later as a Runnable, passing it to MainActivity.playTrack.
 */
package com.jalnevia.app;

public final class PlayTrackRunnable implements Runnable {
    public final MainActivity activity;

    public final MainActivity.SongInfo track;

    public PlayTrackRunnable(final MainActivity mainActivity, final MainActivity.SongInfo selectedSong) {
        activity = mainActivity;
        track = selectedSong;
    }

    @Override
    public void run() {
        MainActivity.playTrack(activity, track);
    }
}
