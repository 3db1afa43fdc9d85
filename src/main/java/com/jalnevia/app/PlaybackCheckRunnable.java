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
        // Stops checking once the detector, generation or channel changed, or playback is no
        // longer state 3 and allowed.
        if (activity.burstDetector != token || generation != activity.playGeneration || activity.currentChannel != entry || !activity.active || activity.playerState != 3 || activity.released || activity.isFinishing() || !activity.isChannelAllowed(entry.channelId)) return;
        // Without the main player, starved means there is no fallback or its buffer is below 100%.
        boolean starved = activity.player != null ? activity.player.getState() != 3 : activity.fallbackPlayer == null || activity.bufferPercent < 100.0f;
        // saturatedAdd keeps the sum from overflowing long.
        long position = activity.player != null ? MediaStreamUtils.saturatedAdd(activity.player.getCurrentPosition(), activity.durationOf(activity.player)) : activity.fallbackPosition();
        if (!token.observe(SystemClock.elapsedRealtime(), position, activity.seeking, starved, activity.paused)) {
            // Check again in a second while the same channel keeps playing.
            activity.handler.postDelayed(this, 1000L);
            return;
        }
        // The task state is enabled only when it belongs to this channel's label.
        if (activity.taskState.label.equals(entry.label)) activity.taskState.enabled = true;
        activity.applyPlayback(entry, true, token.windowStartMs);
    }
}
