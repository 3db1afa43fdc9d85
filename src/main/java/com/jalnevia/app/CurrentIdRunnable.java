/*
 * Cancels the accessibility toast only if AccessibilityHelper.clearCount still equals the id given
 * at construction, so a run scheduled for an older id does nothing.
 */
package com.jalnevia.app;

public final class CurrentIdRunnable implements Runnable {
    public final int expectedId;

    public CurrentIdRunnable(int value) {
        this.expectedId = value;
    }

    @Override
    public final void run() {
        int current = AccessibilityHelper.clearCount;
        if (expectedId == current) {
            AccessibilityHelper.cancelToast();
        }
    }
}
