/*
 * Starts the keep-alive of a PlaybackKeepAliveService for a given start id; if starting fails
 * while enabled is true, the service's keep-alive is stopped again.
 */
package com.jalnevia.app;

public final class KeepAliveStartRunnable
implements Runnable {
    public final PlaybackKeepAliveService service;
    public final boolean enabled;
    public final int startId;

    public KeepAliveStartRunnable(int startId, PlaybackKeepAliveService service, boolean bl) {
        this.service = service;
        this.startId = startId;
        this.enabled = bl;
    }

    @Override
    public final void run() {
        // restored can be true only when enabled is set and restoreActive already holds.
        boolean restored = this.enabled && PlaybackKeepAliveService.restoreActive;
        if (!this.service.startKeepAlive(this.startId, this.enabled) && this.enabled) {
            this.service.stopKeepAlive();
        } else if (restored) {
            PlaybackKeepAliveService.restoreActive = true;
        }
    }
}
