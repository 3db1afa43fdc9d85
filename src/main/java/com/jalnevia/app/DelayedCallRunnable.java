/*
 * Carries two ints so that a posted call to activity.scrollToAndFocus(first, second) runs later
 * with the values captured at construction.
 */
package com.jalnevia.app;

public final class DelayedCallRunnable implements Runnable {
    public final MainActivity activity;
    public final int first, second;

    public DelayedCallRunnable(MainActivity activity, int first, int second) {
        this.activity = activity;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        activity.scrollToAndFocus(first, second);
    }
}
