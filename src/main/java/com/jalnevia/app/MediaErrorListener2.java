/*
 * Handles MediaPlayer errors for one of three kinds of target and returns true every time, which
 * tells MediaPlayer the error was handled so no completion callback follows.
 */
package com.jalnevia.app;

import android.media.MediaPlayer;

public final class MediaErrorListener2 implements MediaPlayer.OnErrorListener {
    public final Object target;

    public final int kind;

    public MediaErrorListener2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onError(MediaPlayer player, int unusedWhat, int unusedExtra) {
        Object target = this.target;
        switch (kind) {
            default:
                ((MediaPlayerHolder) target).release(true);
                return true;
            case 1:
                // Only errors from the controller's current player stop playback and show the
                // failure text. Errors from an older player are swallowed.
                if (player == ((AudioTaskController) target).player) {
                    AudioTaskController client = (AudioTaskController) target;
                    client.stopPlayback();
                    TextSetter.setTextIfChanged(client.statusView, "音频播放失败，请重新播放。");
                }
                return true;
            case 0:
                ((Runnable) target).run();
                return true;
        }
    }
}
