/*
 * Runs the activity's startup check, then on the main thread starts the deferred check only if the
 * activity is alive, startup has continued, no dialog shows, and nothing is loading, switching or
 * busy.
 */
package com.jalnevia.app;

public final class StartupCheckRunnable implements Runnable {
    public final MainActivity activity;

    public StartupCheckRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        try {
            MainActivity.runStartupCheck(this.activity);
        } finally {
            // Clearing startupCheckRunning in finally, under startupCheckLock, resets the flag
            // even when the check throws; in that case the exception propagates and the
            // main-thread post below never happens.
            synchronized (this.activity.startupCheckLock) {
                this.activity.startupCheckRunning = false;
            }
        }
        this.activity.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!StartupCheckRunnable.this.activity.isFinishing() && !StartupCheckRunnable.this.activity.isDestroyed() && StartupCheckRunnable.this.activity.startupContinued && !StartupCheckRunnable.this.activity.dialogShowing) {
                    // All three states are read before deciding, the busy check is always called.
                    boolean loading = StartupCheckRunnable.this.activity.listLoading;
                    boolean switching = StartupCheckRunnable.this.activity.loginCheckRunning;
                    boolean busy = StartupCheckRunnable.this.activity.busy;
                    boolean skipCheck = loading || switching || busy;
                    if (!skipCheck) {
                        StartupCheckRunnable.this.activity.runDeferredCheck();
                    }
                }
            }
        });
    }
}
