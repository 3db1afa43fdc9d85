/*
 * Marks a live recovery attempt as refused: if the recovery id and channel still match the attempt
 * it was made for, it clears liveRecovering, sets liveRecoveryBlocked, refreshes the live state
 * and logs the denial.
 */
package com.jalnevia.app;

public final class LiveRecoveryDeniedRunnable implements Runnable {
    public final MainActivity activity;
    public final int expectedId;
    public final MainActivity.ChannelItem channel;

    public LiveRecoveryDeniedRunnable(int expectedId, MainActivity.ChannelItem channel, MainActivity activity) {
        this.activity = activity;
        this.expectedId = expectedId;
        this.channel = channel;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        // A changed id or a different channel object leaves all state untouched.
        if (expectedId == activity.liveRecoveryId && channel == activity.recoveringChannel) {
            activity.liveRecovering = false;
            activity.liveRecoveryBlocked = true;
            activity.refreshLiveState();
            MainActivity.logEvent(activity, "live_recovery_denied", "reason=permission_check");
        }
    }
}
