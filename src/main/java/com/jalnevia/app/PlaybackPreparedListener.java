/*
 * Prepared callback for two kinds of player. Kind 0 returns quietly if the controller has since
 * switched to another player. It stops playback on a stale token, an inactive controller or an
 * invalid account, and otherwise starts playing and updates the button and status. The default
 * kind works under the playlist lock, ignores stale callbacks, and stops the player if start
 * throws.
 */
package com.jalnevia.app;

import android.media.MediaPlayer;

public final class PlaybackPreparedListener implements MediaPlayer.OnPreparedListener {
	public final int kind;
	public final Object target;
	public final long token;
	public PlaybackPreparedListener(int kind, long token, Object target) {
		this.kind = kind;
		this.target = target;
		this.token = token;
	}
	@Override public final void onPrepared(MediaPlayer player) {
		switch (kind) {
		case 0: {
		AudioTaskController controller = (AudioTaskController) target;
		long value = token;
		if (player != controller.player) return;
		if (value != controller.generation || !controller.active || !controller.isAccountValid()) {
			controller.stopPlayback();
			return;
		}
		controller.preparing = false;
		controller.paused = false;
		player.start();
		controller.refreshPlayButton();
		TextSetter.setTextIfChanged(controller.statusView, "正在播放。可点停止播放。");
		return;
	}
		default: {
		AlarmPlaylistPlayer playlistPlayer = (AlarmPlaylistPlayer) target;
		long activeToken = token;
		synchronized (playlistPlayer.lock) {
			if (activeToken != playlistPlayer.generation || player != playlistPlayer.player) return;
			try {
			player.start();
		} catch (RuntimeException playbackStateRejected) {
			playlistPlayer.stop(false);
		}
		}
		return;
	}
	}
	}
}
