/*
 * Receives libVLC player events for one video attempt and applies them to MainActivity on the main
 * thread. Events run directly when already on the main thread and are otherwise posted as
 * ApplyValuesTask. handleVlcEvent drops events once the activity has moved to another generation,
 * player or playback mode. It then handles start, first frame, buffering, pause, end and error,
 * each updating shared activity state.
 */
package com.jalnevia.app;

import android.os.Looper;

import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.AbstractVLCEvent;

public final class VlcPlayerListener implements MediaPlayer.EventListener {
    public final MainActivity activity;
    public final int playerId;
    public final org.videolan.libvlc.MediaPlayer player;
    /**
     * Makes sure the "开始播放" status is shown once per listener, even if Playing fires again after
     * buffering.
     */
    public boolean startNotified;
    /**
     * Once set, every later event for this player is ignored.
     */
    public boolean finished;

    public VlcPlayerListener(MainActivity activity, int playerId, org.videolan.libvlc.MediaPlayer player) {
        this.activity = activity;
        this.playerId = playerId;
        this.player = player;
        startNotified = false;
        finished = false;
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        MediaPlayer.Event vlcEvent = (MediaPlayer.Event) event;
        if (vlcEvent == null) {
            return;
        }
        int type = vlcEvent.type;
        // The vout count and buffering percent are read only for their own event types and stay 0
        // otherwise.
        int vout = 0;
        if (event.type == MediaPlayer.Event.Vout) {
            vout = vlcEvent.getVoutCount();
        }
        float buffering = 0.0F;
        if (event.type == MediaPlayer.Event.Buffering) {
            buffering = vlcEvent.getBuffering();
        }
        final float bufferingValue = buffering;
        if (event.type == MediaPlayer.Event.Buffering) {
            // Throttle buffering updates, but always pass the start and the end of buffering.
            long now = System.currentTimeMillis();
            // For example, 45% buffering reported 500 ms after the last update is dropped, while
            // 0.1% or 99.9% always pass. The timestamp lives on the activity, so it is shared by
            // every listener.
            if (!(bufferingValue <= 0.1F || bufferingValue >= 99.9F
                    || now - activity.lastBufferingEventTime >= 1200L)) {
                return;
            }
            activity.lastBufferingEventTime = now;
        }
        // Player state must change on the main thread; libVLC may deliver events on its own
        // thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            handleVlcEvent(bufferingValue, type, vout);
            return;
        }
        activity.mainHandler.post(new ApplyValuesTask(this, type, vout, bufferingValue));
    }

    public void handleVlcEvent(float buffering, int type, int vout) {
        // Checked after posting too, because the activity may have started a new generation or
        // player, or left mode 3, in between.
        if (playerId != activity.videoGeneration
                || activity.vlcPlayer != player
                || activity.playbackMode != 3
                || finished) {
            return;
        }
        if (type == MediaPlayer.Event.Playing) {
            // Playing arrived while the user had paused or stopped, so the player is paused again
            // instead of marked ready.
            if (activity.videoPaused || activity.playbackStopped || !activity.videoActive) {
                try {
                    player.pause();
                } catch (Exception ignored) {
                }
                return;
            }
            activity.readyPlayerId = playerId;
            activity.cancelLoadingTimeout();
            activity.bufferTimer.reset();
            activity.loadingVisible = false;
            player.setVolume(100);
            activity.updatePlaybackPosition(0L);
            activity.videoPaused = false;
            activity.markPlayerReady(playerId);
            activity.refreshPlayerUi();
            activity.startProgressUpdates();
            activity.resetRetryState();
            // A pending seek is applied only when positive, then reset to -1 so it runs once.
            if (activity.pendingSeekTime > 0) {
                try {
                    player.setTime(activity.pendingSeekTime);
                } catch (Exception ignored) {
                }
                activity.pendingSeekTime = -1;
            }
            // Live channels get "正在播放" each time they play instead of this one-time start message.
            if (!startNotified
                    && (activity.currentChannel == null || !MainActivity.ApiClient.isLiveUrl(activity.currentChannel.url))) {
                startNotified = true;
                activity.showVideoStatus("开始播放");
            }
            if (!activity.isLive && !activity.switchingSource) {
                activity.setPlaybackPaused(false);
            }
            if (activity.currentChannel != null && MainActivity.ApiClient.isLiveUrl(activity.currentChannel.url)) {
                activity.showVideoStatus("正在播放");
            }
            MainActivity.logEvent(
                    activity,
                    "vlc_player_playing",
                    "playerId=" + playerId
                            + ", live=" + activity.isLive
                            + ", sourceIndex=" + activity.sourceIndex
                            + ", media=" + MainActivity.describeMedia(activity.currentMediaUrl)
            );
        } else if (type == MediaPlayer.Event.Vout) {
            // A vout count of 0 means no video output yet, so it is not treated as the first
            // frame.
            if (vout <= 0) {
                return;
            }
            activity.firstFrameShown = true;
            if (activity.scanSession != null) {
                activity.scanSession.resetScan();
            }
            activity.cancelLoadingTimeout();
            activity.bufferTimer.reset();
            activity.loadingVisible = false;
            activity.firstFrameTime = System.currentTimeMillis();
            MainActivity.logEvent(
                    activity,
                    "vlc_player_first_frame",
                    "playerId=" + playerId
                            + ", vout=" + vout
                            + ", sourceIndex=" + activity.sourceIndex
                            + ", media=" + MainActivity.describeMedia(activity.currentMediaUrl)
            );
        } else if (type == MediaPlayer.Event.Buffering) {
            MainActivity.onBuffering(activity, playerId, buffering);
        } else if (type == MediaPlayer.Event.Paused) {
            activity.videoPaused = true;
            activity.refreshPlayerUi();
        } else if (type == MediaPlayer.Event.EndReached) {
            MainActivity.reportEvent(
                    activity,
                    "vlc_player_ended",
                    "playerId=" + playerId
                            + ", live=" + activity.isLive
                            + ", sourceIndex=" + activity.sourceIndex
            );
            // The activity's return value decides whether this listener stops handling events.
            finished = activity.handlePlaybackEnded(playerId, "vlc_player_ended");
        } else if (type == MediaPlayer.Event.EncounteredError) {
            MainActivity.reportEvent(
                    activity,
                    "vlc_player_error",
                    "playerId=" + playerId
                            + ", live=" + activity.isLive
                            + ", sourceIndex=" + activity.sourceIndex
                            + ", media=" + MainActivity.describeMedia(activity.currentMediaUrl)
            );
            // Errors while paused, stopped or inactive are reported but trigger no recovery.
            if (activity.videoPaused || activity.playbackStopped || !activity.videoActive) {
                return;
            }
            // Recovery is tried in order: delayed retry, then live retry, then the next source for
            // non-live media. A switch to the next source marks this listener finished, because a
            // new player takes over.
            if (activity.retryWithDelay(2000)) {
            } else if (activity.isLive && activity.retryLive()) {
            } else if (!activity.isLive
                    && !activity.switchingSource
                    && activity.switchToNextSource("vlc_player_error")) {
                finished = true;
            } else if (!activity.isLive && !activity.switchingSource && activity.switchToNextSource("vlc_player_error")) {
            } else {
                // With every recovery refused, the player is released and the error overlay shown;
                // the message depends on isLive.
                finished = true;
                activity.releasePlayer();
                activity.videoPaused = true;
                activity.updatePlaybackPosition(0L);
                activity.showErrorOverlay(true);
                activity.refreshPlayerUi();
                activity.showMessage(
                        activity.isLive ? "直播播放失败，请返回后重新打开频道。" : "播放失败，请返回换线路，或重新打开当前剧集。"
                );
            }
        }
    }
}
