/*
 * Periodic check for live playback in playbackMode 3. It refreshes the radio busy state while
 * loading and always refreshes the player UI. When a live channel is in a steady state and still
 * awaits playback, it asks the player whether playback is running; the first positive answer
 * clears awaitingPlayback and calls onPlaybackConfirmed.
 */
package com.jalnevia.app;

import org.videolan.libvlc.MediaPlayer;

public final class PlaybackCheckRunnable2 implements Runnable {

    public final MainActivity activity;

        public PlaybackCheckRunnable2(MainActivity a) {
            this.activity = a;
        }

                @Override
                public final void run() {
            MainActivity a = activity;
            // In any other mode the run does nothing at all, including no UI refresh.
            if (a.playbackMode != 3) return;
            if (a.loadingVisible) {
                a.refreshRadioBusy();
            }
            a.refreshPlayerUi();
            if (!a.loadingVisible && a.playbackMode == 3 && a.isLive && !a.switchingSource && !a.playbackStopped) {
                MainActivity.ChannelItem ch = a.currentChannel;
                if (ch != null && !MainActivity.isExcludedChannel(ch) && a.awaitingPlayback) {
                    boolean playing = false;
                    try {
                        // player takes priority; vlcPlayer is asked only when player is null, and
                        // if both are null playing stays false.
                        if (a.player != null) {
                            playing = a.player.isPlaying();
                        } else {
                            MediaPlayer media = a.vlcPlayer;
                            if (media != null) playing = media.isPlaying();
                        }
                    } catch (Exception ignored) { }
                    // Fires only once, the first time playback is seen running.
                    if (playing) {
                        a.awaitingPlayback = false;
                        a.onPlaybackConfirmed();
                    }
                }
            }
        }
}
