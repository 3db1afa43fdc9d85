/*
 * Stops AlarmPlaylistPlayer on a playback error, but only when the error comes from the current
 * player in the current generation.
 */
package com.jalnevia.app;

import android.media.MediaPlayer;

public final class MediaErrorListener implements MediaPlayer.OnErrorListener {
	public final AlarmPlaylistPlayer owner;
	public final long token;

	public MediaErrorListener(AlarmPlaylistPlayer owner, long token) {
		this.owner = owner;
		this.token = token;
	}

	@Override
	public final boolean onError(MediaPlayer player, int error, int extra) {
		AlarmPlaylistPlayer owner = this.owner;
		long token = this.token;
		synchronized (owner.lock) {
			// Returning true in every case marks the error as handled, so MediaPlayer does not go
			// on to call its completion listener.
			if (token != owner.generation || player != owner.player) return true;
			owner.stop(false);
			return true;
		}
	}
}
