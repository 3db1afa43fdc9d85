/*
 * Defers a MainActivity.playTrack call for the track and activity captured at construction, so it
 * can be posted and run later.
 */
package com.jalnevia.app;

public final class TrackOpenRunnable implements Runnable {
  public final MainActivity activity;
  public final MainActivity.SongInfo track;

  public TrackOpenRunnable(MainActivity activity, MainActivity.SongInfo track) {
    this.activity = activity;
    this.track = track;
  }

  @Override
  public final void run() {
    MainActivity.playTrack(activity, track);
  }
}
