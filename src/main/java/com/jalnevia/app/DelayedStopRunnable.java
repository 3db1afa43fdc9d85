/*
 * Stops playback on an audio controller unless it was built as cancelled or the controller's
 * generation no longer equals the captured token. For example, token 5 with generation 6 does
 * nothing.
 */
package com.jalnevia.app;

public final class DelayedStopRunnable implements Runnable {
    public final AudioTaskController client;
    public final boolean cancelled;
    public final long token;

    public DelayedStopRunnable(AudioTaskController client, boolean cancelled, long token) {
        this.client = client;
        this.cancelled = cancelled;
        this.token = token;
    }

    @Override
    public final void run() {
        AudioTaskController client = this.client;
        if (!this.cancelled) {
            if (this.token == client.generation) {
                client.stopPlayback();
            }
        }
    }
}
