/*
 * When run, abandons a pending playback request. It acts only if the session is still active, seq
 * still matches the panel's current request, and no result is already awaited. It then stops and
 * releases the player, marks the panel active and awaiting a result, and flushes its pending work.
 * A newer request changes requestSeq and turns this into a no-op.
 */
package com.jalnevia.app;

public final class PlaybackWatchdog implements Runnable {
    public final ListPanel panel;
    public final long sessionId;
    public final long seq;

    public PlaybackWatchdog(ListPanel panel, long sessionId, long seq) {
        this.panel = panel;
        this.sessionId = sessionId;
        this.seq = seq;
    }

    @Override
    public void run() {
        if (!panel.isSessionActive(sessionId)
                || seq != panel.requestSeq
                || panel.awaitingResult) {
            return;
        }
        ((MediaCuePlayer) panel.host).stopAndRelease();
        panel.active = true;
        panel.awaitingResult = true;
        panel.flushPending();
    }
}
