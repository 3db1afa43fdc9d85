/*
 * Detaches a VLC MediaPlayer from its views and then runs the follow-up callback.
 */
package com.jalnevia.app;

import org.videolan.libvlc.MediaPlayer;

public final class PlayerDetachRunnable implements Runnable {
    public final MainActivity activity;
    public final MediaPlayer player;
    public final Runnable onDetached;

    public PlayerDetachRunnable(MainActivity activity, MediaPlayer player, PlayerReleaseRunnable onDetached) {
        this.activity = activity;
        this.player = player;
        this.onDetached = onDetached;
    }

    @Override
    public final void run() {
        // Detach failures are swallowed so onDetached still runs; a null player goes straight to
        // it.
        try {
            if (this.player != null) {
                this.player.detachViews();
            }
        } catch (Exception ignored) {
        }
        if (this.onDetached != null) {
            this.onDetached.run();
        }
    }
}
