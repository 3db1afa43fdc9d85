/*
 * Handles a finished membership check for queued playback. A stale result is dropped. With an
 * active membership the task either runs the stored action or schedules a delayed retry, and after
 * repeated failure it resets playback and reports an auth error. In the other cases it marks
 * playback as stopped.
 */
package com.jalnevia.app;

public final class AuthRetryTask implements Runnable {
    public final PlaybackKeepAliveService service;
    public final int generation;
    public final long requestTime;
    public final boolean retryAllowed;
    public final boolean forceRun;
    public final int attempt;
    public final Runnable action;

    public AuthRetryTask(PlaybackKeepAliveService service, int generation, long requestTime, boolean retryAllowed, boolean forceRun, int attempt, Runnable action) {
        this.service = service;
        this.generation = generation;
        this.requestTime = requestTime;
        this.retryAllowed = retryAllowed;
        this.forceRun = forceRun;
        this.attempt = attempt;
        this.action = action;
    }

    @Override
    public void run() {
        PlaybackKeepAliveService s = service;
        // Ignore results for a replaced service or an outdated generation.
        if (PlaybackKeepAliveService.currentInstance != s) return;
        if (generation != s.currentGeneration) return;
        // The pending flag is cleared only after the stale checks pass, so a stale task never
        // clears the flag of a newer check.
        s.authPending = false;
        if (requestTime != TimeConstants.UNSET) {
            if (!retryAllowed) return;
        } else if (forceRun && s.isMembershipActive()) {
            // The flag is reset in finally, so an exception from the action still clears it.
            s.runningAction = true;
            try {
                action.run();
            } finally {
                s.runningAction = false;
            }
            return;
        } else if (s.isMembershipActive()) {
            // Retries happen for attempts 0, 1 and 2. The delay is 1500 ms times the next attempt:
            // attempt 0 waits 1500 ms and attempt 2 waits 4500 ms. At attempt 3 playback is reset
            // and attempts=4 is logged.
            if (retryAllowed && attempt < 3) {
                int nextAttempt = attempt + 1;
                s.logEvent("audio_queue_auth_retry", "attempt=" + nextAttempt);
                AuthRetryAction retry = new AuthRetryAction(s, action, generation, requestTime, attempt);
                s.pendingRetry = retry;
                s.handler.postDelayed(retry, Math.max(1, nextAttempt) * 1500L);
                return;
            }
            s.resetPlayback();
            if (retryAllowed) {
                s.logEvent("audio_queue_auth_failed", "attempts=" + (attempt + 1));
                s.releaseQueue();
            }
            s.notifyError("会员状态核验失败，请稍后重试", PlaybackKeepAliveService.ERROR_TYPE_AUTH);
            return;
        }
        s.setPlayingState(false);
    }
}
