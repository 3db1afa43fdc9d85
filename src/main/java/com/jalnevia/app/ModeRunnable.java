/*
 * Runs one of three deferred updates on a ContextWrapper. Modes 0 and 1 set edge-swipe or
 * card-browse state on a DoudizhuUnityActivity and its GestureController. Any other mode passes
 * the flag to PlaybackKeepAliveService.updateKeepAlive.
 */
package com.jalnevia.app;

import android.content.ContextWrapper;

public final class ModeRunnable implements Runnable {
        public final int mode;
        public final ContextWrapper context;
        public final boolean flag;

        public ModeRunnable(ContextWrapper context, boolean flag, int mode) {
            this.mode = mode;
            this.context = context;
            this.flag = flag;
        }

        @Override
        public void run() {
            if (mode == 0) {
                DoudizhuUnityActivity activity = (DoudizhuUnityActivity) context;
                boolean edgeSwipe = flag;
            // Does nothing once the activity is exiting, finishing or destroyed.
            if (activity.exiting || activity.isFinishing()
                    || activity.isDestroyed()) return;
            // Stored before the null check, so the value is kept even when no gesture controller
            // exists yet.
            activity.pendingEdgeSwipe = edgeSwipe;
            GestureController gestureController = activity.gestures;
            if (gestureController == null) return;
            // Active only when the flag is set, the activity is in the foreground, and the table
            // menu is absent or inactive.
            boolean active = edgeSwipe && activity.inForeground
                    && (activity.tableMenu == null
                    || !activity.tableMenu.active);
            // Reset before the new value is applied, in this mode and in mode 1.
            gestureController.reset(true);
            gestureController.active = active;
        } else if (mode == 1) {
                DoudizhuUnityActivity activity = (DoudizhuUnityActivity) context;
                boolean browsing = flag;
            if (activity.exiting || activity.isFinishing()
                    || activity.isDestroyed()) return;
            activity.pendingCardBrowse = browsing;
            GestureController gestureController = activity.gestures;
            if (gestureController == null) return;
            gestureController.reset(true);
            gestureController.gestureBlocked = browsing;
        } else {
                PlaybackKeepAliveService service = (PlaybackKeepAliveService) context;
            service.updateKeepAlive(flag, false);
        }
        }
    }
