/*
 * Converts a byte count into a progress value from 0 to maxValue and sends it to
 * ApiClient.dispatchProgress, skipping reports that come too soon after the last one.
 */
package com.jalnevia.app;

import android.os.SystemClock;

import java.util.concurrent.CancellationException;

// Throws CancellationException when the calling thread has been interrupted.
public final class ProgressThrottle {

    /**
     * One-element array holding the time of the last dispatch. Zero means nothing has been sent
     * yet, which forces the first report through.
     */
    public final long[] lastReport;
    public final long total;
    public final int maxValue;
    public final MainActivity.ApiClient.ProgressListener callback;
    public final long tag;

        public ProgressThrottle(long[] lastReport, long total, int maxValue, DownloadProgressListener callback, long tag) {
            this.lastReport = lastReport;
            this.total = total;
            this.maxValue = maxValue;
            this.callback = callback;
            this.tag = tag;
        }

        //    节流后进度广播最多每 150 毫秒一次（首次和结尾必发）。
        public final void report(long n) {
            final long total = this.total;
            final MainActivity.ApiClient.ProgressListener cb = this.callback;
            final long tag = this.tag;
            // The interrupt check comes before throttling, so cancellation is noticed on every
            // call, not just on dispatched ones.
            if (Thread.currentThread().isInterrupted()) throw new CancellationException();
            long now = SystemClock.elapsedRealtime();
            // n == total always dispatches, so the final value is never dropped by the 150 ms
            // window.
            if (lastReport[0] == 0L || now - lastReport[0] >= 150L || n == total) {
                lastReport[0] = now;
                int p;
                if (total > 0L) {
                    // Example with maxValue 100 and total 2000: n 500 gives 500*100/2000 = 25. The
                    // result is clamped to the range 0 to maxValue.
                    p = (int) Math.max(0, Math.min(maxValue, n * maxValue / total));
                } else {
                    // An unknown or zero total reports 0 progress but still passes the raw byte
                    // count.
                    p = 0;
                }
                MainActivity.ApiClient.dispatchProgress(cb, p, n, total, tag);
            }
        }
}
