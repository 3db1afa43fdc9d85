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
            // Does nothing unless page 3 is showing.
            if (a.currentPage != 3) return;
            if (a.radioBusy) {
                a.refreshRadioBusy();
            }
            a.refreshRadioPage();
            // Reads the state again after both refreshes.
            if (!a.radioBusy && a.currentPage == 3 && a.radioActive && !a.radioSwitching && !a.radioStopped) {
                MainActivity.ChannelInfo ch = a.currentChannel;
                if (ch != null && !MainActivity.isExcludedChannel(ch) && a.awaitingPlayback) {
                    boolean playing = false;
                    try {
                        // playerHolder takes precedence over the VLC player. An exception counts
                        // as not playing, so a later run can check again.
                        if (a.playerHolder != null) {
                            playing = a.playerHolder.isPlaying();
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
