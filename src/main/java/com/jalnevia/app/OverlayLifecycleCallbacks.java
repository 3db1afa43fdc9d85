package com.jalnevia.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Registered once on the application by NotificationFeedbackRunnable: the notification overlay is
 * a view inside one activity's content, so it goes when that activity leaves the screen (paused,
 * stopped or destroyed); the speech of the notification is not cut.
 */
public final class OverlayLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityPaused(Activity activity) {
        removeFor(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        removeFor(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        removeFor(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    private static void removeFor(Activity activity) {
        if (AccessibilityHelper.activityRef.get() == activity) {
            AccessibilityHelper.removeOverlay();
        }
    }
}
