/*
 * Finishes the held activity when run, for instance when posted to a handler; mode 0 and every
 * other mode call finish() in the same way.
 */
package com.jalnevia.app;

public final class ActivityFinisher implements Runnable {
    public final int mode;
    public final XiangqiUnityActivity activity;

    public ActivityFinisher(XiangqiUnityActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                activity.finish();
                break;
            default:
                activity.finish();
        }
    }
}
