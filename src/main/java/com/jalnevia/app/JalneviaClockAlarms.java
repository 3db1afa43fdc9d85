/*
 * Schedules and cancels the hourly clock alarm broadcast. When exact alarms are allowed,
 * AlarmManager fires at the next full hour. Otherwise the clock service's fallback timer takes
 * over, and the service is started if no instance is running. Every alarm PendingIntent comes from
 * buildAlarmIntent with the same request code and action, so a cancel finds the one already
 * registered. alarmSequence, guarded by lock, advances on every cancel and is handed to each
 * enqueued clock task.
 */
package com.jalnevia.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class JalneviaClockAlarms {
    private static final int REQUEST_CODE = 4107;
    private static final String EXTRA_SCHEDULED_AT = "scheduled_at";
    public static final Object lock = new Object();
    /**
     * A single background thread, so tasks queued by enqueueClockTask run one at a time in the
     * order they were submitted.
     */
    public static final ExecutorService executor =
            Executors.newSingleThreadExecutor(new DaemonThreadFactory(4));
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Only ever incremented, and every change to it in this class happens while holding lock.
     */
    public static long alarmSequence;

    public static boolean canScheduleExact(Context context) {
        // Android versions before 12 need no permission for exact alarms, so this returns true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        return manager != null && manager.canScheduleExactAlarms();
    }

    public static void cancelAlarm(Context context) {
        synchronized (lock) {
            alarmSequence++;
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // FLAG_NO_CREATE returns null when no matching intent exists, so cancelling with
            // nothing scheduled does nothing. Passing 0 omits the extra, which is fine because
            // extras play no part in PendingIntent matching.
            PendingIntent pending = buildAlarmIntent(context, 0L, PendingIntent.FLAG_NO_CREATE);
            if (manager != null && pending != null) {
                manager.cancel(pending);
            }
            JalneviaClockService service = JalneviaClockService.instance;
            if (service != null) {
                service.clearFallback();
            }
        }
    }

    public static void enqueueClockTask(Context context, Runnable onDone) {
        final Context app = context.getApplicationContext();
        final String owner = AccountStore.currentUserId(app);
        final long generation = SessionManager.generation;
        // The service instance is passed on only when the caller is the service itself; every
        // other caller passes null.
        final JalneviaClockService service = context instanceof JalneviaClockService
                ? (JalneviaClockService) context : null;
        long currentSequence;
        synchronized (lock) {
            // The sequence is taken under lock. Owner and generation were read just before it, and
            // all three travel with the task.
            currentSequence = ++alarmSequence;
        }
        final long sequence = currentSequence;
        executor.execute(new MultiModeTask(sequence, owner, app, generation, onDone, service));
    }

    public static void applyAlarmSetting(Context context, ClockSettingsStore.ClockSettings setting) {
        // Scheme 0 turns the clock off: the alarm and any service fallback are cleared, and
        // nothing new is scheduled.
        if (setting.scheme == 0) {
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pending = buildAlarmIntent(context, 0L, PendingIntent.FLAG_NO_CREATE);
            if (manager != null && pending != null) {
                manager.cancel(pending);
            }
            JalneviaClockService service = JalneviaClockService.instance;
            if (service != null) {
                service.clearFallback();
            }
            return;
        }

        final long current = System.currentTimeMillis();
        final TimeZone zone = TimeZone.getDefault();
        final Calendar calendar = Calendar.getInstance(zone == null ? TimeZone.getDefault() : zone);
        calendar.setTimeInMillis(current);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Truncating to the hour and adding one gives the next full hour. For example, 14:37:12
        // becomes 15:00:00, and exactly 14:00:00.000 also gives 15:00:00.
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        final long triggerAt = calendar.getTimeInMillis();
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager != null && canScheduleExact(context)) {
            JalneviaClockService service = JalneviaClockService.instance;
            // The fallback is cleared first, so only the exact alarm remains for this hour.
            if (service != null) {
                service.clearFallback();
            }
            // FLAG_UPDATE_CURRENT replaces the extra in any existing matching PendingIntent with
            // the new trigger time.
            manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt,
                    buildAlarmIntent(context, triggerAt, PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            JalneviaClockService service = JalneviaClockService.instance;
            if (service != null) {
                service.scheduleFallback(triggerAt);
            } else {
                // With no running service, the fallback time goes to a newly started service as
                // the "at" extra.
                JalneviaClockService.startServiceSafely(context,
                        new Intent(context, JalneviaClockService.class)
                                .setAction("com.jalnevia.app.clock.FALLBACK")
                                .putExtra("at", triggerAt));
            }
        }
    }

    public static PendingIntent buildAlarmIntent(Context context, long at, int flags) {
        Intent intent = new Intent(context, JalneviaClockAlarmReceiver.class)
                .setAction("com.jalnevia.app.action.JALNEVIA_CLOCK_ALARM");
        // Times of zero or less add no extra; the cancel lookups pass 0.
        if (at > 0L) intent.putExtra(EXTRA_SCHEDULED_AT, at);
        // FLAG_IMMUTABLE is always added, which meets the rule on newer Android versions that
        // every PendingIntent declare its mutability.
        return PendingIntent.getBroadcast(context, REQUEST_CODE, intent,
                PendingIntent.FLAG_IMMUTABLE | flags);
    }
}
