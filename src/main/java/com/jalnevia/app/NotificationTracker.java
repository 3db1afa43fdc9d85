package com.jalnevia.app;

/**
 * Numbers the spoken notifications (AccessibilityHelper.showToast): each request takes the next
 * number, and NotificationFeedbackRunnable shows only the request whose number is still the
 * latest, so a burst of messages ends in the last one alone.
 */
public final class NotificationTracker {
    public static volatile long currentSequence;

    /** The number of a new request; requests may come from any thread. */
    public static synchronized long next() {
        return ++currentSequence;
    }
}
