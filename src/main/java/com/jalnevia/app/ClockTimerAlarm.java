/*
 * Keeps at most one alarm clock armed for a running timer's reminders. scheduleAlarm picks the
 * next wake moment: the next reminder interval boundary, capped at the target, or 5 s before the
 * target if that comes sooner. It arms a broadcast to this receiver, or cancels it when no
 * unpaused session is given. scheduledKey records the last armed owner, run and moment, so a
 * repeat call for the same wake returns early. When the alarm fires, onReceive clears the key,
 * checks that the owner is still signed in, and starts JalneviaClockService under the handoff wake
 * lock.
 */
package com.jalnevia.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

/**
 * Receives the timer alarm and forwards it to JalneviaClockService. Only one alarm is armed at a
 * time: every schedule and cancel uses REQUEST_CODE, so a new one replaces the last.
 */
public final class ClockTimerAlarm extends BroadcastReceiver {
    /**
     * Both the broadcast and the activity PendingIntent use this code, so FLAG_UPDATE_CURRENT
     * replaces the armed alarm rather than adding a second one, and cancel finds it.
     */
    private static final int REQUEST_CODE = 4129;

    /**
     * Holds "owner:run:trigger" for the armed alarm, or empty when none is known to be armed; it
     * is cleared on cancel, on every failure path and when the alarm fires.
     */
    public static String scheduledKey = "";

    public static void scheduleAlarm(Context context, ClockTimerData.RunningTimer session) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) return;
        Intent intent = new Intent(context, ClockTimerAlarm.class);
        long elapsedNow = SystemClock.elapsedRealtime();
        // Stays -1 when the session is null or paused; that sends the call into the cancel branch
        // below.
        long delay = -1;
        if (session != null && !session.paused) {
            long elapsed = session.elapsedMillis(elapsedNow);
            long targetMillis = session.project.targetSeconds * 1000L;
            long intervalMillis = session.project.interval * 60_000L;
            // Next interval boundary, never past the target.
            long nextElapsed = Math.min(targetMillis, (Math.max(session.reminderAt, elapsed / intervalMillis) + 1L) * intervalMillis);
            // Also wake 5 s before the target is reached.
            if (!session.finished && session.project.targetSeconds >= 5L) {
                // Continuing the example, finalMoment is 3,595,000; elapsed is below it, but
                // 1,800,000 is still sooner, so the delay becomes 550,000 ms.
                long finalMoment = targetMillis - 5_000L;
                if (elapsed < finalMoment) nextElapsed = Math.min(nextElapsed, finalMoment);
            }
            // The floor of 1 ms keeps the delay positive even when elapsed has already reached
            // nextElapsed, so a late call still fires at once rather than cancelling.
            delay = Math.max(1L, nextElapsed - elapsed);
        }
        if (delay < 0) {
            // The intent carries no extras here; PendingIntent matching ignores extras, so this
            // still cancels the armed broadcast.
            manager.cancel(PendingIntent.getBroadcast(context, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            scheduledKey = "";
            return;
        }
        String owner = AccountStore.currentUserId(context);
        // The trigger is an absolute moment on the elapsed clock (now plus delay), so it can be
        // compared across calls for the same run and owner.
        String key = owner + ":" + session.id + ":" + (elapsedNow + delay);
        if (key.equals(scheduledKey)) return;
        // From API 31, exact alarms need the user's permission; without it nothing is armed and a
        // message is left for TimerController to show.
        if (Build.VERSION.SDK_INT >= 31 && !manager.canScheduleExactAlarms()) {
            scheduledKey = "";
            TimerController.errorMessage = "锁屏准时提醒需要精确计时权限，请在权限设置中允许。";
            return;
        }
        // onReceive uses these extras to drop alarms meant for another account or run.
        intent.putExtra("owner", owner).putExtra("run", session.id);
        Intent openIntent = new Intent(context, MainActivity.class).putExtra("open_jalnevia_clock", true);
        // This is what the system offers for the alarm clock it shows; opening it brings up the
        // clock screen in MainActivity.
        PendingIntent showIntent = PendingIntent.getActivity(context, REQUEST_CODE, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            // setAlarmClock takes wall-clock time, so the delay worked out on the elapsed clock is
            // added to currentTimeMillis.
            manager.setAlarmClock(new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + delay, showIntent), PendingIntent.getBroadcast(context, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            scheduledKey = key;
        } catch (RuntimeException e) {
            scheduledKey = "";
            TimerController.errorMessage = "系统未允许锁屏计时提醒，请检查权限设置。";
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The key is cleared first, so the next scheduleAlarm call arms again even if it computes
        // the same key.
        scheduledKey = "";
        if (intent == null) return;
        String owner = intent.getStringExtra("owner");
        String run = intent.getStringExtra("run");
        // A missing run, or an owner other than the signed-in user, ends the broadcast without
        // waking the service.
        if (run == null || run.isEmpty() || !AccountStore.currentUserId(context).equals(owner)) return;
        try {
            // The lock keeps the device awake until the service takes over; it is released here if
            // the start fails, and otherwise times out after 30 s.
            JalneviaClockService.acquireHandoffWakeLock(context);
            Intent service = new Intent(context, JalneviaClockService.class)
                    .setAction(JalneviaClockService.ACTION_RECONCILE)
                    .putExtra("timer_alarm_wake", true)
                    .putExtra("timer_alarm_owner", owner)
                    .putExtra("timer_alarm_run", run);
            if (!JalneviaClockService.startServiceSafely(context, service)) JalneviaClockService.releaseHandoffWakeLock();
        } catch (Exception e) {
            TimerController.errorMessage = "锁屏计时唤醒失败，请返回好追检查计时状态。";
        }
    }
}
