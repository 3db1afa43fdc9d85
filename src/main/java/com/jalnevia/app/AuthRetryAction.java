package com.jalnevia.app;

/**
 * The delayed membership re-check of a playback start (posted by AuthRetryTask): runs the check
 * again off the main thread with the next attempt number, for the same request and action.
 */
public final class AuthRetryAction implements Runnable {
    public final PlaybackKeepAliveService service;
    public final Runnable action;
    public final int generation;
    public final long requestTime;
    /** The attempt that failed; this retry is attempt + 1. */
    public final int attempt;

    public AuthRetryAction(PlaybackKeepAliveService service, Runnable action, int generation, long requestTime, int attempt) {
        this.service = service;
        this.action = action;
        this.generation = generation;
        this.requestTime = requestTime;
        this.attempt = attempt;
    }

    @Override
    public final void run() {
        PlaybackKeepAliveService s = service;
        if (s.pendingRetry == this) s.pendingRetry = null;
        // A newer request (or a replaced service) makes this retry moot.
        if (PlaybackKeepAliveService.currentInstance != s || !s.isCurrentRequest(generation)) return;
        s.authPending = true;
        // Only a start that allowed retries gets here, so the retry may retry again (up to 3).
        new Thread(new ServiceStartTask(s, generation, requestTime, true, attempt + 1, action),
                "JalneViaAudioAuth").start();
    }
}
