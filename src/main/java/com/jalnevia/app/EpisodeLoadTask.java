/*
 * Loads the stored download batch under DownloadStore.TASK_LOCK on the calling thread. It then
 * posts an EpisodeDownloadTask carrying that batch, the episode id and the resume flag to the
 * service's main handler.
 */
package com.jalnevia.app;

public final class EpisodeLoadTask implements Runnable {
  public final EpisodeDownloadService service;
  public final long episodeId;
  public final boolean resume;

  public EpisodeLoadTask(EpisodeDownloadService service, long episodeId, boolean resume) {
    this.service = service;
    this.episodeId = episodeId;
    this.resume = resume;
  }

  @Override
  public final void run() {
    long episodeId = this.episodeId;
    boolean resume = this.resume;
    EpisodeDownloadService service = this.service;

    DownloadStore.DownloadBatch batch;
    try {
      synchronized (DownloadStore.TASK_LOCK) {
        batch = DownloadStore.loadBatch(service);
      }
    } catch (RuntimeException ignored) {
      batch = null;
    }

    EpisodeDownloadService.mainHandler.post(new EpisodeDownloadTask(service, batch, episodeId, resume));
  }
}
