/*
 * Self-rescheduling check on a video player. Each run proceeds only while the token, player and
 * playbackMode 3 still match the activity. It then calls runWatchdogCheck and reposts itself on
 * mainHandler. Any exception is logged and ends the loop.
 */
package com.jalnevia.app;

import app.callback.PlayerHolder;

public final class PlayerStallWatchdog implements Runnable {

    public final MainActivity activity;

    public final int token;

    public final PlayerHolder task;

    public PlayerStallWatchdog(int token,
                               PlayerHolder task,
                               MainActivity activity) {
        this.activity = activity;
        this.token = token;
        this.task = task;
    }

    @Override
    public final void run() {
        if (this.token == this.activity.videoGeneration
                && this.activity.player == this.task
                && this.activity.playbackMode == 3) {
            try {
                MainActivity.runWatchdogCheck(this.token, this.task, this.activity);
                // Checked again because the watchdog check may change the activity; this time
                // videoActive must also hold, otherwise no repost occurs.
                if (this.token != this.activity.videoGeneration
                        || this.activity.player != this.task
                        || this.activity.playbackMode != 3
                        || !this.activity.videoActive) {
                    return;
                }
                // Playback state 2 is polled every second, every other state every six seconds.
                this.activity.mainHandler.postDelayed(this,
                        ((PlayerHolder) this.task).getPlaybackState() == 2
                                ? 1000L
                                : 6000L);
            } catch (Exception error) {
                MainActivity.logEvent(this.activity,
                        "player_stall_watchdog_failed",
                        "playerId=" + this.token + ", error="
                                + MainActivity.describeError(error));
            }
        }
    }
}
