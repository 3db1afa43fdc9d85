/*
 * Collects the current page, a recent game, an active playback item and a timer task into one JSON
 * status and uploads it on a single background thread. markActivity, setTaskState and attach
 * update the static state and call scheduleReport, which folds a burst of changes into one
 * main-thread post 200 ms later. runReport then decides whether to send now, wait for the
 * cooldown, or only re-arm the 30 s keep-alive. All mutable state is static and guarded by the
 * class lock. The fetching and pendingRerun flags keep at most one upload in flight, and backoff
 * stretches the retry delay after failures.
 */
package com.jalnevia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 汇总页面、游戏、播放和计时任务状态，交给后台任务上报。
 */
public final class ActivityReporter {
    /**
     * Every delayed rerun is posted here, so the shared deferred runnable always runs on the main
     * thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so uploads run one at a time in the order they are submitted.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final CooldownTracker cooldown = new CooldownTracker();
    /**
     * One shared runnable instance. postDeferred removes it before reposting, so at most one rerun
     * is pending at any time.
     */
    public static final DeferredTask deferred = new DeferredTask(2);
    public static Context appContext;
    public static Context pageContext;
    public static boolean viewing;
    public static boolean initialized;
    public static boolean scheduled;
    public static boolean fetching;
    public static boolean pendingRerun;
    public static boolean taskRunning;
    public static boolean taskPaused;
    /**
     * Elapsed-realtime deadline: the game item is reported while now < gameUntil, and 0 means
     * there is no game.
     */
    public static long gameUntil;
    public static String pageLabel = "首页";
    public static String activeKind = "";
    public static String activeTitle = "";
    public static String activeSource = "";
    public static String activeState = "";
    public static String playState = "playing";

    public static void markActivity(Context context, boolean hasGame, boolean playing) {
        synchronized (ActivityReporter.class) {
            attach(context);
            // A game mark stays visible for 35 s. For example, a mark at elapsed time 100000 ms
            // shows the game until 135000 ms. Passing false clears it at once.
            gameUntil = hasGame ? SystemClock.elapsedRealtime() + 35000L : 0L;
            playState = playing ? "playing" : "paused";
            scheduleReport();
        }
    }

    /**
     * 合并短时间内的状态变化，延迟 200ms 后统一上报。
     */
    public static synchronized void scheduleReport() {
        // While scheduled is true, further calls add no post, so many changes in quick succession
        // produce a single task.
        if (scheduled) return;
        scheduled = true;
        mainHandler.postDelayed(new MainThreadTask(2), 200L);
    }

    public static void runReport() {
        final Context context;
        final long sessionId;
        final String signature;
        final JSONObject body;
        synchronized (ActivityReporter.class) {
            // Cancel any pending rerun first, so the keep-alive below replaces it instead of
            // adding a second one.
            mainHandler.removeCallbacks(deferred);
            // 仍有需要展示的状态时定期续报
            if (taskRunning || pageContext != null || !activeKind.isEmpty()
                    || SystemClock.elapsedRealtime() < gameUntil) {
                postDeferred(30000L);
            }
            // An upload is already running; only record that another pass is wanted afterwards.
            if (fetching) {
                pendingRerun = true;
                return;
            }
            context = appContext;
            if (context == null) return;
            SharedPreferences prefs = context.getSharedPreferences("jalnevia_settings", Context.MODE_PRIVATE);
            // Without a stored user token nothing is sent and no cooldown is consumed.
            if (prefs.getString("user_token", "").isEmpty()) return;
            sessionId = SessionManager.generation;
            try {
                // The signature is the items array alone, built with sequence 0, so two identical
                // statuses compare equal even though their sequences differ.
                signature = buildActivityPayload(0L).getJSONArray("items").toString();
            } catch (Exception error) {
                return;
            }
            // A negative result means wait out the rest of 30 s since lastTime. For example, a
            // send 10 s ago gives 20000 ms, with a minimum of 1 ms. A positive result is waited as
            // given, and 0 means send now.
            long wait = cooldown.acquireDelay(sessionId, SystemClock.elapsedRealtime(), signature);
            if (wait < 0L) {
                wait = 30000L - (SystemClock.elapsedRealtime() - cooldown.lastTime);
                postDeferred(Math.max(1L, wait));
                return;
            }
            if (wait > 0L) {
                postDeferred(wait);
                return;
            }
            long persisted = prefs.getLong("current_activity_sequence", 0L);
            // The sequence must exceed the persisted one and is at least the wall-clock time in
            // microseconds. With persisted 5 and a clock of 1000 ms, max(6, 1000000) gives
            // 1000000.
            long sequence = Math.max(persisted + 1L, System.currentTimeMillis() * 1000L);
            try {
                body = buildActivityPayload(sequence);
            } catch (Exception error) {
                return;
            }
            // Set inside the lock so a concurrent runReport sees the upload as started. The window
            // then begins now and count is set 1 s ahead.
            fetching = true;
            cooldown.windowStart = SystemClock.elapsedRealtime();
            cooldown.count = cooldown.windowStart + 1000L;
        }
        // Network work runs outside the lock on the single executor thread, carrying the session
        // id and signature for later checks.
        executor.execute(new BackgroundTask(sessionId, context, body, signature));
    }

