/*
 * Runs a deferred refresh only if its token is still current. Index 0 compares the token with
 * SessionManager.generation and refreshes state. Every other index compares it with the activity's
 * pendingToken and runs the pending refresh.
 */
package com.jalnevia.app;

public final class DelayedAction2 implements Runnable {

    public final int index;

    public final MainActivity activity;

    public final int token;

    public DelayedAction2(MainActivity activity, int token, int index) {
        this.index = index;
        this.activity = activity;
        this.token = token;
    }

    @Override
    public final void run() {
        switch (this.index) {
            case 0:
                // The comparison and refreshState both run while holding prefsLock.
                synchronized (SessionManager.prefsLock) {
                    if (this.token == SessionManager.generation) {
                        this.activity.refreshState(true);
                    }
                    return;
                }
            default:
                if (this.activity.pendingToken == this.token) {
                    this.activity.runPendingRefresh();
                    return;
                }
                return;
        }
    }
}
