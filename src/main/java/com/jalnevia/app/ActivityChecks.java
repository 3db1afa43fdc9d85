package com.jalnevia.app;

import android.app.Activity;

/** Checks a deferred step makes before it touches an activity. */
public final class ActivityChecks {
    private ActivityChecks() {
    }

    /** A step posted earlier goes on only while its activity is still alive (not finishing or destroyed). */
    public static boolean canContinue(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
