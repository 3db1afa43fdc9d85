/*
 * Handles a MediaPlayer error. If the failing player is still the activity's current player, the
 * activity releases it and shows a failure message. Otherwise the stale player and its file are
 * cleaned up without a message. Returning true marks the error as handled, so MediaPlayer does not
 * go on to call the completion listener.
 */
package com.jalnevia.app;

import android.media.MediaPlayer;

import java.io.File;

public final class PlaybackErrorListener implements MediaPlayer.OnErrorListener {
    public final MainActivity activity;
    public final MediaPlayer player;
    public final File file;

    public PlaybackErrorListener(MainActivity mainActivity, MediaPlayer mediaPlayer, File file) {
        this.activity = mainActivity;
        this.player = mediaPlayer;
        this.file = file;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
        MainActivity mainActivity = this.activity;
        if (mainActivity.currentPlayer == this.player) {
            mainActivity.releaseOnlinePlayer();
            mainActivity.showMessage("在线朗读播放失败。");
        } else {
            MediaPlayer mediaPlayer2 = this.player;
            File file = this.file;
            MainActivity.cleanupPlayer(mediaPlayer2, file);
        }
        return true;
    }
}
