/*
 * On any MediaPlayer error, stops and releases the cue player and then runs onComplete as if the
 * cue had finished. Returning true marks the error as handled, so no completion callback follows.
 */
package com.jalnevia.app;

import android.media.MediaPlayer;

public final class PlayerErrorListener implements MediaPlayer.OnErrorListener {
    public final MediaCuePlayer player;
    public final Runnable onComplete;

    public PlayerErrorListener(MediaCuePlayer player, Runnable onComplete) {
        this.player = player;
        this.onComplete = onComplete;
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        player.stopAndRelease();
        onComplete.run();
        return true;
    }
}
