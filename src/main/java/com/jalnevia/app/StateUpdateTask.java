package com.jalnevia.app;

import android.view.View;

/**
 * Brings a result from a worker thread back to the main thread, by kind:
 * 0 applies a beta access check to its BetaUpdater (flag: access allowed);
 * 2 ends an hourly announcement session once its playlist stopped (flag: played to the end).
 */
public final class StateUpdateTask implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean flag;

    public StateUpdateTask(int kind, Object target, boolean flag) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                BetaUpdater updater = (BetaUpdater) target;
                // The check is over, so checkAccess may start the next one (the 15 s poll).
                updater.accessRequested = false;
                // Availability may have been lost while the request ran.
                if (!updater.isAvailable()) {
                    updater.button.setVisibility(View.GONE);
                    updater.cancel();
                    return;
                }
                // 新版尝鲜 shows only to users the server lets into the beta.
                updater.button.setVisibility(flag ? View.VISIBLE : View.GONE);
                return;
            }
            case 2: {
                ClockScheduler.AlarmSession session = (ClockScheduler.AlarmSession) target;
                // A session that was released or replaced meanwhile is left alone.
                synchronized (ClockScheduler.class) {
                    if (ClockScheduler.activeSession != session) return;
                }
                if (flag && session.mode == 1) {
                    // An automatic announcement that played through records its slot first;
                    // ClockSyncTask's last step then releases the session.
                    ClockScheduler.executor.execute(new ClockSyncTask(session, 4));
                } else if (flag) {
                    ClockScheduler.releaseSession(session, false, true);
                } else {
                    // Not played through: the gate is freed without a cooldown and the hour
                    // is not marked as announced, so it may run again.
                    ClockScheduler.releaseSession(session, false, false);
                }
                return;
            }
            default:
                throw new IllegalStateException("StateUpdateTask kind " + kind);
        }
    }
}
