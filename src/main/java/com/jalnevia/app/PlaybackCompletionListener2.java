/*
 * Advances the alarm playlist when a player finishes. It does so only under the owner's lock, and
 * only if the token still equals owner.generation and the finished player is still the owner's
 * player, so completions from replaced players or older generations are ignored.
 */
package com.jalnevia.app;

import android.media.MediaPlayer;

public final class PlaybackCompletionListener2 implements MediaPlayer.OnCompletionListener {
    public final AlarmPlaylistPlayer owner;
    public final long token;
    public PlaybackCompletionListener2(AlarmPlaylistPlayer owner, long token) {
        this.owner = owner;
        this.token = token;
    }
    @Override
    public final void onCompletion(MediaPlayer completedPlayer) {
        synchronized (owner.lock) {
            if (token == owner.generation && completedPlayer == owner.player) {
                owner.playNext(token);
            }
        }
    }
}
