/*
 * Progress sink for OCR model downloads that forwards each update to a Handler. Every onProgress
 * call packs the three values, the cancel check, flags, tokens and the two views into a new
 * ProgressUpdateTask and posts it. The cancel check and flags are only passed along here, and the
 * calling thread reads no UI state.
 */
package com.jalnevia.app;

import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

    public final class ProgressPoster implements OcrModelManager.ProgressSink {
        public final Handler handler;

        public final BooleanSupplier cancelCheck;

        /**
         * An array shared by reference with each posted task, so changes by one task are seen by
         * the next.
         */
        public final boolean[] flags;

        public final OcrModelManager.CancelToken progressListener;

        public final OcrModelManager.CancelToken[] progressListeners;

        public final TextView statusView;

        public final ProgressBar progressBar;

        public ProgressPoster(Handler handler, BooleanSupplier cancelCheck, boolean[] flags,
                              OcrModelManager.CancelToken progressListener, OcrModelManager.CancelToken[] progressListeners,
                              TextView statusView, ProgressBar progressBar) {
            this.handler = handler;
            this.cancelCheck = cancelCheck;
            this.flags = flags;
            this.progressListener = progressListener;
            this.progressListeners = progressListeners;
            this.statusView = statusView;
            this.progressBar = progressBar;
        }

        // Hands the progress update to the UI thread.
        @Override
        public void onProgress(final long bytesRead, final long percent, final String total) {
            final BooleanSupplier cancelCheck = this.cancelCheck;
            final boolean[] flags = this.flags;
            final OcrModelManager.CancelToken progressListener = this.progressListener;
            final OcrModelManager.CancelToken[] progressListeners = this.progressListeners;
            final TextView statusView = this.statusView;
            final ProgressBar progressBar = this.progressBar;

            // The task takes percent before bytesRead, the reverse of onProgress's own order; keep
            // the two in step when changing either signature.
            ProgressUpdateTask task = new ProgressUpdateTask(cancelCheck, flags, progressListener, progressListeners,
                    percent, bytesRead, total, statusView, progressBar);
            this.handler.post(task);
        }

    }
