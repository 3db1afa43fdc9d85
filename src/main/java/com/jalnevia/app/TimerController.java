/*
 * Drives one running countdown timer through a tick posted every 200 ms on a main-looper handler.
 * Each tick reads the timer record from the current AccountStore and reacts to start, pause,
 * resume and end with sounds, vibration and speech. It also saves progress on a background
 * executor and keeps the wake locks and the system alarm in step. The store counts only while it
 * belongs to the signed-in user and its generation matches SessionManager.generation; otherwise
 * update calls reload, which resets state and requests a new store. Each speech request carries an
 * increasing token, so completions and timeouts of superseded requests do nothing.
 */
package com.jalnevia.app;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import app.audio.DeferredTask;
import app.audio.TaskRunnable;
import app.callback.CallbackDispatcher;
import app.callbacks.MultiCallback;
import app.core.ActionRunnable;
import app.loader.StoreLoadCallback;

import java.util.concurrent.ExecutorService;

public final class TimerController {
    public interface Callback {
        void run();
    }

    /**
     * Upper bound of 180 s on how long a speech request can stay pending before the timeout
     * runnable posted for it runs.
     */
    private static final int PENDING_PLAYBACK_LIMIT_MS = 180000;
    private static final int TICK_MS = 200;

    /**
     * Static and volatile, so text written here is visible to other threads and shared by all
     * instances.
     */
    public static volatile String errorMessage = "";
    public static volatile String speechStatus = "尚未请求播报计时状态。";
    public static final ExecutorService EXECUTOR = AccountStore.callbackExecutor;
    public ClockTimerData.RunningTimer currentTimer;
    public boolean paused;
    public boolean endAlertActive;
    public boolean speaking;
    /**
     * Incremented by every requestPlayback and every cancelSpeech. finishSpeech acts only for the
     * latest value.
     */
    public int speechToken;
    public ActionRunnable speechTimeout;
    public Runnable speechCallback;
    /**
     * elapsedRealtime of the last runningLock acquire. update uses it to renew the 10-minute lock
     * every 5 minutes.
     */
    public long runningLockRefreshedAt;
    public AccountStore store;
    /**
     * The session generation the store belongs to; isCurrent compares it with
     * SessionManager.generation.
     */
    public long storeGeneration;
    public long sessionGeneration;
    /**
     * Incremented by each reload and passed to StoreLoadCallback together with the session
     * generation.
     */
    public int loadToken;
    public boolean loaded;
    /**
     * Set before each background save or restore task is queued. While it is true, update and
     * checkRestore only reschedule the tick.
     */
    public boolean saving;
    public volatile boolean destroyed;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public String currentTimerId = "";
    public String pendingStartId = "";
    public String announcedStartId = "";
    public String ownerId = "";
    public final TaskRunnable tickRunnable = new TaskRunnable(12, this);
    public final Context context;
    public final SpeechEngine speaker;
    public final TimerSoundPlayer statusPlayer;
    public final TimerSoundPlayer startPlayer;
    public final PowerManager.WakeLock alertLock;
    public final PowerManager.WakeLock runningLock;

    public TimerController(Context context) {
        this.context = context;
        speaker = new SpeechEngine(context, new androidx.core.view.w_2(9, this), false);
        statusPlayer = new TimerSoundPlayer(context, new StringConsumer(0));
        startPlayer = new TimerSoundPlayer(context, new StringConsumer(0));
        PowerManager pm = (PowerManager) context.getSystemService("power");
        // Level 1 is PARTIAL_WAKE_LOCK, which keeps the CPU running while the screen may be off.
        PowerManager.WakeLock wl = pm.newWakeLock(1, "jalnevia:timer");
        alertLock = wl;
        // Not reference-counted, so a single release drops the lock however many acquires came
        // before it.
        wl.setReferenceCounted(false);
        PowerManager.WakeLock wl2 = pm.newWakeLock(1, "jalnevia:timer-running");
        runningLock = wl2;
        wl2.setReferenceCounted(false);
    }

