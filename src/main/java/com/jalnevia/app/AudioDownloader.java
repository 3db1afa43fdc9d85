package com.jalnevia.app;

import android.content.Context;
import android.os.SystemClock;

/**
 * Media usage scopes: a play, download, transcode or live resolve is opened as a TraceSpan that
 * names the operation on the current thread (currentOperation; NetworkUtils carries it to its
 * resolver workers) and writes its begin and end to the diagnostic log. isDailyLimitError tells
 * the server's daily-quota refusal apart, which no retry or fallback can change.
 * MediaUsageTracker (SessionManager.logout, EpisodeDownloadService, AudioQueueRetry) is this class.
 */
public final class AudioDownloader {
    /** The usage operation the current thread works for ("play:haokan", ...); null outside one. */
    public static final ThreadLocal<String> currentOperation = new ThreadLocal<>();

    /** Bumped at logout, so a span begun under the old login does not log its end under the next. */
    public static volatile long usageEpoch;

    private AudioDownloader() {
    }

    /** One open usage operation; close restores the thread's previous operation. */
    public static final class TraceSpan implements AutoCloseable {
        public final Context context;
        public final String operation;
        public final String label;
        public final String resource;
        public final String detail;
        public final String previous;
        public final Thread thread;
        public final long startedAt;
        public final long epoch;
        public boolean closed;

        public TraceSpan(Context context, String operation, String label, String resource, String detail) {
            this.context = context == null ? null : context.getApplicationContext();
            this.operation = operation;
            this.label = label == null ? "" : label;
            this.resource = resource == null ? "" : resource;
            this.detail = detail == null ? "" : detail;
            this.thread = Thread.currentThread();
            this.previous = currentOperation.get();
            this.startedAt = SystemClock.elapsedRealtime();
            this.epoch = AudioDownloader.usageEpoch;
            currentOperation.set(operation);
            MainActivity.logEvent(this.context, "usage_begin", describe());
        }

        public String describe() {
            StringBuilder text = new StringBuilder(operation);
            if (!label.isEmpty()) text.append(", ").append(label);
            if (!resource.isEmpty()) text.append(", ").append(resource);
            if (!detail.isEmpty()) text.append(", ").append(detail);
            return text.toString();
        }

        @Override
        public void close() {
            if (closed) return;
            closed = true;
            // Only the opening thread's tag is its own; a span closed elsewhere leaves tags alone.
            if (Thread.currentThread() == thread) {
                if (previous == null) currentOperation.remove();
                else currentOperation.set(previous);
            }
            if (epoch != AudioDownloader.usageEpoch) return;
            MainActivity.logEvent(context, "usage_end",
                    describe() + ", ms=" + (SystemClock.elapsedRealtime() - startedAt));
        }
    }

    /**
     * A usage of action ("play", "download") on a resource: kind is the site family ("haoting"
     * for a provider's item, "jalnevia" for the app's own), resource its address or key.
     */
    public static TraceSpan beginUsage(Context context, String action, String kind, String resource, String detail) {
        return new TraceSpan(context, operationName(action, kind), kind, resource, detail);
    }

    /** A traced step of the playback service (title and media description of the request). */
    public static TraceSpan beginTrace(Context context, String action, String title, String media, String detail) {
        return new TraceSpan(context, operationName(action, ""), title, media, detail);
    }

    /** A play of a live or site resource (for example "haokan", "live://cctv1"). */
    public static TraceSpan beginPlay(Context context, String site, String resource) {
        return new TraceSpan(context, operationName("play", site), site, resource, "");
    }

    public static String operationName(String action, String kind) {
        String a = action == null || action.isEmpty() ? "use" : action;
        return kind == null || kind.isEmpty() ? a : a + ":" + kind;
    }

    /**
     * The usage key of a song: source and its first id ("qq:0039MnYb0qxYhV"), the identity the
     * servers use for a song; the play address when the song has no id.
     */
    public static String musicUri(MainActivity.SongInfo song) {
        if (song == null) return "";
        String id = MainActivity.ApiClient.firstNonBlank(song.id, song.mid, song.contentId, song.mediaMid, song.hash, song.trackId);
        if (id.isEmpty()) return song.url == null ? "" : song.url.trim();
        String source = song.source == null || song.source.isEmpty() ? "music" : song.source;
        return source + ":" + id;
    }

    /** The server's refusal for today's quota (error "daily_limit"), anywhere in the cause chain. */
    public static boolean isDailyLimitError(Object error) {
        if (!(error instanceof Throwable)) return false;
        MainActivity.ApiClient.HttpException failure = MainActivity.ApiClient.httpFailure((Throwable) error);
        if (!(failure instanceof MainActivity.ApiClient.ApiException)) return false;
        MainActivity.ApiClient.ApiException api = (MainActivity.ApiClient.ApiException) failure;
        return "daily_limit".equals(api.code) || "daily_limit".equals(api.errorCode);
    }

    /** At logout: spans of the old login end silently, and this thread works for no operation. */
    public static void reset() {
        usageEpoch++;
        currentOperation.remove();
    }
}
