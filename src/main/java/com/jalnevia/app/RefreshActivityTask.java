/*
 * Runnable that calls MainActivity.refreshState with the flag chosen when the task was created.
 */
package com.jalnevia.app;

public final class RefreshActivityTask implements Runnable {
    public final MainActivity activity;

    public final boolean refresh;

    public RefreshActivityTask(MainActivity activity, boolean refresh) {
        this.activity = activity;
        this.refresh = refresh;
    }

    @Override
    public void run() {
        activity.refreshState(refresh);
    }
}