    /**
     * Completes the speech request identified by requestId and drops calls for any older token.
     * The alert lock is kept while an end alert is active, so it outlives the speech in that case.
     */
    public final void finishSpeech(int requestId, Runnable callback) {
        if (requestId != speechToken) {
            return;
        }
        speaking = false;
        ActionRunnable timeout = speechTimeout;
        if (timeout != null) {
            handler.removeCallbacks(timeout);
        }
        speechTimeout = null;
        speechCallback = null;
        // The callback runs after the state is cleared, so it can start a new speech request
        // without that request being wiped afterwards.
        if (callback != null) {
            callback.run();
        }
        if (!endAlertActive && alertLock.isHeld()) {
            alertLock.release();
        }
    }

    /**
     * Stops speech, vibrates and holds the alert lock for up to 180 s. If statusPlayer still has a
     * MediaPlayer, the end alert waits as its pending action; otherwise it runs at once.
     */
    public final void announceEnd(String text) {
        speaker.stopSpeech();
        TimerAlertUtil.vibrateAlert(context);
        endAlertActive = true;
        alertLock.acquire(180000L);
        AccountStore store = this.store;
        long generation = storeGeneration;
        DelayedAction focus = new DelayedAction(this, store, generation);
        FocusRestoreTask alert = new FocusRestoreTask(this, store, generation, text, focus);
        TimerSoundPlayer player = statusPlayer;
        if (player.player != null) {
            player.pendingAction = alert;
        } else {
            alert.run();
        }
    }

    /**
     * The one-element arrays give the success and error callbacks a shared, writable slot for the
     * record and the alert text.
     */
    public final void saveProgress(AccountStore store, ClockTimerData.RunningTimer running) {
        String[] alertText = new String[]{""};
        ClockTimerData.RunningTimer[] recordRef = new ClockTimerData.RunningTimer[]{running};
        CompositeCallback callback = new CompositeCallback(store, running, recordRef, alertText);
        CallbackHandler onError = new CallbackHandler(this, store, alertText, running, recordRef);

        long generation = storeGeneration;
        // Set before the task is queued, so a tick that arrives before the task runs does not
        // queue a second save.
        saving = true;
        TaskRunnable2 task = new TaskRunnable2(this, store, generation, callback, "计时保存失败，请检查存储后重试。", onError);
        EXECUTOR.execute(task);
    }

    public final void checkRestore() {
        if (saving) {
            scheduleTick();
            return;
        }
        try {
            AccountStore store = this.store;
            ClockTimerData.RunningTimer saved = store.getRecord();
            // elapsedRealtime restarts at boot, so a record from another boot, or one whose anchor
            // lies ahead of the clock (for example an anchor of 5,000,000 ms against a clock of
            // 60,000 ms after a reboot), cannot be timed from its anchor. Such a record goes to a
            // background task instead of being ticked.
            if (saved != null && (saved.bootCount != AccountStore.bootCount(context) || SystemClock.elapsedRealtime() < saved.anchorMillis)) {
                MultiCallback successCallback = new MultiCallback(this, store, 9);
                CallbackDispatcher errorCallback = new CallbackDispatcher(12, this);
                long generation = storeGeneration;
                saving = true;
                TaskRunnable2 task = new TaskRunnable2(this, store, generation, successCallback, "计时恢复失败，请检查存储后重试。", errorCallback);
                EXECUTOR.execute(task);
                return;
            }
            update();
        } catch (Exception exception) {
            errorMessage = "计时恢复失败，请检查存储后重试。";
        }
    }

