/*
 * Runnable posted to the Xiangqi activity's UI thread. Kind 0 resets the audio engine if there is
 * one. Any other kind marks the table ready and resumes it.
 */
package com.jalnevia.app;

public final class ActivityRunnable implements Runnable {
    public final int kind;
    public final XiangqiUnityActivity activity;

    public ActivityRunnable(XiangqiUnityActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        XiangqiUnityActivity activity = this.activity;
        switch (kind) {
            case 0:
                if (activity.audioEngine != null) {
                    activity.audioEngine.reset();
                }
                break;
            default:
                // This check stops a late ready signal from resuming an activity that has already
                // been unloaded or destroyed.
                if (!activity.unloaded && !activity.isDestroyed()) {
                    activity.ready = true;
                    activity.resumeTable();
                }
                break;
        }
    }
}
