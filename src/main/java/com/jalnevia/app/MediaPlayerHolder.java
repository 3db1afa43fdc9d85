package com.jalnevia.app;

import android.media.MediaPlayer;

/**
 * Holds one short-lived MediaPlayer until it ends. Its completion (CompletionHandler), error
 * (MediaErrorListener2) and give-up task (app.audio.TaskRunnable kind 21) all end it through
 * release, so whichever comes first frees the player and the others find nothing left to do.
 */
public final class MediaPlayerHolder {
    public MediaPlayer player;

    public MediaPlayerHolder(MediaPlayer player) {
        this.player = player;
    }

    /**
     * Frees the player; with stop, a player still playing is stopped first. Listeners are
     * removed so a late callback of the released player does not call back here.
     */
    public final synchronized void release(boolean stop) {
        MediaPlayer current = player;
        player = null;
        if (current == null) return;
        current.setOnCompletionListener(null);
        current.setOnErrorListener(null);
        if (stop) {
            try {
                current.stop();
            } catch (IllegalStateException ignored) {
                // Not started or already stopped: release below still frees it.
            }
        }
        current.release();
    }
}
