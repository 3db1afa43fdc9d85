/*
 * Foreground service for the hourly announcement, the shake gesture and running-timer wakeups.
 * Receivers and the activity start it through startServiceSafely. Each start calls
 * startForeground, is queued as a StartRequest, and is handed to a FlowCallback while the account
 * store loads. handleIntent drops start or alarm extras that no longer match the owner, session or
 * running timer. It then applies the action, reloads the TimerController and ends in
 * reconcileState. reconcileState stops the service when no scheme, shake mode, running timer or
 * timer activity is left; otherwise it refreshes the notification, the accelerometer listener and
 * the clock alarm. Stale work is dropped by comparing owner and session with
 * AccountStore.currentUserId and SessionManager.generation.
 */
package com.jalnevia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.view.v_2;
import app.callbacks.FlowCallback;
import app.util.MediaUtils;

import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicLong;

public final class JalneviaClockService extends Service implements SensorEventListener {
    static final String ACTION_AUTOMATIC = "com.jalnevia.app.clock.AUTOMATIC";
    static final String ACTION_RECONCILE = "com.jalnevia.app.clock.RECONCILE";
    private static final String ACTION_FALLBACK = "com.jalnevia.app.clock.FALLBACK";
    private static final String ACTION_TIMER_CONTROL = "com.jalnevia.app.clock.TIMER_CONTROL";
    private static final String ACTION_VIDEO = "com.jalnevia.app.clock.VIDEO";
    private static final int FOREGROUND_NOTIFICATION = 4107;
    private static final String FOREGROUND_CHANNEL = "jalnevia_clock";
    /**
     * acquire with a timeout lets the system release the handoff lock after 30 s even if no code
     * path releases it.
     */
    private static final long HANDOFF_WAKE_TIMEOUT_MILLIS = 30_000L;
    /**
     * bumpSessionAndRun increments this and passes the new value to VideoLoadCallback, so each run
     * carries its own generation number.
     */
    public static final AtomicLong sessionCounter = new AtomicLong();
    /**
     * Points at the live service, or null; onDestroy clears it only if it still points to that
     * instance.
     */
    public static volatile JalneviaClockService instance;
    public static PowerManager.WakeLock wakeLock;

