/*
 * Handles the clock alarm broadcast and any other broadcast sent to this receiver. For the clock
 * action, it takes the handoff wake lock and starts JalneviaClockService with ACTION_AUTOMATIC and
 * the scheduled time. For any other action, it cancels the clock alarms and clears
 * ClockTimerAlarm.scheduledKey. In both cases goAsync keeps the broadcast open, an 8 s timeout is
 * posted on the main looper, and the store load is handed to StateResultCallback along with that
 * timeout.
 */
package com.jalnevia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import app.audio.TransferDoneCallback;

import java.util.concurrent.atomic.AtomicBoolean;

public final class JalneviaClockAlarmReceiver extends BroadcastReceiver {
    public static final int RESERVED;

    static {
        RESERVED = 0;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // A null intent counts as "not the clock alarm", so it takes the cancel path.
        final boolean clockAlarm = "com.jalnevia.app.action.JALNEVIA_CLOCK_ALARM".equals(intent == null ? "" : intent.getAction());
        // goAsync keeps the broadcast alive past onReceive while the store loads; the pending
        // result is passed on inside the timeout runnable.
        final PendingResult pendingResult = goAsync();
        final Handler handler = new Handler(Looper.getMainLooper());
        final AtomicBoolean done = new AtomicBoolean();
        final TransferDoneCallback timeout = new TransferDoneCallback(done, pendingResult, 23);
        // The timeout is posted before any work starts, so it is in place even when the service
        // start or the store load stalls.
        handler.postDelayed(timeout, 8_000L);
        if (clockAlarm) {
            // Without the extra, the current wall-clock time is used as the scheduled moment.
            long scheduledAt = intent.getLongExtra("scheduled_at", System.currentTimeMillis());
            JalneviaClockService.acquireHandoffWakeLock(context);
            Intent service = new Intent(context, JalneviaClockService.class)
                    .setAction(JalneviaClockService.ACTION_AUTOMATIC)
                    .putExtra("at", scheduledAt);
            // The lock is dropped at once only if the service could not be started; otherwise it
            // is left for the service side, or ends at its 30 s limit.
            if (!JalneviaClockService.startServiceSafely(context, service)) JalneviaClockService.releaseHandoffWakeLock();
        } else {
            JalneviaClockAlarms.cancelAlarm(context);
        }
        // Clearing the key makes the next ClockTimerAlarm.scheduleAlarm call arm the timer alarm
        // again instead of skipping it as already armed.
        if (!clockAlarm) ClockTimerAlarm.scheduledKey = "";
        AccountStore.withInstance(context, new StateResultCallback(clockAlarm, context, handler, timeout), true);
    }
}