    /**
     * Returns early when the store is still current, running checkRestore in that case, or when
     * owner, session and loaded state are unchanged. Otherwise it silences speech and sounds,
     * releases the running lock, forgets the current timer and requests a fresh store.
     */
    public final void reload() {
        if (destroyed) {
            return;
        }
        // Removes any pending tick first, so the old store is not ticked while this method decides
        // what to do.
        handler.removeCallbacks(tickRunnable);
        if (isCurrent(store, storeGeneration)) {
            checkRestore();
            return;
        }
        String owner = AccountStore.currentUserId(context);
        long generation = SessionManager.generation;
        if (loaded && owner.equals(ownerId) && generation == sessionGeneration) {
            return;
        }
        cancelSpeech();
        statusPlayer.cancel();
        startPlayer.cancel();
        if (runningLock.isHeld()) {
            runningLock.release();
        }
        currentTimerId = "";
        currentTimer = null;
        loaded = true;
        ownerId = owner;
        sessionGeneration = generation;
        // Pre-increment, so the first load uses token 1.
        int taskId = ++loadToken;
        AccountStore.withInstance(context, new StoreLoadCallback(this, taskId, generation), true);
    }

    /**
     * A negative sound index means no sound. Bit 1 of the alert mode enables sound and bit 2
     * enables speech. For example, mode 3 with sound 0 plays the sound and queues the speech
     * behind it, while mode 2 with sound -1 goes straight to requestPlayback.
     */
    public final void playAlert(int sound, ClockTimerData.RunningTimer record, String trigger, TimerSoundPlayer player) {
        Context context = this.context;
        TimerAlertUtil.vibrateAlert(context);
        int mode = TimerAlertUtil.getAlertMode(context);

        String description = TimerAlertUtil.describeTimer(record, trigger, SystemClock.elapsedRealtime());
        AccountStore store = this.store;
        long generation = storeGeneration;

        if (sound >= 0 && (mode & 1) != 0) {
            player.cancel();
            int token = player.generation;
            player.pendingAction = new BackgroundTask5(player, token, "", 0);
            Context playerContext = player.context;
            // Labeled block: break prepare skips finishGeneration once preparation has started.
            // Quiet mode being enabled, or a failure while setting up, ends this player generation
            // immediately.
            prepare: {
                if (!QuietModeHelper.isQuietModeEnabled(playerContext)) {
                    QuietModeHelper.addPendingRunnable(player.timeoutTask);
                    try {
                        // The sound index selects a path from the current user's stored sound
                        // list, which is read through a clone of the array. An index past the end
                        // throws and is caught below.
                        String path = ((String[]) AccountStore.getOrCreate(playerContext,
                                AccountStore.currentUserId(playerContext)).stored.sounds.clone())[sound];
                        player.player = new MediaPlayer();
                        player.player.setAudioAttributes(
                                new AudioAttributes.Builder().setUsage(1).setContentType(4).build());
                        // An empty path selects the built-in raw resource for that index. Only
                        // indices 0 to 2 have one; any other index throws and is caught below.
                        if (path.isEmpty()) {
                            int resId = (new int[]{2131230734, 2131230733, 2131230732})[sound];
                            // try-with-resources closes the AssetFileDescriptor once setDataSource
                            // has read its offset and length.
                            try (AssetFileDescriptor descriptor = playerContext.getResources().openRawResourceFd(resId)) {
                                player.player.setDataSource(descriptor.getFileDescriptor(),
                                        descriptor.getStartOffset(), descriptor.getLength());
                            }
                        } else {
                            player.player.setDataSource(TimerSoundPlayer.audioFile(playerContext, path).getPath());
                        }
                        player.player.setOnPreparedListener(new AudioPreparedListener(player, token));
                        player.player.setOnCompletionListener(new PlayerCompletionListener(player, token));
                        player.player.setOnErrorListener(new SoundErrorListener(player, token));
                        player.player.prepareAsync();
                        // If the sound never finishes, DeferredTask kind 2 fires after 125 s.
                        player.handler.postDelayed(new DeferredTask(token, 2, player), 125000L);
                        break prepare;
                    } catch (Exception exception) {
                        // Reports the failure through the player's listener, and execution falls
                        // through to finishGeneration.
                        player.listener.accept("音效播放失败，请在计时设置重新选择。");
                    }
                }
                player.finishGeneration(token);
            }

            if ((mode & 2) != 0) {
                DeferredTaskRunnable speakAction = new DeferredTaskRunnable(this, store, generation, record, description);
                // Speech runs at once only when no MediaPlayer is active; otherwise it becomes the
                // player's pending action.
                if (player.player != null) {
                    player.pendingAction = speakAction;
                } else {
                    speakAction.run();
                }
            }
        } else if ((mode & 2) != 0) {
            requestPlayback(description, null);
        }
    }