    /**
     * 上报失败后按指数退避重新安排，最长间隔 30 秒。
     */
    public static void backoff(long sessionId, String signature) {
        // When nothing is left to show, a failure schedules no retry.
        if (!taskRunning && pageContext == null && activeKind.isEmpty() && SystemClock.elapsedRealtime() >= gameUntil) return;
        long now = SystemClock.elapsedRealtime();
        // Attempts are capped at 4, giving delays of 5000, 10000, 20000 and then min(40000, 30000)
        // = 30000 ms, stored as now plus that delay.
        cooldown.attempts = Math.min(4, cooldown.attempts + 1);
        cooldown.count = Math.min(30000L, 5000L << (cooldown.attempts - 1)) + now;
        postDeferred(cooldown.acquireDelay(sessionId, now, signature));
    }

    /**
     * Removing before posting keeps a single pending instance, so the latest requested delay wins.
     */
    public static void postDeferred(long delay) {
        mainHandler.removeCallbacks(deferred);
        mainHandler.postDelayed(deferred, delay);
    }

    /**
     * A live game takes precedence over the page, so they share one item. The result holds zero to
     * three items plus the sequence.
     */
    public static synchronized JSONObject buildActivityPayload(long sequence) throws JSONException {
        JSONArray items = new JSONArray();
        boolean recentGame = SystemClock.elapsedRealtime() < gameUntil;
        if (recentGame || pageContext != null) {
            items.put(new JSONObject().put("kind", recentGame ? "game" : "page")
                    .put("label", recentGame ? "斗地主" : pageLabel)
                    .put("state", recentGame ? playState : (viewing ? "viewing" : "background")));
        }
        if (!activeKind.isEmpty()) {
            items.put(new JSONObject().put("kind", activeKind).put("state", activeState)
                    .put("title", activeTitle).put("source", activeSource));
        }
        if (taskRunning) {
            items.put(new JSONObject().put("kind", "task").put("label", "好追时钟 · 计时")
                    .put("state", taskPaused ? "paused" : "working"));
        }
        return new JSONObject().put("sequence", sequence).put("items", items);
    }

    public static synchronized void attach(Context context) {
        // Keeps the application context rather than the passed one. Only the first attach arms the
        // initial report, 1 s later.
        appContext = context.getApplicationContext();
        if (initialized) return;
        initialized = true;
        postDeferred(1000L);
    }

    public static synchronized void setTaskState(Context context, boolean running, boolean paused) {
        // An unchanged running/paused pair returns early without attaching or scheduling a report.
        if (taskRunning == running && taskPaused == paused) return;
        attach(context);
        taskRunning = running;
        taskPaused = paused;
        scheduleReport();
    }
}
