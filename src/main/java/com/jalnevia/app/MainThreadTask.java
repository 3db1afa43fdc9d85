package com.jalnevia.app;

/**
 * Work posted to the main thread by kind. Kind 2 is ActivityReporter's folded report: the 200 ms
 * window that scheduleReport opened closes here, so the next change schedules a new run, and the
 * report goes out with the state as it is now.
 */
public final class MainThreadTask implements Runnable {
    public final int kind;

    public MainThreadTask(int kind) {
        if (kind != 2) throw new IllegalArgumentException("MainThreadTask kind " + kind);
        this.kind = kind;
    }

    @Override
    public final void run() {
        synchronized (ActivityReporter.class) {
            ActivityReporter.scheduled = false;
        }
        ActivityReporter.runReport();
    }
}
