/*
 * Runnable that calls service.resumeFrom with the batch, token and force flag captured at
 * construction, so the call can be queued on any executor or thread.
 */
package com.jalnevia.app;

public final class EpisodeDownloadTask implements Runnable {
        public final EpisodeDownloadService service;
        public final DownloadStore.DownloadBatch episode;
        public final long token;
        public final boolean force;

        public EpisodeDownloadTask(EpisodeDownloadService service, DownloadStore.DownloadBatch episode, long token,
                boolean force) {
            this.service = service;
            this.episode = episode;
            this.token = token;
            this.force = force;
        }

        @Override
        public final void run() {
            service.resumeFrom(episode, token, force);
        }
    }
