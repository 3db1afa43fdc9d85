/*
 * Each d callback stamps lastFrameTime with the wall-clock time and clears frameStalled. It does
 * so only while its generation and player still match the activity's, playbackMode is 3, and video
 * is active and not paused, so callbacks from an older player leave both fields unchanged.
 */
package com.jalnevia.app;

import android.media.MediaFormat;

public final class VideoFrameListener implements m0.m_2 {
    public final MainActivity activity;
    public final int generation;
    public final app.callback.PlayerHolder player;

    public VideoFrameListener(int generation, app.callback.PlayerHolder player, MainActivity activity) {
        this.activity = activity;
        this.generation = generation;
        this.player = player;
    }

    @Override
    public void d(long timestamp, long releaseTime, m.k_2 format, MediaFormat mediaFormat) {
        MainActivity a = activity;
        if (generation == a.videoGeneration && a.player == player && a.playbackMode == 3
                && a.videoActive && !a.videoPaused) {
            a.lastFrameTime = System.currentTimeMillis();
            a.frameStalled = false;
        }
    }
}
