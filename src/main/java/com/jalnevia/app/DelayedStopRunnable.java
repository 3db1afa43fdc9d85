package com.jalnevia.app;

public final class DelayedStopRunnable implements Runnable {
    public final PlaybackClient client;
    public final boolean cancelled;
    public final long token;

    public DelayedStopRunnable(PlaybackClient client, boolean cancelled, long token) {
        this.client = client;
        this.cancelled = cancelled;
        this.token = token;
    }

    @Override
    public final void run() {
        PlaybackClient client = this.client;
        if (!this.cancelled) {
            // Releases only if not cancelled and releaseToken still equals the token captured when
            // this was scheduled.
            if (this.token == client.releaseToken) {
                client.releasePlayer();
            }
        }
    }
}