    public static synchronized void acquireHandoffWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (manager == null) return;
            wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "jalnevia:clock-handoff");
            // The lock is not reference counted, so one release undoes any number of acquires, and
            // each timed acquire restarts the 30 s limit.
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire(HANDOFF_WAKE_TIMEOUT_MILLIS);
    }

    public static void sendTimerControl(MainActivity activity, int control) {
        // Only controls 1 to 3 are sent; handleTimerControl ends without playback or notification
        // update for any other value.
        if (control < 1 || control > 3) return;
        Intent intent = new Intent(activity, JalneviaClockService.class).setAction(ACTION_TIMER_CONTROL).putExtra("timer_control", control);
        if (!startServiceSafely(activity, intent)) TimerController.speechStatus = "计时操作启动失败，请返回好追重试。";
    }

    public static void postRefresh(Context context) {
        AccountStore.withInstance(context, new v_2(17, context), false);
    }

    public static synchronized void releaseHandoffWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    }

    public static void bumpSessionAndRun(Context context, boolean trace) {
        long generation = sessionCounter.incrementAndGet();
        AccountStore.withInstance(context, new VideoLoadCallback(generation, context, trace), false);
    }

    /**
     * The application context is used so the start does not depend on the caller's lifetime.
     * Callers release the wake lock or set a message when this returns false.
     */
    public static boolean startServiceSafely(Context context, Intent intent) {
        try {
            context.getApplicationContext().startForegroundService(intent);
            return true;
        } catch (RuntimeException e) {
            Log.w("JalneviaClock", "Clock service start failed", e);
            return false;
        }
    }

    public static boolean resumeTimerStart(long session, MainActivity activity, String id, String owner) {
        try {
            // Returns false when the owner is no longer signed in, when the session is not the
            // current generation, when no timer runs, when the running timer has another id, or
            // when anything throws.
            if (!owner.equals(AccountStore.currentUserId(activity)) || session != SessionManager.generation) return false;
            ClockTimerData.RunningTimer current = AccountStore.getOrCreate(activity, AccountStore.currentUserId(activity)).getRecord();
            if (current == null || !id.equals(current.id) || !owner.equals(AccountStore.currentUserId(activity)) || session != SessionManager.generation) return false;
            Intent intent = new Intent(activity, JalneviaClockService.class)
                    .setAction(ACTION_RECONCILE)
                    .putExtra("timer_start_id", id)
                    .putExtra("timer_start_owner", owner)
                    .putExtra("timer_start_session", session);
            // handleIntent later compares these extras with the service's own owner and session,
            // and only reconciles when they differ.
            return startServiceSafely(activity, intent);
        } catch (Exception e) {
            return false;
        }
    }

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final FallbackTimerTask fallbackRunnable = new FallbackTimerTask();
    public TimerController timerController;
    public AccountStore timerRepository;
    /**
     * Replaced by the loaded settings on each reconcileState; updateForegroundNotification uses it
     * only while isSessionCurrent holds.
     */
    public ClockSettingsStore.ClockSettings reminderPlan = ClockSettingsStore.ClockSettings.defaults();
    public final ArrayDeque<StartRequest> pendingStarts = new ArrayDeque<>();
    /**
     * Id of a running timer that is waiting for stop confirmation; the notification passes it to
     * MainActivity. It is empty when none is waiting, and reconcileState clears it once that timer
     * is gone.
     */
    public String confirmStopId = "";
    public SensorManager sensorManager;
    public Sensor accelerometer;
    public boolean sensorRegistered;
    public boolean videoActive;
    public long lastShakeTime;
    public long sessionId;
    /**
     * Wall-clock time of the pending fallback, or 0 when none is pending; it is volatile because
     * the runnable reads and clears it.
     */
    public volatile long fallbackAt;
    public boolean destroyed;
    public String fallbackOwner = "";
    /**
     * -1 marks no pending fallback; otherwise it holds the generation captured by
     * scheduleFallback.
     */
    public long fallbackSession = -1;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // startForeground is called in onCreate, before any loading, so the deadline set by
        // startForegroundService is met.
        updateForegroundNotification();
        timerController = new TimerController(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every startForegroundService call needs its own startForeground, so the notification is
        // posted again for each start.
        updateForegroundNotification();
        StartRequest request = new StartRequest(this, intent, startId);
        // Older queued requests that match the predicate are dropped before the new request is
        // appended.
        pendingStarts.removeIf(new MatchPredicate2(2, this));
        pendingStarts.addLast(request);
        AccountStore.withInstance(this, new FlowCallback(this, request, 6), false);
        // START_STICKY lets the system recreate the service after it is killed; the null intent on
        // restart is treated as ACTION_RECONCILE in handleIntent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // FallbackTimerTask checks this flag, so a fallback run posted before destruction does
        // nothing.
        destroyed = true;
        ClockScheduler.cancelForContext(this);
        pendingStarts.clear();
        // The shared instance and wake lock are touched only if no newer instance has already
        // replaced this one.
        if (instance == this) {
            instance = null;
            releaseHandoffWakeLock();
        }
        if (timerController != null) {
            // The controller is marked destroyed, its tokens are bumped and its flags cleared
            // before the handler, players, speaker and locks are released; handleTimerControl and
            // reconcileState both read destroyed.
            timerController.destroyed = true;
            timerController.loadToken++;
            timerController.loaded = false;
            timerController.speechToken++;
            timerController.speaking = false;
            timerController.endAlertActive = false;
            timerController.handler.removeCallbacksAndMessages(null);
            timerController.statusPlayer.cancel();
            timerController.statusPlayer.speech.release();
            timerController.startPlayer.cancel();
            timerController.startPlayer.speech.release();
            timerController.speaker.release();
            if (timerController.runningLock.isHeld()) timerController.runningLock.release();
            if (timerController.alertLock.isHeld()) timerController.alertLock.release();
            ActivityReporter.setTaskState(timerController.context, false, false);
        }
        clearFallback();
        if (sensorRegistered && sensorManager != null) {
            sensorManager.unregisterListener(this);
            sensorRegistered = false;
        }
        super.onDestroy();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events are ignored for a stale session or a malformed event, and while video is active.
        if (!isSessionCurrent() || event == null || event.sensor == null || event.sensor.getType() != Sensor.TYPE_ACCELEROMETER || event.values == null || event.values.length < 3 || videoActive) return;
        double force = Math.sqrt(event.values[0] * event.values[0] + event.values[1] * event.values[1] + event.values[2] * event.values[2]);
        long now = SystemClock.elapsedRealtime();
        // At rest the magnitude is about 9.8 m/s², so 18 needs a firm shake. Example: (12, 10, 8)
        // gives sqrt(308) ≈ 17.5 and is ignored. The 1 s gap stops one shake from firing twice.
        if (force <= 18.0 || now - lastShakeTime < 1_000L) return;
        lastShakeTime = now;
        // A nonzero "shake" preference runs that timer control; zero falls back to a clock
        // announcement of type 2 at the current time.
        int timerAction = ClockTimerHelper.readIntPref(this, "shake");
        if (timerAction != 0) handleTimerControl(timerAction);
        else ClockScheduler.scheduleAlarm(this, 2, System.currentTimeMillis());
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    public boolean isSessionCurrent() {
        // Current only when the repository is loaded, belongs to the signed-in user and matches
        // SessionManager.generation.
        return timerRepository != null && timerRepository.ownerId.equals(AccountStore.currentUserId(this)) && sessionId == SessionManager.generation;
    }

    public void updateForegroundNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null && manager.getNotificationChannel(FOREGROUND_CHANNEL) == null) {
            NotificationChannel channel = new NotificationChannel(FOREGROUND_CHANNEL, "好追时钟", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("整点报时和摇一摇报时的运行状态");
            manager.createNotificationChannel(channel);
        }
        // Defaults are used until the current account's settings are loaded, so another account's
        // plan is not shown.
        ClockSettingsStore.ClockSettings reminder = isSessionCurrent() ? reminderPlan : ClockSettingsStore.ClockSettings.defaults();
        StringBuilder text = new StringBuilder();
        if (ClockTimerHelper.isTimerPending(this)) text.append("点此选择项目并开始计时。");
        if (!confirmStopId.isEmpty()) text.append("点此确认停止计时，记录会保留。");
        boolean timerRunning = false;
        // A failed record read counts as "no timer running".
        try { timerRunning = isSessionCurrent() && timerRepository.getRecord() != null; } catch (Exception ignored) {}
        if (timerRunning) text.append("计时项目运行中；返回好追时钟可暂停、继续或停止。");
        if (reminder.scheme != 0) text.append("整点报时，方案").append(reminder.scheme);
        if (ClockTimerHelper.isShakeEnabled(this)) {
            if (text.length() > 0) text.append("；");
            // The "shake" preference indexes statusMessages directly, so it must stay within that
            // array.
            text.append("摇一摇：").append(ClockTimerHelper.statusMessages[ClockTimerHelper.readIntPref(this, "shake")]);
        } else if ("shake".equals(reminder.manualMode)) {
            if (text.length() > 0) text.append("；");
            text.append("摇一摇报时");
        } else if ("shortcut".equals(reminder.manualMode)) {
            if (text.length() > 0) text.append("；");
            text.append("快捷键报时");
        }
        Intent contentIntent = new Intent(this, MainActivity.class)
                .putExtra("open_jalnevia_clock", true)
                .putExtra("confirm_timer_stop", confirmStopId)
                .putExtra("select_timer_project", ClockTimerHelper.isTimerPending(this))
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT swaps in the new extras, such as confirmStopId, each time the
        // notification is rebuilt.
        PendingIntent pending = PendingIntent.getActivity(this, 4107, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(this, FOREGROUND_CHANNEL)
                .setSmallIcon(R.drawable.ic_jalnevia_notification)
                .setContentTitle("好追时钟正在运行")
                // With nothing on to list, the text says the hourly announcement is off once the
                // settings are read (the service then runs for the timer only).
                .setContentText(text.length() == 0 ? (isSessionCurrent() ? "整点报时已关闭" : "报时功能已开启") : text.toString())
                .setContentIntent(pending)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory("service");
        Notification notification = builder.build();
        // From API 34, startForeground needs a declared service type.
        if (Build.VERSION.SDK_INT >= 34) startForeground(FOREGROUND_NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        else startForeground(FOREGROUND_NOTIFICATION, notification);
    }

    public void reconcileState() {
        ClockSettingsStore.ClockSettings plan = ClockSettingsStore.loadSettings(this);
        reminderPlan = plan;
        try {
            ClockTimerData.RunningTimer pendingStopRecord = AccountStore.getOrCreate(this, AccountStore.currentUserId(this)).getRecord();
            // A pending stop confirmation is kept only while the running record still has that id;
            // a failed read leaves it as it is.
            if (pendingStopRecord == null || !pendingStopRecord.id.equals(confirmStopId)) confirmStopId = "";
        } catch (Exception ignored) {}
        int scheme = plan.scheme;
        String manualMode = plan.manualMode;
        // Stop the service once nothing needs it any more.
        if (!MediaUtils.isEnabledOrShake(scheme, manualMode) && !ClockTimerHelper.isShakeEnabled(this)) {
            boolean timer = false;
            try { timer = AccountStore.getOrCreate(this, AccountStore.currentUserId(this)).getRecord() != null; } catch (Exception ignored) {}
            if (!timer) {
                TimerController activeTimer = instance == null ? null : instance.timerController;
                // Any ongoing end alert, speech, load or save keeps the service running even with
                // no timer record.
                boolean activeTimerOperation = activeTimer != null && !activeTimer.destroyed && (activeTimer.endAlertActive || activeTimer.speaking || activeTimer.loaded || activeTimer.saving);
                if (!activeTimerOperation) {
                    // Queued starts keep the service alive; this returns before anything is
                    // stopped or refreshed, leaving those requests to be handled.
                    if (!pendingStarts.isEmpty()) return;
                    clearFallback();
                    if (scheme == 0) JalneviaClockAlarms.cancelAlarm(this);
                    if (sensorRegistered && sensorManager != null) {
                        sensorManager.unregisterListener(this);
                        sensorRegistered = false;
                    }
                    // stopForeground(true) also removes the notification before stopSelf.
                    stopForeground(true);
                    stopSelf();
                    return;
                }
            }
        }
        updateForegroundNotification();
        // The accelerometer is registered while shake mode or a shake timer control is on and no
        // video plays; registerListener's result is stored, so a failed registration is tried
        // again next time.
        if (("shake".equals(manualMode) || ClockTimerHelper.isShakeEnabled(this)) && !videoActive) {
            if (!sensorRegistered && sensorManager != null && accelerometer != null) {
                sensorRegistered = sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } else if (sensorRegistered && sensorManager != null) {
            sensorManager.unregisterListener(this);
            sensorRegistered = false;
        }
        // A nonzero scheme queues the next clock task; scheme 0 removes any armed clock alarm.
        if (scheme != 0) JalneviaClockAlarms.enqueueClockTask(this, null);
        else JalneviaClockAlarms.cancelAlarm(this);
    }

    public void clearFallback() {
        fallbackAt = 0L;
        fallbackOwner = "";
        fallbackSession = -1L;
        handler.removeCallbacks(fallbackRunnable);
    }

    public void scheduleFallback(long at) {
        clearFallback();
        // A time of 0 or less only clears the fallback.
        if (at <= 0L) return;
        fallbackOwner = AccountStore.currentUserId(this);
        // Owner and generation are captured here so the runnable can skip a fallback left from
        // another account or session.
        fallbackSession = SessionManager.generation;
        fallbackAt = at;
        // Example: a time 90,000 ms ahead posts with a 90 s delay; a time already past posts with
        // 0 and runs on the next main-loop turn.
        handler.postDelayed(fallbackRunnable, Math.max(0L, at - System.currentTimeMillis()));
    }

    public void handleIntent(Intent intent) {
        // timerRepository is read here, so it must be set before handleIntent runs; a start whose
        // owner or session no longer matches only reconciles.
        if (intent != null && intent.hasExtra("timer_start_owner") && (!timerRepository.ownerId.equals(intent.getStringExtra("timer_start_owner")) || sessionId != intent.getLongExtra("timer_start_session", -1))) {
            reconcileState();
            return;
        }
        if (intent != null && intent.hasExtra("timer_alarm_run")) {
            try {
                ClockTimerData.RunningTimer running = timerRepository.getRecord();
                // An alarm wake for a missing, paused or different run, or for another owner, only
                // reconciles, and the timer alarm is not rearmed here.
                if (running == null || running.paused || !running.id.equals(intent.getStringExtra("timer_alarm_run"))
                        || !timerRepository.ownerId.equals(intent.getStringExtra("timer_alarm_owner"))) {
                    reconcileState();
                    return;
                }
            } catch (Exception e) {
                TimerController.errorMessage = "锁屏计时唤醒失败，请返回好追检查计时状态。";
                return;
            }
        }
        // A null intent, as on a sticky restart, counts as a plain reconcile.
        String action = intent == null ? ACTION_RECONCILE : intent.getAction();
        if (ACTION_AUTOMATIC.equals(action)) ClockScheduler.scheduleAlarm(
                this, 1,
                intent.getLongExtra("at", System.currentTimeMillis()));
        else if (ACTION_FALLBACK.equals(action)) scheduleFallback(intent.getLongExtra("at", 0L));
        else if (ACTION_VIDEO.equals(action)) videoActive = intent.getBooleanExtra("active", false);
        TimerController controller = timerController;
        String startId = intent == null ? null : intent.getStringExtra("timer_start_id");
        // pendingStartId is set before reload so the reload sees the timer that is starting.
        if (startId != null && !startId.isEmpty()) controller.pendingStartId = startId;
        controller.reload();
        // The control runs after reload so it acts on the refreshed timer state.
        if (ACTION_TIMER_CONTROL.equals(action)) handleTimerControl(intent.getIntExtra("timer_control", 0));
        // reconcileState always runs last, so one intent can also end with the service stopping.
        reconcileState();
    }

    public void handleTimerControl(int action) {
        try {
            if (action == 1) {
                String id = ClockTimerHelper.startTimerOrPrompt(this);
                // An empty id from startTimerOrPrompt means nothing is played.
                if (!id.isEmpty()) timerController.requestPlayback(id, null);
            } else if (action == 2) {
                ClockTimerData.RunningTimer current = AccountStore.getOrCreate(this, AccountStore.currentUserId(this)).getRecord();
                if (current == null) {
                    timerController.requestPlayback("当前没有进行中的计时。", null);
                    return;
                }
                MainActivity activity = ClockTimerHelper.activityRef.get();
                // If the activity is open and takes the stop prompt, no confirmation is queued on
                // the notification.
                if (activity != null && activity.promptTimerStop(current.id)) return;
                // Stored so the notification rebuilt below shows the confirm text and carries the
                // id to MainActivity.
                confirmStopId = current.id;
                timerController.requestPlayback("请返回好追确认停止，也可点击好追时钟通知，计时记录会保留。", null);
            } else {
                if (action == 3) {
                    TimerController controller = timerController;
                    if (controller.destroyed) return;
                    AccountStore.withInstance(controller.context, new v_2(13, controller), false);
                }
                // Control 3 and unknown values return without rebuilding the notification.
                return;
            }
            updateForegroundNotification();
        } catch (Exception e) {
            // Any failure is spoken with the exception message appended.
            timerController.requestPlayback("计时操作失败，请重试。" + e.getMessage(), null);
        }
    }

    public static final class StartRequest {
        public AccountStore store;
        public Exception error;
        public boolean failed;
        public final Intent intent;
        public final int startId;
        public final String owner;
        public final long session;

        public StartRequest(Context context, Intent intent, int startId) {
            // The intent is copied, and owner and session are captured when the start arrives, so
            // the request keeps start-time values even if the account or generation changes while
            // it waits in the queue.
            this.intent = intent == null ? null : new Intent(intent);
            this.startId = startId;
            owner = AccountStore.currentUserId(context);
            session = SessionManager.generation;
        }
    }

    private final class FallbackTimerTask implements Runnable {
        @Override public void run() {
            // The fields are read into locals and fallbackAt is cleared first, so each scheduled
            // fallback runs at most once.
            long expected = fallbackAt;
            String fallbackOwner = JalneviaClockService.this.fallbackOwner;
            long fallbackSession = JalneviaClockService.this.fallbackSession;
            fallbackAt = 0L;
            // The fallback is dropped if the service is destroyed or replaced, or if the owner or
            // generation changed since scheduleFallback.
            if (expected <= 0L || destroyed || instance != JalneviaClockService.this
                    || !fallbackOwner.equals(AccountStore.currentUserId(JalneviaClockService.this))
                    || fallbackSession != SessionManager.generation) return;
            // The announcement runs as type 1 for the expected time, and then the next clock task
            // is queued.
            ClockScheduler.scheduleAlarm(JalneviaClockService.this, 1, expected);
            JalneviaClockAlarms.enqueueClockTask(JalneviaClockService.this, null);
        }
    }
}
