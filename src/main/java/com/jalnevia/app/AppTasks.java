package com.jalnevia.app;

/** Small posted tasks of the app that have no class of their own. */
public final class AppTasks {
    private AppTasks() {
    }

    /**
     * Hands the outcome of starting a batch download back to the screen that asked for it, on the
     * thread it is posted to. Kind 22 is posted when the bookkeeping of a failed start itself
     * failed (DeferredUiRunnable kind 1): the start error is still what the user must hear, so the
     * callback gets it unchanged. A null error means the download started.
     */
    public static final class CallbackTask implements Runnable {
        public final EpisodeDownloadService.StartCallback callback;
        public final Throwable error;
        public final int kind;

        public CallbackTask(EpisodeDownloadService.StartCallback callback, Throwable error, int kind) {
            this.callback = callback;
            this.error = error;
            this.kind = kind;
        }

        @Override
        public void run() {
            switch (kind) {
                case 22:
                    // The start ends as every failed start does (abortStart clears its flag and
                    // state); DownloadCallbacks drops the message itself once the activity is gone.
                    EpisodeDownloadService.abortStart(callback, error);
                    return;
                default:
                    throw new IllegalStateException("CallbackTask kind " + kind);
            }
        }
    }
}
