/*
 * Runnable that releases an alarm session in one of two ways: kind 0 passes false for both flags,
 * and any other kind passes true as the last flag.
 */
package com.jalnevia.app;

public final class DeferredRunnable implements Runnable {
    public final int kind;
    public final ClockScheduler.AlarmSession session;

    public DeferredRunnable(ClockScheduler.AlarmSession alarmSession, int kind) {
        this.kind = kind;
        this.session = alarmSession;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ClockScheduler.releaseSession(this.session, false, false);
                return;
            default:
                ClockScheduler.releaseSession(this.session, false, true);
                return;
        }
    }
}
