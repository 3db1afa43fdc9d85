/*
 * Calls MainActivity.showMessage with the activity and text captured at construction.
 */
package com.jalnevia.app;

public final class ActivityMessageRunnable implements Runnable {
    public final MainActivity activity;
    public final String message;

    public ActivityMessageRunnable(MainActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void run() {
        activity.showMessage(message);
    }
}
