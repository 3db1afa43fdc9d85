/*
 * Commits a pending timer finish to the AccountStore as a TimerFinishCallback, then posts a clock
 * service refresh if the transaction supplier returns true. The two constructors set mode and fill
 * the shared Object fields with different types. In mode 0 they hold a user id and a MainActivity;
 * in mode 1 they hold a TimerPage and a RunningTimer, whose id is used.
 */
package com.jalnevia.app;

import app.callbacks.TimerFinishCallback;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.function.BooleanSupplier;

public final class TimedActionCallback implements AccountStore.StateGuard {

    public final int mode;

    public final AccountStore holder;

    /**
     * Holds a String user id in mode 0 and a TimerPage in mode 1; edit2 casts it according to
     * mode.
     */
    public final Object target;

    /**
     * Holds the MainActivity to refresh in mode 0 and the RunningTimer whose id is committed in
     * mode 1.
     */
    public final Object extra;

    public final long startTime;

    public final long endTime;

    public TimedActionCallback(AccountStore holder, String userId, long startTime,
            long endTime, MainActivity activity) {
        this.mode = 0;
        this.holder = holder;
        this.target = userId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.extra = activity;
    }

    public TimedActionCallback(TimerPage page, AccountStore account, ClockTimerData.RunningTimer session,
            long startTime, long endTime) {
        this.mode = 1;
        this.target = page;
        this.holder = account;
        this.extra = session;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public void edit2(BooleanSupplier transaction) {
        switch (mode) {
            case 0:
                holder.commitPending(new TimerFinishCallback(transaction, (String) target, startTime, endTime));
                // The supplier is queried after commitPending has been called, so the refresh
                // depends on what it reports at that point.
                if (transaction.getAsBoolean()) {
                    JalneviaClockService.postRefresh((MainActivity) extra);
                }
                break;
            default:
                TimerPage timer = (TimerPage) target;
                ScheduledThreadPoolExecutor executor = TimerPage.SCHEDULER;
                holder.commitPending(new TimerFinishCallback(transaction, ((ClockTimerData.RunningTimer) extra).id, startTime, endTime));
                if (transaction.getAsBoolean()) {
                    // In mode 1 the refresh is posted to the page's activity rather than to a
                    // stored activity.
                    JalneviaClockService.postRefresh(timer.activity);
                }
                break;
        }
    }
}
