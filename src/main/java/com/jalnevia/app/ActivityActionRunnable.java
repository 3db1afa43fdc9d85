/*
 * Runs one MainActivity action chosen by an integer kind, so this single Runnable class can be
 * posted for several deferred actions.
 */
package com.jalnevia.app;

public final class ActivityActionRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public ActivityActionRunnable(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                activity.syncing = false;
                break;
            case 1:
                activity.pendingItems.clear();
                break;
            case 2:
                // The reload happens only while the activity is resumed; otherwise the post does
                // nothing.
                if (activity.resumed) activity.reloadContent(false);
                break;
            case 3:
                if (activity.catalogCache != null) activity.catalogCache.clear();
                break;
            // Kind 4, and any value outside 0 to 3, starts the timer sound sync.
            default:
                TimerSoundSync.startSync(activity);
        }
    }
}
