/*
 * Two-stage timer that calls AccessibilityHelper.cancelToast after a delay, but only while
 * AccessibilityHelper.clearCount still equals the token captured at creation.
 */
package com.jalnevia.app;

public final class DelayedCheckRunnable implements Runnable {
    public final int mode;
    public final int token;

    public DelayedCheckRunnable(int token, int mode) {
        this.mode = mode;
        this.token = token;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        int token = this.token;
        switch (mode) {
            // Mode 0 checks the token and schedules mode 1 ten seconds later; any other mode
            // checks again and cancels, so a changed count at either stage drops the cancel.
            case 0:
                if (token == AccessibilityHelper.clearCount) {
                    AccessibilityHelper.mainHandler.postDelayed(new DelayedCheckRunnable(token, 1), 10000L);
                    break;
                }
                break;
            default:
                if (token == AccessibilityHelper.clearCount) {
                    AccessibilityHelper.cancelToast();
                    break;
                }
                break;
        }
    }
}
