/*
 * Watches video startup. Each run clears the activity's startupTimeoutCheck and quits if the
 * generation, player, mode 3 or active state no longer match; otherwise it feeds positions to a
 * ProgressWatchdog. Until the watchdog times out it reposts itself every second. On timeout it
 * logs an event and tries a retry or source switch, and only when those fail does it stop the
 * player and announce the timeout.
 */
package com.jalnevia.app;

import android.os.SystemClock;

public final class StartupTimeoutChecker
implements Runnable {
    public boolean retried;
    public final MainActivity activity;
    public final int playerId;
    public final app.callback.PlayerHolder player;
    public final MediaStreamUtils.ProgressWatchdog watchdog;

    public StartupTimeoutChecker(MainActivity mainActivity, int n, app.callback.PlayerHolder playerHolder, MediaStreamUtils.ProgressWatchdog progressWatchdog) {
        this.activity = mainActivity;
        this.playerId = n;
        this.player = playerHolder;
        this.watchdog = progressWatchdog;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        activity.startupTimeoutCheck = null;
        // These checks turn a check left over from an older player or another mode into a no-op.
        if (this.playerId != activity.videoGeneration || activity.player != this.player || activity.playbackMode != 3 || !activity.videoActive) {
            return;
        }
        // If reading the state throws, n is treated as 1.
        int n = 1;
        try {
            n = ((app.callback.PlayerHolder)this.player).getPlaybackState();
        }
        catch (Exception ignore) {
            n = 1;
        }
        if (n == 4 || activity.videoPaused) {
            return;
        }
        // The watchdog is reset at most once per checker, the first time the player reports state
        // 3 or the activity marks this player id ready.
        if ((n == 3 || activity.readyPlayerId == this.playerId) && !this.retried) {
            this.retried = true;
            this.watchdog.reset();
        }
        // allowRetry also needs more than 1800 ms since the last interaction.
        boolean allowRetry = !activity.startupTimedOut && ((app.callback.PlayerHolder)this.player).getPlayWhenReady() && !activity.videoPaused && activity.pendingResumeMs < 0 && System.currentTimeMillis() - activity.lastInteractionMs > 1800L;
        // The positions go to the watchdog before and after ready alike, so a player that plays
        // counts as progress. While the watchdog has not timed out, the check re-arms itself every
        // 1000 ms.
        if (!this.watchdog.check(SystemClock.elapsedRealtime(), allowRetry, ((app.callback.PlayerHolder)this.player).getCurrentPosition(), ((app.callback.PlayerHolder)this.player).getBufferedPosition())) {
            activity.startupTimeoutCheck = this;
            activity.mainHandler.postDelayed(this, 1000L);
            return;
        }
        String key = activity.isLive ? "live_start_timeout" : (activity.isReplay ? "replay_start_timeout" : "vod_start_timeout");
        StringBuilder sb = new StringBuilder();
        sb.append("playerId=");
        sb.append(this.playerId);
        sb.append(", state=");
        sb.append(MainActivity.stateName(activity, n));
        sb.append(", retryCount=");
        sb.append(activity.playRetryCount);
        sb.append(", media=");
        sb.append(MainActivity.describeMedia(activity.currentMediaUrl));
        MainActivity.logEvent(activity, key, sb.toString());
        // For media that is neither live nor replay, switchToNextSource is tried up to three
        // times, stopping at the first success; any success ends the run without marking a
        // timeout.
        if (activity.isLive ? activity.retryLive() : (activity.isReplay ? activity.retryReplay() : (activity.switchToNextSource("startup_timeout") || activity.switchToNextSource("startup_timeout") || activity.switchToNextSource("startup_timeout")))) {
            return;
        }
        // Once startupTimedOut is set, allowRetry is false for any later check.
        activity.startupTimedOut = true;
        try {
            this.player.stop();
        }
        catch (Exception ignore) {
        }
        activity.updatePlaybackPosition(0L);
        activity.refreshPlayerUi();
        activity.announce("播放连接超时，请稍后重新打开当前剧集。");
    }
}
