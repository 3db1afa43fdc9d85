/*
 * Repeating check on live playback that detects frozen video output. It returns at once unless its
 * player id and PlayerHolder are still current, playback mode is 3, a live stream has shown its
 * first frame and neither stop nor recovery block is set. When output watching is on, the player
 * is in state 3 with play-when-ready, and no frame came for 6.5 s, it logs the stall and tries
 * recovery; a successful recovery ends the chain, otherwise the next check is scheduled.
 */
package com.jalnevia.app;

import app.callback.PlayerHolder;

public final class LivePlayerWatchdogTask implements Runnable {
    public final MainActivity activity;
    public final int playerId;
    public final PlayerHolder task;

    public LivePlayerWatchdogTask(int playerId, PlayerHolder task, MainActivity activity) {
        this.activity = activity;
        this.playerId = playerId;
        this.task = task;
    }

    @Override
    public final void run() {
        if (playerId != activity.videoGeneration
                || activity.player != task
                || activity.playbackMode != 3
                || !(activity.isLive && activity.firstFrameShown)
                || activity.playbackStopped
                || activity.liveRecoveryBlocked) {
            return;
        }
        try {
            if (activity.videoOutputWatchEnabled
                    && ((PlayerHolder) task).getPlaybackState() == 3
                    && ((PlayerHolder) task).getPlayWhenReady()) {
                long quietStartedAt = activity.lastFrameTime;
                long now = System.currentTimeMillis();
                // Used only for the log; a lastFrameTime of 0 gives 0.
                long stalledMs = quietStartedAt > 0L ? now - quietStartedAt : 0L;
                // The outer conditions are tested again with the time window: last frame at 10000
                // ms and now at 16600 ms is 6600 ms of quiet, at least 6500, so it counts as
                // stalled.
                boolean stalled = activity.isLive && activity.firstFrameShown
                        && !activity.playbackStopped
                        && !activity.liveRecoveryBlocked
                        && activity.videoOutputWatchEnabled
                        && ((PlayerHolder) task).getPlaybackState() == 3
                        && ((PlayerHolder) task).getPlayWhenReady()
                        && quietStartedAt > 0L
                        && now > quietStartedAt
                        && now - quietStartedAt >= 6500L;
                if (stalled) {
                    MainActivity.logEvent(activity, "live_video_output_stalled",
                            "playerId=" + playerId
                                    + ", quietMs=" + stalledMs
                                    + ", sourceIndex=" + activity.liveLineIndex
                                    + ", media=" + MainActivity.describeMedia(activity.currentMediaUrl)
                                    + ", surface=" + activity.describeSurface()
                                    + ", ratio=" + activity.videoAspectRatio);
                    if (MainActivity.tryRecoverVideoOutput(activity, playerId, task)) {
                        return;
                    }
                }
            }
            activity.scheduleVideoOutputWatchdog(playerId, task);
        } catch (Exception exception) {
            MainActivity.logEvent(activity, "live_video_output_watchdog_failed",
                    "playerId=" + playerId
                            + ", error=" + MainActivity.describeError(exception));
        }
    }
}
