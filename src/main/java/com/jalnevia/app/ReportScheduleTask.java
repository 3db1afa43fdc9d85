/*
 * Applies a clock alarm setting for one scheduling request, provided that request is still
 * current. It checks that the request is the latest sequence, for the same user and session
 * generation, and that the service it came from is still the live instance and not destroyed. A
 * null setting or a failed apply writes an error text to TimerController.errorMessage, and a
 * successful apply clears that same text. onFinish runs through the finally block on every path,
 * including stale requests.
 */
package com.jalnevia.app;

import android.content.Context;

public final class ReportScheduleTask implements Runnable {
    public final long sequence;
    public final String account;
    public final Context context;
    public final long version;
    public final JalneviaClockService clockService;
    public final ClockSettingsStore.ClockSettings callback;
    public final Runnable onFinish;

    public ReportScheduleTask(long sequence, String account, Context context, long version, JalneviaClockService clockService,
            ClockSettingsStore.ClockSettings callback, Runnable onFinish) {
        this.sequence = sequence;
        this.account = account;
        this.context = context;
        this.version = version;
        this.clockService = clockService;
        this.callback = callback;
        this.onFinish = onFinish;
    }

    @Override
    public void run() {
        long sequence = this.sequence;
        String account = this.account;
        Context context = this.context;
        long version = this.version;
        JalneviaClockService clockService = this.clockService;
        ClockSettingsStore.ClockSettings callback = this.callback;
        Runnable onFinish = this.onFinish;
        try {
            // The staleness check and the apply happen under one hold of JalneviaClockAlarms.lock,
            // so code that takes the same lock cannot run between them.
            synchronized (JalneviaClockAlarms.lock) {
                // Skip stale requests: another schedule, another user, a new session or a replaced service.
                if (sequence != JalneviaClockAlarms.alarmSequence
                        || !account.equals(AccountStore.currentUserId(context))
                        || version != SessionManager.generation
                        || (clockService
                        != null
                        && (clockService.destroyed
                        || JalneviaClockService.instance != clockService))) {
                    return;
                }
                // A null setting is reported with the same error text as a failed apply, and
                // alarms are left untouched.
                if (callback
                        == null) {
                    TimerController.errorMessage =
                            "\u62a5\u65f6\u8c03\u5ea6\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u8bbe\u7f6e\u540e\u91cd\u8bd5\u3002";
                    return;
                }
                try {
                    JalneviaClockAlarms.applyAlarmSetting(context, callback);
                    // Only the exact error text this task writes is cleared, so a different
                    // message left by other code survives a successful apply.
                    if ("\u62a5\u65f6\u8c03\u5ea6\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u8bbe\u7f6e\u540e\u91cd\u8bd5\u3002"
                            .equals(
                                    TimerController.errorMessage)) {
                        TimerController.errorMessage = "";
                    }
                } catch (RuntimeException runtimeFailure) {
                    TimerController.errorMessage =
                            "\u62a5\u65f6\u8c03\u5ea6\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u8bbe\u7f6e\u540e\u91cd\u8bd5\u3002";
                }
            }
        }
        finally {
            // The finally block makes the completion callback fire on every path out of run,
            // including early returns and exceptions.
            if (onFinish
                    != null) {
                onFinish.run();
            }
        }
    }
}
