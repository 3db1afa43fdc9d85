/*
 * Runs the fallback action on every playback error and returns true, marking the error handled so
 * MediaPlayer does not go on to call its completion listener.
 */
package com.jalnevia.app;

import android.media.MediaPlayer;

import app.callback.ActionRunnable;

public final class PlaybackErrorListener2 implements MediaPlayer.OnErrorListener {
    public final Runnable fallbackAction;

    public PlaybackErrorListener2(ActionRunnable fallbackAction) {
        this.fallbackAction = fallbackAction;
    }

    @Override
    public final boolean onError(MediaPlayer player, int what, int extra) {
        fallbackAction.run();
        return true;
    }
}
