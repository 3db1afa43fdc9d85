/*
 * Polls the VLC buffer once a second for one player instance. Each run exits early unless its
 * generation id and player still match the activity's and playback is mode 3, active and unpaused;
 * otherwise it calls checkVlcBuffer.
 */
package com.jalnevia.app;

import org.videolan.libvlc.MediaPlayer;

/** Checks the VLC buffer and repeats every second while the same player is still in state 3. */
public final class BufferWatchdogRunnable implements Runnable {
    public final MainActivity activity;
    public final int playerId;
    public final MediaPlayer player;

    public BufferWatchdogRunnable(MainActivity activity, int playerId, MediaPlayer player) {
        this.activity = activity;
        this.playerId = playerId;
        this.player = player;
    }

    @Override
    public void run() {
        if (playerId != activity.videoGeneration || activity.vlcPlayer != player
                || activity.playbackMode != 3 || !activity.videoActive || activity.videoPaused) return;
        try { MainActivity.checkVlcBuffer(activity, playerId, activity.bufferLevel); }
        catch (Exception watchdogError) {
            MainActivity.logEvent(activity, "vlc_buffer_watchdog_failed", "playerId=" + playerId + ", error=" + MainActivity.describeError(watchdogError));
        }
        // State is checked again after the buffer check, and the task is re-posted only while
        // generation, player and mode still match. A pause or an inactive state at the start of a
        // run also ends the loop, because the early return skips the re-post.
        if (playerId == activity.videoGeneration && activity.vlcPlayer == player && activity.playbackMode == 3) {
            activity.mainHandler.postDelayed(this, 1000L);
        }
    }
}
