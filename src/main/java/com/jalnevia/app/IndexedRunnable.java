/*
 * Runs one ListPanel action when executed: mode 0 refreshes its status, and any other mode calls
 * loadRecords with true.
 */
package com.jalnevia.app;

/** Runs one of two controller actions, chosen by mode. */
public final class IndexedRunnable implements Runnable {
    public final int mode;
    public final ListPanel target;

    public IndexedRunnable(ListPanel target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.target.refreshStatus();
                break;
            default:
                this.target.loadRecords(true);
                break;
        }
    }
}
