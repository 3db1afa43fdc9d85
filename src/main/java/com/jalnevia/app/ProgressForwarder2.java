/*
 * Adapts an ApiClient progress callback to UpdateDownloadTask. Only the integer progress p goes on
 * to publishRetryProgress; the four long values are dropped.
 */
package com.jalnevia.app;

public final class ProgressForwarder2 implements MainActivity.ApiClient.ProgressListener {

    public final UpdateDownloadTask target;

        public ProgressForwarder2(UpdateDownloadTask t) { this.target = t; }

        @Override
        public final void onProgress(int p, long r, long t, long s, long e) {
            Integer[] args = new Integer[]{p};
            UpdateDownloadTask.publishRetryProgress(target, args);
        }
}
