/*
 * Forwards only the percent from API download progress to
 * UpdateDownloadTask.publishDownloadProgress, wrapped in a one-element Integer array. Bytes,
 * timestamp and speed are dropped.
 */
package com.jalnevia.app;

public final class ProgressForwarder implements MainActivity.ApiClient.ProgressListener {
    public final UpdateDownloadTask target;
    public ProgressForwarder(UpdateDownloadTask target) { this.target = target; }
    @Override public final void onProgress(int percent, long current, long total, long timestamp, long bytesPerSecond) {
        UpdateDownloadTask.publishDownloadProgress(target, new Integer[]{percent});
    }
}
