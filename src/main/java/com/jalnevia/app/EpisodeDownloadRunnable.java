/*
 * Runs the download service's loop on the executing thread. In finally it clears the service's
 * finishing flag, so the flag resets even when the loop throws.
 */
package com.jalnevia.app;

public final class EpisodeDownloadRunnable implements Runnable {
    public final EpisodeDownloadService service;

    public EpisodeDownloadRunnable(EpisodeDownloadService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        EpisodeDownloadService service = this.service;
        try {
            EpisodeDownloadService.runDownloadLoop(service);
        } finally {
            service.finishing.set(false);
        }

    }
}
