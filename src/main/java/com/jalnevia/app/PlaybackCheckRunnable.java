/*
 * Checks repeatedly whether a live channel has settled into steady playback. Each run first
 * returns if the check generation, channel, resumed state, playback mode 3, stop flag, finishing
 * state or live flag no longer match. It then passes the current time, position, first-frame flag,
 * starvation and pause state to the BurstDetector. Until the detector returns true, the runnable
 * posts itself again after a second; then it marks the matching live state stable and applies
 * playback from the detector's window start.
 */
package com.jalnevia.app;

import android.os.SystemClock;

public final class PlaybackCheckRunnable implements Runnable {
    public final MainActivity activity;
    public final RequestScoreTable.BurstDetector token;
    public final int generation;
    public final MainActivity.ChannelItem entry;

    public PlaybackCheckRunnable(MainActivity activity, RequestScoreTable.BurstDetector token, int generation, MainActivity.ChannelItem entry) {
        this.activity = activity;
        this.token = token;
        this.generation = generation;
        this.entry = entry;
    }

    @Override
    public void run() {
        if (generation != activity.liveCheckGeneration || activity.currentChannel != entry || !activity.resumed || activity.playbackMode != 3 || activity.playbackStopped || activity.isFinishing() || !activity.isLive) return;
        // With the primary player, starvation means a state other than 3; otherwise it means there
        // is no VLC player or the buffer level is below 100.
        boolean starved = activity.player != null ? activity.player.getPlaybackState() != 3 : activity.vlcPlayer == null || activity.bufferLevel < 100.0f;
        // The primary player's position is shifted by its offset with saturatedAdd.
        long position = activity.player != null ? MediaStreamUtils.saturatedAdd(activity.player.getCurrentPosition(), activity.positionOffset(activity.player)) : activity.currentPositionMs();
        if (!token.observe(SystemClock.elapsedRealtime(), position, activity.firstFrameShown, starved, activity.videoPaused)) {
            // Check again in a second while the same channel keeps playing.
            activity.mainHandler.postDelayed(this, 1000L);
            return;
        }
        if (activity.liveState.key.equals(entry.key)) activity.liveState.stable = true;
        activity.applyPlayback(entry, true, token.windowStartMs);
    }
}
