/*
 * Turns view click sounds off across a whole view tree while the quiet_mode preference is set, and
 * restores them once it is cleared. The first time a view is silenced, its original setting goes
 * into a weak map, so turning quiet mode off returns each view to that setting instead of forcing
 * sounds on. It also keeps a set of pending runnables that is changed only through synchronized
 * methods.
 */
package com.jalnevia.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashSet;
import java.util.WeakHashMap;

/**
 * QuietModeHelper - Helper class to suppress UI sounds when quiet mode is enabled.
 */
public final class QuietModeHelper {

    public static final HashSet<Runnable> pendingRunnables = new HashSet<>();
    public static final WeakHashMap<View, Boolean> viewSoundStates = new WeakHashMap<>();

    /**
     * Check if quiet mode is enabled
     */
    public static boolean isQuietModeEnabled(Context context) {
        return context.getSharedPreferences("jalnevia_settings", Context.MODE_PRIVATE).getBoolean("quiet_mode", false);
    }

    /**
     * Apply quiet mode settings to a view and all its children
     */
    public static void applyQuietMode(View rootView) {
        if (rootView == null) return;

        boolean isQuiet = isQuietModeEnabled(rootView.getContext());
        
        if (isQuiet) {
            // Only the first original value is kept. Without this check, a second pass while quiet
            // would store false.
            if (!viewSoundStates.containsKey(rootView)) {
                viewSoundStates.put(rootView, rootView.isSoundEffectsEnabled());
            }
            rootView.setSoundEffectsEnabled(false);
        } else {
            // Views that were never silenced here have no entry and keep their current setting.
            Boolean originalState = viewSoundStates.remove(rootView);
            if (originalState != null) {
                rootView.setSoundEffectsEnabled(originalState);
            }
        }

        if (rootView instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) rootView;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyQuietMode(group.getChildAt(i));
            }
        }
    }

    public static synchronized void addPendingRunnable(Runnable runnable) {
        pendingRunnables.add(runnable);
    }

    public static synchronized void removePendingRunnable(Runnable runnable) {
        pendingRunnables.remove(runnable);
    }
}
