/*
 * Marks playback as failed and refreshes the player UI, but only while the activity is still in
 * playback mode 3 on the media URL captured at construction.
 */
package com.jalnevia.app;

public final class StateRefreshRunnable implements Runnable {
  public final MainActivity activity;
  public final String expectedKey;

  public StateRefreshRunnable(MainActivity activity, String expectedKey) {
    this.activity = activity;
    this.expectedKey = expectedKey;
  }

  @Override
  public final void run() {
    // A null currentMediaUrl counts as "", so it matches only an empty expected key.
    if (activity.playbackMode != 3 || !expectedKey.equals(MainActivity.orDefault(activity.currentMediaUrl, ""))) return;
    activity.playbackFailed = true;
    activity.refreshPlayerUi();
  }
}