    /**
     * True only when the controller is not destroyed, store is non-null, the store's owner is the
     * signed-in user and generation equals SessionManager.generation.
     */
    public final boolean isCurrent(AccountStore store, long generation) {
        if (destroyed) {
            return false;
        }
        if (store == null) {
            return false;
        }
        String currentOwner = AccountStore.currentUserId(context);
        return store.ownerId.equals(currentOwner) && generation == SessionManager.generation;
    }

    /**
     * Starts speech under a new token, holds the alert lock for up to 180 s and posts a timeout
     * after PENDING_PLAYBACK_LIMIT_MS. If speak throws, the request is finished immediately, so
     * onFinish still runs.
     */
    public final void requestPlayback(String text, Runnable onFinish) {
        if (destroyed) {
            return;
        }
        int generation = speechToken + 1;
        speechToken = generation;
        speechCallback = onFinish;
        speaking = true;
        alertLock.acquire(180000L);
        speechStatus = "已请求播报：" + text;
        ActionRunnable timeout = speechTimeout;
        // Keeps a single pending timeout by removing the previous request's timeout before posting
        // this one.
        if (timeout != null) {
            handler.removeCallbacks(timeout);
        }
        timeout = new ActionRunnable(this, generation, onFinish, 5);
        speechTimeout = timeout;
        handler.postDelayed(timeout, PENDING_PLAYBACK_LIMIT_MS);

        try {
            speaker.speak(text, new app.callback.TaskRunnable(this, generation, onFinish, 2), null);
        } catch (Exception exception) {
            speechStatus = "播报失败，请重试。";
            finishSpeech(generation, onFinish);
        }
    }

    /**
     * Replaces any pending tick with one due TICK_MS from now, unless the controller is destroyed.
     */
    public final void scheduleTick() {
        handler.removeCallbacks(tickRunnable);
        if (!destroyed) {
            handler.postDelayed(tickRunnable, TICK_MS);
        }
    }

    public final void cancelSpeech() {
        // Bumping the token first makes any later completion or timeout of the current request a
        // no-op; its callback is dropped without running.
        speechToken += 1;
        speaker.stopSpeech();
        speaking = false;
        endAlertActive = false;
        speechCallback = null;
        ActionRunnable timeout = speechTimeout;
        if (timeout != null) {
            handler.removeCallbacks(timeout);
        }
        speechTimeout = null;
        if (alertLock.isHeld()) {
            alertLock.release();
        }
    }

