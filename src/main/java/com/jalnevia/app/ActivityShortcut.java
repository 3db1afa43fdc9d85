package com.jalnevia.app;

/**
 * Kind 0 (报时设置 on the clock's settings tab): opens the 好追时钟 announcement settings page of
 * the activity.
 */
public final class ActivityShortcut implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public ActivityShortcut(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        activity.openClockSettings();
    }
}
