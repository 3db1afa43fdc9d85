/*
 * Holds at most one MediaPlayer and one pending timeout task. playSound first releases any earlier
 * pair through stopAndRelease, registers the timeout with QuietModeHelper, then starts a player
 * whose listeners receive the completion and failure actions.
 */
package com.jalnevia.app;

import android.media.MediaPlayer;

import java.io.IOException;

/** Plays the bundled lottery sound effect, or completes at once when quiet mode is on. */
public final class MediaCuePlayer implements ListPanel.Host {
    public final MainActivity activity;
    public MediaPlayer player;
    public app.core.TimeoutTask pendingTimeout;

    public MediaCuePlayer(MainActivity activity) {
        this.activity = activity;
    }

    public void playSound(RewardAction completion, RewardAction failure)
            throws IOException {
        stopAndRelease();
        if (QuietModeHelper.isQuietModeEnabled(activity)) {
            completion.run();
            return;
        }
        pendingTimeout = new app.core.TimeoutTask(this, completion, 20);
        QuietModeHelper.addPendingRunnable(pendingTimeout);
        player = MediaPlayer.create(activity, R.raw.cj_yy);
        // create returns null when the clip cannot be prepared; stopAndRelease removes the timeout
        // registered above before the exception is thrown.
        if (player == null) {
            stopAndRelease();
            throw new IOException("无法准备抽奖音效，请重新进入。");
        }
        player.setOnCompletionListener(new CompletionListener(this, completion));
        player.setOnErrorListener(new PlayerErrorListener(this, failure));
        player.start();
    }

    public void stopAndRelease() {
        if (pendingTimeout != null) {
            QuietModeHelper.removePendingRunnable(pendingTimeout);
            pendingTimeout = null;
        }
        if (player != null) {
            try {
                // stop can throw in some player states, so it is guarded and release still runs.
                player.stop();
            } catch (Exception ignored) {
            }
            player.release();
            player = null;
        }
    }
}