    public final void update() {
        if (destroyed) {
            return;
        }
        if (!isCurrent(store, storeGeneration)) {
            reload();
            return;
        }
        if (saving) {
            scheduleTick();
            return;
        }
        // Once a running timer is found, the next tick is scheduled even if this update fails.
        boolean active = false;
        try {
            AccountStore store = this.store;
            ClockTimerData.RunningTimer timer = store.getRecord();
            // The start sound plays only on the tick that first sees the timer whose start was
            // requested. pendingStartId is cleared on every tick, so a start request lasts one
            // update.
            boolean startRequested = timer != null && timer.id.equals(pendingStartId);
            pendingStartId = "";
            // No running timer. If one was tracked, its final status decides what happens:
            // completed gives the end alert, stopped gives a stop alert saying the record was
            // kept, and any other status only silences both players.
            if (timer == null) {
                if (!currentTimerId.isEmpty()) {
                    String previousId = currentTimerId;
                    ClockTimerData.RunningTimer previousRecord = currentTimer;
                    currentTimerId = "";
                    currentTimer = null;
                    speaker.stopSpeech();
                    String status = store.getStatusForId(previousId);
                    if ("完成".equals(status)) {
                        // statusPlayer is left running here, so announceEnd can queue the end
                        // alert behind a status sound that is still playing.
                        startPlayer.cancel();
                        announceEnd(TimerAlertUtil.describeTimer(previousRecord, "结束", SystemClock.elapsedRealtime()));
                    } else {
                        statusPlayer.cancel();
                        startPlayer.cancel();
                        if ("停止".equals(status)) {
                            announceEnd(TimerAlertUtil.describeTimer(previousRecord, "停止，记录已保留", SystemClock.elapsedRealtime()));
                        }
                    }
                }
                currentTimerId = "";
                currentTimer = null;
                ClockTimerAlarm.scheduleAlarm(context, null);
                ActivityReporter.setTaskState(context, false, false);
                return;
            }

            active = true;
            currentTimer = timer;
            long nowElapsed = SystemClock.elapsedRealtime();
            long now = System.currentTimeMillis();
            // switched means a different id from the last tick. changed also covers a pause flip,
            // and either one cancels speech in progress.
            boolean switched = !timer.id.equals(currentTimerId);
            boolean changed = switched || timer.paused != paused;
            if (changed) {
                cancelSpeech();
            }
            if (switched) {
                currentTimerId = timer.id;
                // Syncing paused on a switch stops the checks below from announcing the new
                // timer's initial pause state as a change.
                paused = timer.paused;
                statusPlayer.cancel();
                startPlayer.cancel();
            }
            // Start is announced once per timer id, and only while the timer is running and still
            // short of its target.
            if (startRequested && !timer.paused
                    && timer.elapsedMillis(nowElapsed) < timer.project.targetSeconds * 1000L
                    && !timer.id.equals(announcedStartId)) {
                announcedStartId = timer.id;
                playAlert(0, timer, "开始", startPlayer);
            }
            // Compares the record with the previous tick's paused value: running to paused
            // announces pause, and paused to running announces resume, both without sound (index
            // -1).
            if (timer.paused) {
                if (!paused) {
                    statusPlayer.cancel();
                    startPlayer.cancel();
                    playAlert(-1, timer, "暂停", statusPlayer);
                }
            } else if (paused) {
                statusPlayer.cancel();
                startPlayer.cancel();
                playAlert(-1, timer, "继续", statusPlayer);
            }
            paused = timer.paused;
            if (changed) {
                ActivityReporter.setTaskState(context, true, paused);
            }
            if (!timer.paused) {
                long elapsed = timer.elapsedMillis(nowElapsed);
                ClockTimerData.TimerProject project = timer.project;
                long targetSeconds = project.targetSeconds;
                long remaining = 1000L * targetSeconds - elapsed;
                // Saves when the target is reached, when an unfinished timer of at least 5 s
                // enters its last 5 s, when a new reminder interval is crossed, or 30 s after the
                // last checkpoint. Example: with an interval of 5 min and elapsed 301,000 ms,
                // 301000 / 300000 = 1, so a save runs if reminderAt is 0.
                if (remaining <= 0L || !timer.finished && targetSeconds >= 5L && remaining <= 5000L
                        || elapsed / (project.interval * 60000L) > timer.reminderAt
                        || elapsed - timer.checkpointAt >= 30000L) {
                    saveProgress(store, timer);
                }
            }
            if (!timer.paused) {
                // Renews the 10-minute running lock once 5 minutes have passed, well before it
                // would time out.
                if (!runningLock.isHeld() || nowElapsed - runningLockRefreshedAt >= 300000L) {
                    runningLock.acquire(600000L);
                    runningLockRefreshedAt = nowElapsed;
                }
            } else if (runningLock.isHeld()) {
                runningLock.release();
            }
            ClockTimerAlarm.scheduleAlarm(context, store.getRecord());
        } catch (Exception exception) {
            errorMessage = "计时保存失败，请检查存储后重试。";
            statusPlayer.cancel();
            startPlayer.cancel();
        } finally {
            if (!active && runningLock.isHeld()) {
                runningLock.release();
            }
            // The alert lock stays held while an end alert or speech is in progress.
            if (!active && !endAlertActive && !speaking && alertLock.isHeld()) {
                alertLock.release();
            }
            if (active) {
                handler.postDelayed(tickRunnable, TICK_MS);
            }
        }
    }
}
