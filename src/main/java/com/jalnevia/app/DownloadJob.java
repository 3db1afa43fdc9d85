/*
 * Plain value holder: every field is final and set once by the constructor, with no behaviour of
 * its own.
 */
package com.jalnevia.app;

/**
 * Carries one download request for {@link EpisodeDownloadService}.
 */
public final class DownloadJob {
    public final EpisodeDownloadService service; public final int request; public final int operation; public final DownloadStore.DownloadBatch episode;
    public final MainActivity.DownloadCallback callback; public final String storageDirectory;
    public DownloadJob(EpisodeDownloadService service,int request,int operation,DownloadStore.DownloadBatch episode,MainActivity.DownloadCallback callback,String storageDirectory){
        // No validation is done, so null episode, callback or directory values are stored as
        // given.
        this.service=service;this.request=request;this.operation=operation;this.episode=episode;this.callback=callback;this.storageDirectory=storageDirectory; }
}
