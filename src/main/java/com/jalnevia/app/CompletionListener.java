/*
 * When playback finishes, the cue player is stopped and released first, and only then is the
 * callback run, so the callback always sees the player already released.
 */
package com.jalnevia.app;

import android.media.MediaPlayer;

public final class CompletionListener implements MediaPlayer.OnCompletionListener {
    public final MediaCuePlayer player;
    public final Runnable callback;

    public CompletionListener(MediaCuePlayer mediaCuePlayer, Runnable applyIfCurrent) {
        this.player = mediaCuePlayer;
        this.callback = applyIfCurrent;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        this.player.stopAndRelease();
        this.callback.run();
    }
}
