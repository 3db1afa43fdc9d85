/*
 * Resolves a playback address ahead of time through MainActivity.resolveMedia and logs the start,
 * a success with elapsed time, or a failure with the error. It returns a new ResolvedMedia that
 * copies url and type, or null when resolution gives none. Any failure is logged and then
 * rethrown.
 */
package com.jalnevia.app;

import java.util.concurrent.Callable;

public final class MediaPrewarmCallable implements Callable {
    public final MainActivity activity;
    public final String episode;
    public final String play;
    public final MainActivity.Account source;

    public MediaPrewarmCallable(MainActivity activity, String episode, String play, MainActivity.Account source) {
        this.activity = activity;
        this.episode = episode;
        this.play = play;
        this.source = source;
    }

    @Override
    public Object call() throws Exception {
        // Wall-clock start time used for the elapsedMs field in both the success log and the
        // failure log.
        long started = System.currentTimeMillis();
        try {
            MainActivity.logEvent(activity, "media_resolve_prewarm_start", "episode=" + MainActivity.truncate(120, episode) + ", play=" + MainActivity.sanitize(play) + ", network=" + activity.networkType());
            MainActivity.ResolvedMedia media = activity.resolveMedia(source, play);
            MainActivity.logEvent(activity, "media_resolve_prewarm_success", "episode=" + MainActivity.truncate(120, episode) + ", play=" + MainActivity.sanitize(play) + ", elapsedMs=" + (System.currentTimeMillis() - started) + ", media=" + MainActivity.sanitize(media == null ? "" : media.url));
            // A null result is logged with an empty media field and returned as null.
            return media == null ? null : new MainActivity.ResolvedMedia(media.url, media.type);
        } catch (Throwable error) {
            MainActivity.logError(activity, "media_resolve_prewarm_failed", "episode=" + MainActivity.truncate(120, episode) + ", play=" + MainActivity.sanitize(play) + ", elapsedMs=" + (System.currentTimeMillis() - started) + ", error=" + MainActivity.describeError(error));
            // Exceptions are rethrown with their own type; Errors and other throwables are wrapped
            // in RuntimeException, because call may throw only Exception.
            if (error instanceof Exception) throw (Exception) error;
            throw new RuntimeException(error);
        }
    }
}
