/*
 * Completion listener bound to one MediaPlayer and its file: if that player is still the
 * activity's current player, the activity handles the end of playback; otherwise the finished
 * player is stale and is released together with its file.
 */
package com.jalnevia.app;

import android.media.MediaPlayer;

import java.io.File;

public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final MainActivity activity;
    public final MediaPlayer player;
    public final File file;

    public PlaybackCompletionListener(MainActivity activity, MediaPlayer player, File file) {
        this.activity = activity;
        this.player = player;
        this.file = file;
    }

    @Override
    public final void onCompletion(MediaPlayer completed) {
        if (activity.currentPlayer == player) {
            activity.onPlaybackFinished();
        } else {
            MainActivity.cleanupPlayer(player, file);
        }
    }
}
