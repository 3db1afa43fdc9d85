/*
 * Runnable that acts on a DoudizhuUnityActivity by an action code: zero finishes the activity, and
 * any other value unloads its table.
 */
package com.jalnevia.app;

public final class ActivityRunnable2 implements Runnable {
    public final int action;
    public final DoudizhuUnityActivity activity;

    public ActivityRunnable2(DoudizhuUnityActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (action != 0) {
            DoudizhuUnityActivity.unloadTable(activity);
            return;
        }
        activity.finish();
    }
}
