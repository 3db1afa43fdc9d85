/*
 * State-guard step that starts a background timer for one timer project. edit2 builds a
 * ProjectSelectListener from the captured project, enabled flag, start time and end time. It then
 * passes that listener, the account store and the caller's canApply check to
 * ClockTimerHelper.startBackgroundTimer.
 */
package com.jalnevia.app;

import java.util.function.BooleanSupplier;

public final class PendingActionRunner implements AccountStore.StateGuard {
    public final MainActivity activity;
    public final AccountStore accountStore;
    public final ClockTimerData.TimerProject entry;
    public final boolean enabled;
    public final long startAt;
    public final long endAt;

    public PendingActionRunner(MainActivity activity, AccountStore accountStore, ClockTimerData.TimerProject entry, boolean enabled,
            long startAt, long endAt) {
        this.activity = activity;
        this.accountStore = accountStore;
        this.entry = entry;
        this.enabled = enabled;
        this.startAt = startAt;
        this.endAt = endAt;
    }

    @Override
    public final void edit2(BooleanSupplier canApply) {
        ProjectSelectListener onStart = new ProjectSelectListener(this.entry, this.enabled, this.startAt, this.endAt,
                this.activity);
        ClockTimerHelper.startBackgroundTimer(this.activity, this.accountStore, onStart, canApply);
    }
}
