/*
 * Runs after a delay to catch playback that reached player state 3 without rendering a first
 * frame. It first confirms that the activity is still on the same video generation and player,
 * then logs the stall and tries to recover: compatibility rendering for live streams, or a switch
 * to the next source for on-demand video. An error message appears only when that recovery is not
 * taken.
 */
package com.jalnevia.app;

import app.callback.PlayerHolder;

public final class FirstFrameCheckRunnable implements Runnable {

    public final MainActivity activity;
    public final int playerId;
    public final PlayerHolder player;

    public FirstFrameCheckRunnable(int playerId, PlayerHolder player, MainActivity activity) {
        this.activity = activity;
        this.playerId = playerId;
        this.player = player;
    }

    @Override
    public final void run() {
        String message;
        MainActivity activity = this.activity;
        int playerId = activity.videoGeneration;
        int id = this.playerId;
        // Each new playback bumps videoGeneration, so checks scheduled for earlier players stop
        // here.
        if (id != playerId) return;
        PlayerHolder holder = activity.player;
        PlayerHolder player = this.player;
        if (holder != player || activity.playbackMode != 3 || activity.firstFrameShown || activity.playbackFailed) return;
        // Any exception from querying the player or from the recovery calls is swallowed, and
        // playback is left as it is.
        try {
            boolean liveStalled = activity.isLive && !activity.firstFrameShown && !activity.playbackFailed && !activity.skipFrameCheck && ((PlayerHolder) player).getPlaybackState() == 3;
            if (liveStalled) {
                MainActivity.logEvent(activity, "player_no_first_frame", "playerId=" + id + ", live=" + activity.isLive + ", media=" + MainActivity.describeMedia(activity.currentMediaUrl) + ", state=" + MainActivity.stateName(activity, ((PlayerHolder) player).getPlaybackState()));
                // When tryCompatRendering returns true the check ends quietly; otherwise the
                // compatibility-mode message is shown.
                if (!MainActivity.tryCompatRendering(activity, id, player)) message = "视频已加载，但画面未渲染，已尝试画面兼容模式。如仍全黑，请换线路或重新打开。";
                else return;
            } else {
                // Picture-in-picture is excluded here, so an on-demand stream in that mode never
                // triggers a source switch.
                boolean vodStalled = !activity.isLive && !activity.isInPictureInPictureMode() && !activity.firstFrameShown && !activity.playbackFailed && !activity.skipFrameCheck && ((PlayerHolder) player).getPlaybackState() == 3;
                if (vodStalled) {
                    MainActivity.logEvent(activity, "vod_no_first_frame", "playerId=" + id + ", source=" + MainActivity.sourceLabel(activity.sourceIndex, activity.sourceList) + ", episode=" + MainActivity.episodeLabel(activity.episodeIndex, activity.episodeList) + ", media=" + MainActivity.describeMedia(activity.currentMediaUrl) + ", state=" + MainActivity.stateName(activity, ((PlayerHolder) player).getPlaybackState()));
                    if (activity.switchToNextSource("vod_no_first_frame")) return;
                    message = "当前线路已加载但没有画面，请手动切换线路。";
                } else return;
            }
            activity.showPlayerError(message);
        } catch (Exception e) {
        }
    }
}
