/*
 * Forwards a MediaPlayer completion to TimerSoundPlayer.finishGeneration, tagged with the
 * generation that was current when the listener was created.
 */
package com.jalnevia.app;

import android.media.MediaPlayer;

/** Ignores stale completion callbacks from players that have already been superseded. */
public final class PlayerCompletionListener implements MediaPlayer.OnCompletionListener {
        public final TimerSoundPlayer player;
        public final int index;

        public PlayerCompletionListener(TimerSoundPlayer player, int generation) {
            this.player = player;
            index = generation;
        }

        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            TimerSoundPlayer player = this.player;
            // Both checks are needed. A matching generation with a different player object is
            // ignored, and so is the same player after a newer generation has started.
            if (index != player.generation
                    || mediaPlayer != player.player) {
                return;
            }
            player.finishGeneration(index);
        }
    }
