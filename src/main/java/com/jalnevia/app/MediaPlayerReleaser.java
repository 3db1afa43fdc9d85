/*
 * Releases a MediaPlayer at most once, first removing itself from the quiet-mode helper's pending
 * runnables; a RuntimeException from release is swallowed.
 */
package com.jalnevia.app;

import android.media.MediaPlayer;

public final class MediaPlayerReleaser implements Runnable {
    public boolean released;
    public final MediaPlayer player;

    public MediaPlayerReleaser(MediaPlayer mediaPlayer) {
        this.player = mediaPlayer;
    }

    @Override
    public final void run() {
        // The flag makes every run after the first do nothing, whether it was posted or called
        // directly.
        if (this.released) {
            return;
        }
        this.released = true;
        QuietModeHelper.removePendingRunnable(this);
        try {
            this.player.release();
        } catch (RuntimeException e) {
        }
    }
}
