/*
 * Reports a playback error for the timer sound player, but only when it comes from the player and
 * generation this listener was created for.
 */
package com.jalnevia.app;

import android.media.MediaPlayer;

public final class SoundErrorListener implements MediaPlayer.OnErrorListener {
    public final TimerSoundPlayer owner;
    public final int generation;

    public SoundErrorListener(TimerSoundPlayer player, int gen) {
        this.owner = player;
        this.generation = gen;
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        TimerSoundPlayer o = this.owner;
        // Errors from an older generation or a replaced player are ignored; returning true tells
        // MediaPlayer the error was handled in both paths.
        if (this.generation != o.generation || mp != o.player) {
            return true;
        }
        o.listener.accept("\u8ba1\u65f6\u97f3\u6548\u64ad\u653e\u5931\u8d25\uff08\u9519\u8bef\u7801" + what +
                "/" + extra + "\uff09\uff0c\u8bf7\u91cd\u8bd5\u6216\u66f4\u6362\u97f3\u6548\u3002");
        o.finishGeneration(generation);
        return true;
    }
}
