/*
 * Starts a prepared MediaPlayer only while it is still the TimerSoundPlayer's current player and
 * the token captured at construction still equals the owner's generation.
 */
package com.jalnevia.app;

import android.media.MediaPlayer;

public final class AudioPreparedListener implements MediaPlayer.OnPreparedListener {
    public final TimerSoundPlayer owner;
    public final int token;

    public AudioPreparedListener(TimerSoundPlayer owner, int token) {
        this.owner = owner;
        this.token = token;
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        TimerSoundPlayer _this = this.owner;
        int gen = _this.generation;
        int t = this.token;
        // A stale callback from an older generation or a replaced player returns without starting,
        // so it cannot play over a newer sound.
        if (t != gen || mp != _this.player) return;
        try {
            mp.start();
        } catch (Exception e) {
            // If start throws, the listener gets a fixed message and this generation is finished
            // with the captured token.
            _this.listener.accept("\u8ba1\u65f6\u97f3\u6548\u542f\u52a8\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\u6216\u66f4\u6362\u97f3\u6548\u3002");
            _this.finishGeneration(t);
        }
    }
}
