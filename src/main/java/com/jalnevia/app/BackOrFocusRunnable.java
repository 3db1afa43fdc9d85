/*
 * Runs one of two UI actions on the recognition activity, chosen by the mode given at
 * construction.
 */
package com.jalnevia.app;

import android.view.accessibility.AccessibilityNodeInfo;

public final class BackOrFocusRunnable implements Runnable {
    public final int mode;
    public final SongRecognitionActivity activity;

    public BackOrFocusRunnable(SongRecognitionActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void run() {
        int mode = this.mode;
        SongRecognitionActivity activity = this.activity;

        // Mode 0 acts as the back key. Every other value moves both input focus and accessibility
        // focus to the start button.
        switch (mode) {
            case 0:
                activity.onBackPressed();
                return;
            default:
                activity.startButton.requestFocus();
                activity.startButton.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
                return;
        }
    }
}
