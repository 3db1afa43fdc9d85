/*
 * Snapshots a video session's identity and, when called, compares it with MainActivity's live
 * state. It returns false whenever any captured value is stale, or playback is not in mode 3, or
 * playback is stopped, paused, inactive, switching source or hidden. Otherwise it returns true
 * when playback is not yet running, auto recovery is off, or a pending seek has not moved past the
 * threshold.
 */
package com.jalnevia.app;

import java.util.function.BooleanSupplier;

import org.videolan.libvlc.MediaPlayer;

import app.callback.PlayerHolder;

public final class PlaybackReadyCheck implements BooleanSupplier {
	public final MainActivity activity;
	public final int sessionId;
	public final int generation;
	public final int trackId;
	public final MainActivity.ChannelItem stateMarker;
	public final PlayerHolder playerWrapper;
	public final MediaPlayer mediaPlayer;
	public final String path;
	public final boolean seekPending;
	public final long timeThreshold;

	public PlaybackReadyCheck(MainActivity activity, int sessionId, int generation, int trackId, MainActivity.ChannelItem stateMarker, PlayerHolder playerWrapper, MediaPlayer mediaPlayer, String path, boolean seekPending, long timeThreshold) {
		this.activity = activity;
		this.sessionId = sessionId;
		this.generation = generation;
		this.trackId = trackId;
		this.stateMarker = stateMarker;
		this.playerWrapper = playerWrapper;
		this.mediaPlayer = mediaPlayer;
		this.path = path;
		this.seekPending = seekPending;
		this.timeThreshold = timeThreshold;
	}

	@Override
	public final boolean getAsBoolean() {
		MainActivity activity = this.activity;
		int sessionId = this.sessionId;
		int generation = this.generation;
		int trackId = this.trackId;
		MainActivity.ChannelItem stateMarker = this.stateMarker;
		PlayerHolder playerWrapper = this.playerWrapper;
		MediaPlayer mediaPlayer = this.mediaPlayer;
		String path = this.path;
		boolean seekPending = this.seekPending;
		long timeThreshold = this.timeThreshold;
		// Each identity field must still equal the activity's current value; a new generation,
		// request, episode, channel, player, VLC instance or source makes this snapshot stale.
		if (sessionId != activity.videoGeneration || generation != activity.videoRequestId
				|| trackId != activity.episodeIndex || stateMarker != activity.currentChannel
				|| playerWrapper != activity.player || mediaPlayer != activity.vlcPlayer
				|| activity.playbackMode != 3 || activity.playbackStopped || activity.videoPaused || !activity.videoActive
				|| activity.switchingSource || !activity.isPlayerShowing() || activity.isFinishing()
				|| activity.isDestroyed() || !activity.isCurrentSource(path)) return false;
		boolean playing;
		// The PlayerHolder is used when present; otherwise the VLC MediaPlayer is used.
		if (playerWrapper != null) {
			// State 3 is the ready state; the second check is whether it plays when ready
			playing = ((PlayerHolder) playerWrapper).getPlaybackState() == 3
					&& ((PlayerHolder) playerWrapper).getPlayWhenReady();
		} else {
			// For VLC, playing also requires a full buffer, that is, bufferLevel of 100 or more.
			playing = mediaPlayer != null && mediaPlayer.isPlaying() && activity.bufferLevel >= 100f;
		}
		// The holder's position is combined with the activity's offset through
		// MediaStreamUtils.saturatedAdd; the VLC path asks the activity directly.
		long position = playerWrapper == null ? activity.currentPositionMs()
				: MediaStreamUtils.saturatedAdd(((PlayerHolder) playerWrapper).getCurrentPosition(),
				activity.positionOffset(playerWrapper));
		// With a pending seek, a position up to 250 ms past the threshold still returns true. For
		// example, a threshold of 10000 gives true up to 10250 and false at 10251 while playing
		// with recovery on.
		return !playing || !activity.autoRecoveryEnabled
				|| (seekPending && position <= timeThreshold + 250L);
	}
}
