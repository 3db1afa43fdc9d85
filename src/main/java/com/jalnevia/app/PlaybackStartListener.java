/*
 * Starts a prepared MediaPlayer unless quiet mode is on. When quiet mode is on, or start throws a
 * RuntimeException, it runs the fallback instead, so the fallback runs only when playback did not
 * begin.
 */
package com.jalnevia.app;

public final class PlaybackStartListener implements android.media.MediaPlayer.OnPreparedListener {
    public final android.content.Context context;
    public final Runnable fallback;

    public PlaybackStartListener(android.content.Context context, MediaPlayerReleaser fallback) {
        this.context = context;
        this.fallback = fallback;
    }

    @Override
    public void onPrepared(android.media.MediaPlayer mediaPlayer) {
        boolean quiet;
        if (!com.jalnevia.app.QuietModeHelper.isQuietModeEnabled(this.context)) {
            try {
                mediaPlayer.start();
                quiet = false;
            } catch (RuntimeException fallbackError) {
                quiet = true;
            }
        } else {
            quiet = true;
        }
        if (quiet) {
            this.fallback.run();
        }
    }
}
