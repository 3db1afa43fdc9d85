/*
 * Hosts the Unity card table in a portrait activity, wrapping the Unity view in a root FrameLayout
 * that is the only view exposed to accessibility, while the activity's dispatch overrides
 * intercept key, hover and touch events. Keys and gestures become short command strings.
 * dispatchCommand filters them through authorization and the voice menu, and sendCommand hands the
 * rest to the Unity object while unityReady is set and exiting is not. Authorization is held in
 * authorized and authorizedUntil. It is checked once at creation and then every 500 ms by
 * hostPollTask through the host's content provider, which also receives foreground and exit
 * reports. resumeTable is the single place that restarts speech, Unity and the gesture settings,
 * and it acts only when foreground, readiness, authorization and the absence of an overlay all
 * hold at once.
 */
package com.jalnevia.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.TextView;


import app.callback.CallbackDispatcher;
import app.core.MediaUtils;
import app.audio.TaskRunnable;
import app.audio.DelayedTask;
import app.audio.DelayedGestureTask;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.concurrent.Executor;

import org.json.JSONObject;

// Unity 斗地主全屏 Activity。
// 负责生命周期、鉴权、手势与菜单的调度。
public final class DoudizhuUnityActivity extends UnityPlayerActivity {
    // 鉴权心跳：每 500ms 查一次宿主是否还允许运行。
    private static final long AUTH_POLL_MS = 500L;
    public static final int JNI_NEVER = 0;

    /**
     * Main-looper handler: hostPollTask runs and reposts itself here, so the poll and the fields
     * it writes stay on the UI thread; onDestroy clears everything posted to it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public FrameLayout rootLayout;
    /**
     * Checked by sendCommand and resumeTable; while it is false, commands are dropped rather than
     * queued, except the one held in pendingCommand.
     */
    public volatile boolean unityReady;
    /**
     * Set by unloadTable or onDestroy; once true, sendCommand, resumeTable and the poll loop all
     * stop doing work.
     */
    public volatile boolean exiting;
    /**
     * Set in onResume and cleared in onPause; reportForeground and resumeTable both read it.
     */
    public volatile boolean inForeground;
    // 宿主下发 allowed=true 且未过期才放行。
    public boolean authorized;
    /**
     * Latches the first time the poll sees elapsedRealtime reach nextCheckTime, so the DelayedTask
     * it submits goes out at most once per activity.
     */
    public boolean authDeadlinePassed;
    /**
     * Deadline on the elapsedRealtime clock, so wall-clock changes do not move it;
     * applyAuthResponse never sets it more than 30 s ahead.
     */
    public long authorizedUntil;
    public long nextCheckTime;
    public GestureController gestures;
    public SpeechEngine speech;
    /**
     * Volatile and read once into a local by speakTable and stopTableSpeech; its active flag gates
     * whether table text is forwarded to its messageSink.
     */
    public volatile StateNotifier speaker;
    public VoiceMenuController tableMenu;
    // 牌桌恢复时回灌给手势控制器的设置，以及待发给 Unity 的命令。
    public boolean pendingEdgeSwipe;
    public boolean pendingCardBrowse;
    public boolean pendingHelpMode;
    /**
     * Sent once by resumeTable after the resume command and then cleared; unloadTable drops it so
     * nothing is sent during exit.
     */
    public String pendingCommand;
    // 盖在牌桌上的浮层。
    public OverlayView overlayView;
    public TextView overlayText;
    /**
     * Counts overlays removed through closeOverlay; nothing decreases it.
     */
    public int overlayRemovals;

    /**
     * 鉴权轮询：每 500ms 向宿主校验一次是否仍允许运行。
     *
     * <ul>
     *   <li>授权由有到无：通知 Unity 暂停</li>
     *   <li>授权由无到有：通知 Unity 剩余授权时长并恢复牌桌</li>
     *   <li>宿主拒绝：按登录失效处理并离开牌桌</li>
     * </ul>
     */
    public final Runnable hostPollTask = new Runnable() {
        @Override public void run() {
            // Returning without reposting is what ends the poll loop; the login-expired path below
            // ends it the same way.
            if (exiting || isFinishing() || isDestroyed()) {
                return;
            }
            boolean wasAuthorized = authorized;
            // A null result (provider missing or throwing) leaves the previous deadline in force,
            // so the grant runs out instead of forcing an exit.
            Bundle result = callAuthProvider("check");
            if (!applyAuthResponse(result)) {
                handleLoginExpired(result);
                return;
            }
            // Only transitions act: staying authorized or staying unauthorized sends nothing, so
            // pause and resume are not repeated every 500 ms.
            if (wasAuthorized && !authorized) {
                sendCommand("pause");
            }
            if (!wasAuthorized && authorized) {
                reportAuthorization();
                resumeTable();
            }
            if (!authDeadlinePassed && SystemClock.elapsedRealtime() >= nextCheckTime) {
                authDeadlinePassed = true;
                // Submitted to the provider's scheduleExecutor instead of being run inline in the
                // poll.
                DoudizhuAccessProvider.scheduleExecutor.execute(
                        new DelayedTask(17, DoudizhuUnityActivity.this));
            }
            // Reposting comes last, so a poll that returns early above is never rescheduled.
            mainHandler.postDelayed(this, AUTH_POLL_MS);
        }
    };

    // ---------- Exit ----------

    /**
     * 退出牌桌：停掉语音、通知 Unity 退出、把退出告知宿主，然后卸载 Unity。
     */
    public static void unloadTable(DoudizhuUnityActivity activity) {
        // The guard makes repeated calls harmless, because the teardown runs only once.
        if (!activity.exiting) {
            if (activity.speaker != null) {
                activity.speaker.setActive(false);
            }
            // The exit command must go out before exiting is set, because sendCommand drops
            // everything once exiting is true.
            activity.sendCommand("exit");
            activity.exiting = true;
            activity.pendingCommand = null;
            String token = activity.getIntent().getStringExtra("doudizhuAccess");
            // The exit report carries the access token from the launching intent and is handed to
            // requestExecutor.
            DoudizhuAccessProvider.requestExecutor.execute(new ExitReportTask(0, activity, token));
            VoiceMenuController menu = activity.tableMenu;
            if (menu != null) {
                menu.active = false;
            }
            // Clears gesture state and stops speech before unloading the player;
            // onUnityPlayerUnloaded later reports the unload through the UI thread.
            activity.gestures.reset(true);
            activity.speech.stopSpeech();
            activity.mUnityPlayer.unload();
        }
    }

    // ---------- Auth ----------

    /**
     * 把宿主鉴权响应塞进本地 authorized/authorizedUntil。
     * <p>返回 false 表示宿主不允许继续——调用者应当走退出流程。
     *
     * <p>注意这里不碰 Unity UI，也不走语音播送：唯一的副作用是更新两个字段。
     */
    public final boolean applyAuthResponse(Bundle result) {
        // With a null result the deadline is left untouched, and only authorized is recomputed
        // below.
        if (result != null) {
            if (!result.getBoolean("allowed", false)) {
                return false;
            }
            long now = SystemClock.elapsedRealtime();
            // Clamped to 0..30000 ms: 45000 becomes 30000 and -5 becomes 0. A missing key gives 0,
            // which leaves authorized false while the method still returns true.
            long remainingMs = Math.max(0L, Math.min(30_000L, result.getLong("remainingMs", 0L)));
            authorizedUntil = now + remainingMs;
        }
        // Recomputed on every call, so a grant expires on the next poll even when the host cannot
        // be reached.
        authorized = SystemClock.elapsedRealtime() < authorizedUntil;
        return true;
    }

    /**
     * 把剩余授权时长（最多 30 秒）通知 Unity。
     */
    public final void reportAuthorization() {
        // Example: with authorizedUntil 12 s ahead this sends host-authorized:12000, and an
        // expired or zero remainder sends nothing.
        long remainingMs = authorizedUntil - SystemClock.elapsedRealtime();
        if (remainingMs > 0L) {
            sendCommand("host-authorized:" + Math.min(30_000L, remainingMs));
        }
    }

    // ---------- Overlay ----------

    /**
     * 关闭浮层，停掉语音并恢复牌桌。
     */
    public final void closeOverlay() {
        // Nothing happens when no overlay is shown, so repeated back presses cannot double-count
        // or resume twice.
        OverlayView overlay = overlayView;
        if (overlay == null) return;
        overlayRemovals++;
        rootLayout.removeView(overlay);
        overlayView = null;
        overlayText = null;
        // Resuming comes last, so resumeTable's overlay check now passes with overlayView null.
        speech.stopSpeech();
        resumeTable();
    }

    // ---------- Foreground report ----------

    /**
     * 把前台状态报告给宿主：在前台、没有浮层且菜单未打开时才算前台。
     */
    public final void reportForeground() {
        // Any failure of the provider call is swallowed; a report may be lost, but the activity
        // keeps running.
        try {
            Bundle extra = new Bundle();
            // Example: in the foreground with the voice menu open, the host is told false.
            extra.putBoolean(
                    "foreground",
                    inForeground
                            && overlayView == null
                            && (tableMenu == null || !tableMenu.active));
            getContentResolver().call(
                    Uri.parse("content://" + getPackageName() + ".doudizhu.auth"),
                    "activity",
                    getIntent().getStringExtra("doudizhuAccess"),
                    extra);
        } catch (Exception ignored) {
            // 宿主不可用时不影响 Activity。
        }
    }

    // ---------- Effective resume ----------

    /**
     * 在前台、Unity 就绪、已授权且没有浮层时恢复牌桌。
     * <ol>
     *   <li>菜单打开时只让菜单重新播报当前项</li>
     *   <li>打开语音闸门</li>
     *   <li>恢复 Unity 运行</li>
     *   <li>重置手势控制器，然后回灌缓存的设置</li>
     *   <li>发出缓存的命令</li>
     *   <li>把焦点还给根视图并告知宿主</li>
     * </ol>
     */
    public final void resumeTable() {
        // All conditions must hold together. onResume, closeOverlay, the poll and refreshAuth each
        // call this after one of them may have changed, and whichever call finds them all true
        // performs the resume.
        if (!inForeground || exiting || !unityReady || !authorized || overlayView != null) {
            return;
        }
        // With the menu open, the table stays paused and the speech gate stays closed; the menu
        // only repeats its current item.
        if (tableMenu != null && tableMenu.active) {
            tableMenu.announceCurrent();
            return;
        }
        speaker.setActive(true);
        sendCommand("resume");
        gestures.reset(true);
        // Touch blocking is always cleared here, and each cached setting is then applied after its
        // own reset of the gesture state.
        boolean savedTouchBlock = false;
        gestures.touchBlocked = savedTouchBlock;
        // pendingEdgeSwipe is copied into gestures.active, which makes dispatchTouchEvent forward
        // single-finger touches to Unity regardless of position.
        boolean boolFlag = pendingEdgeSwipe;
        gestures.reset(true);
        gestures.active = boolFlag;
        // pendingCardBrowse goes into gestureBlocked: touch input is then forwarded only from a
        // mouse, and the three-finger swipes and the two-finger right swipe stay silent.
        boolean savedCardBrowse = pendingCardBrowse;
        gestures.reset(true);
        gestures.gestureBlocked = savedCardBrowse;
        // pendingHelpMode lands in gestures.enabled, and the extra reset happens only when the
        // value actually changes.
        boolean savedHelpMode = pendingHelpMode;
        if (gestures.enabled != savedHelpMode) {
            gestures.reset(true);
            gestures.enabled = savedHelpMode;
        }
        if (pendingCommand != null) {
            sendCommand(pendingCommand);
            pendingCommand = null;
        }
        // 把焦点还给根视图，让屏幕阅读器停在牌桌上。
        rootLayout.requestFocus();
        rootLayout.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
        reportForeground();
    }

    // ---------- Unity 回调 ----------

    public void speakTable(String msg) {
        // The volatile field is read once, so the null check and the use refer to the same
        // notifier. The active test and the forwarding both run under the notifier's monitor, so
        // other code synchronizing on it cannot interleave between them.
        StateNotifier spk = speaker;
        if (spk != null) {
            synchronized (spk) {
                if (spk.active) {
                    spk.messageSink.accept(msg);
                }
            }
        }
    }

    /**
     * Same pattern as speakTable, but it runs onInactive instead of forwarding text.
     */
    public void stopTableSpeech() {
        StateNotifier spk = speaker;
        if (spk != null) {
            synchronized (spk) {
                if (spk.active) {
                    spk.onInactive.run();
                }
            }
        }
    }

    public void requestTableCoins(String payload) {
        // The call id is the elapsedRealtime reading at the moment of the request.
        final long callId = SystemClock.elapsedRealtime();
        final String token = getIntent().getStringExtra("doudizhuAccess");
        boolean realtime = false;
        try {
            // optString yields an empty string when kind is absent, and malformed JSON is caught,
            // so both fall back to requestExecutor. Example: kind online.list goes to
            // onlineExecutor, and any other kind goes to requestExecutor.
            String k = new JSONObject(payload).optString("kind");
            realtime = k.equals("online.poll") || k.equals("online.list");
        } catch (Exception ignored) {
        }
        // 在线轮询/列表走单独的执行器，其他请求走普通执行器。
        Executor executor = realtime ? DoudizhuAccessProvider.onlineExecutor : DoudizhuAccessProvider.requestExecutor;
        executor.execute(
                new BackgroundTask(this, payload, token, callId));
    }

    public void setTableCardBrowsing(boolean enabled) {
        // runOnUiThread runs the task immediately when already on the UI thread and posts it to
        // the main looper otherwise.
        runOnUiThread(new StateUpdateTask(1, this, enabled));
    }

    public void setTableHelpMode(boolean enabled) {
        runOnUiThread(new ModeRunnable(this, enabled, 1));
    }

    public void setTableVisualMode(boolean enabled) {
        runOnUiThread(new ModeRunnable(this, enabled, 0));
    }

    @Override
    public void onUnityPlayerUnloaded() {
        // Posted to the UI thread in the same way as the setters above.
        runOnUiThread(new ActivityRunnable3(this, 0));
    }

    @Override
    public void onUnityPlayerQuitted() {
        runOnUiThread(new ActivityRunnable2(this, 0));
    }

    public void onTableReady() {
        runOnUiThread(new DoudizhuTask(this, 0));
    }

    public void leaveTable() {
        // Shares ActivityRunnable2 with onUnityPlayerQuitted and differs only in the index passed.
        runOnUiThread(new ActivityRunnable2(this, 1));
    }

    /**
     * 键盘、手势和菜单命令的统一入口。
     * <ol>
     *   <li>未授权时只放行 back/exit</li>
     *   <li>菜单控制器先处理；被它消耗的命令不再往下走</li>
     *   <li>退出类命令在 Unity 未就绪或未授权时直接离开牌桌，否则交给 Unity</li>
     * </ol>
     */
    public final void dispatchCommand(String cmd) {
        // Example: while unauthorized, confirm is dropped here, but back still reaches the menu
        // and, if the menu does not take it, leaves the table directly.
        if (!authorized && !cmd.equals("back") && !cmd.equals("exit")) {
            return;
        }
        // The menu gets first refusal, and anything it returns true for stops here, including back
        // and exit.
        if (tableMenu != null && tableMenu.handleKey(cmd)) {
            return;
        }
        if (cmd.equals("menu")) {
            showTableMenu();
            return;
        }
        // sendCommand would drop the command while Unity is not ready, so leaving from Java here
        // keeps back and exit working; otherwise Unity receives the command and decides.
        if (cmd.equals("exit") || cmd.equals("back")) {
            if (!unityReady || !authorized) {
                leaveTable();
                return;
            }
        }
        sendCommand(cmd);
    }

    /**
     * 发给 Unity 的 JalneviaDoudizhu 对象；Unity 未就绪或正在退出时丢弃。
     */
    public final void sendCommand(String method) {
        if (unityReady && !exiting) {
            // The string is passed as the message argument, and the Unity method invoked is
            // Command in every case.
            UnityPlayer.UnitySendMessage("JalneviaDoudizhu", "Command", method);
        }
    }

    /**
     * refusal is never null at the call sites here, because applyAuthResponse returns false only
     * for a non-null Bundle.
     */
    public final void handleLoginExpired(Bundle refusal) {
        // Clearing authorized first makes dispatchCommand drop everything except back and exit
        // while the leave is in progress.
        authorized = false;
        // Set the result before leaving so the caller sees that the login expired, and tells the
        // user the host's reason (MainActivity.onActivityResult).
        setResult(RESULT_CANCELED, new Intent().putExtra("doudizhuLoginExpired", true)
                .putExtra("message", refusal.getString("message", "")));
        leaveTable();
    }

    // ---------- Auth ----------

    public final Bundle callAuthProvider(String method) {
        try {
            Uri uri = Uri.parse("content://" + getPackageName() + ".doudizhu.auth");
            // The access token from the launching intent is passed as the call's arg. Any
            // exception, including a missing provider, becomes null, which applyAuthResponse
            // treats as no news.
            return getContentResolver().call(uri, method, getIntent().getStringExtra("doudizhuAccess"), null);
        } catch (Exception ignored) {
            return null;
        }
    }

    public String getAudioBundlePath() {
        try {
            // Any failure while loading the manifest yields an empty path instead of an exception.
            return AudioPathProvider.loadManifest(this).bundleFile.getAbsolutePath();
        } catch (Exception e) {
            return "";
        }
    }

    public void showTableMenu() {
        // Reached from dispatchCommand for menu and posted to the UI thread like the other table
        // requests.
        runOnUiThread(new DoudizhuTask(this, 1));
    }

    public final boolean refreshAuth(Bundle result) {
        // Unlike the bare field, this also checks the clock, so a grant that expired since the
        // last poll counts as not held and triggers resumeTable.
        boolean wasAuthorized = authorized && SystemClock.elapsedRealtime() < authorizedUntil;
        if (!applyAuthResponse(result)) {
            // A refusal is reported only through the return value; this method does not leave the
            // table itself.
            return false;
        }
        if (authorized) {
            // The remaining time is resent on every successful refresh, but the table resumes only
            // on a transition into authorized.
            reportAuthorization();
            if (!wasAuthorized) {
                resumeTable();
            }
        }
        return true;
    }

    // ---------- Lifecycle ----------

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setTitle("\u597d\u8ffd \u2014 \u6597\u5730\u4e3b");

        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        SpeechEngine engine = new SpeechEngine(this, new androidx.core.view.v_2(16, this), true);
        speech = engine;

        Bundle engineExtras = getIntent().getBundleExtra(
                "speech_settings");
        if (engineExtras != null) {
            engine.overrideSettings = new Bundle(engineExtras);
            engine.stopSpeech();
        }

        // Built after speech is assigned, because both callbacks capture that engine.
        speaker = new StateNotifier(
                new TaskResultConsumer2(1, speech)::accept,
                speech::stopSpeech);

        // The intent value wins, and otherwise the saved preference index is used. Only 0 to 3 are
        // accepted: 2 stays 2, while 4 or -1 become 0.
        int rateIndex = getIntent().getIntExtra("speech_rate_multiplier_index", MediaUtils.readRateMultiplierIndex(speech.prefs));
        speech.rateOverride = (rateIndex >= 0 && rateIndex < 4) ? rateIndex : 0;

        speech.warmUp();

        tableMenu = new VoiceMenuController(new ConsumerAction(1, this), new TaskResultConsumer2(2, this));
        gestures = new GestureController(this, new CallbackDispatcher(14, this));

        // A View can have only one parent, so the Unity view is detached from its current parent
        // before it is added to the new root.
        View unityView = mUnityPlayer.getFrameLayout();
        if (unityView.getParent() instanceof ViewGroup) {
            ((ViewGroup) unityView.getParent()).removeView(unityView);
        }
        rootLayout = new FrameLayout(this);
        rootLayout.addView(unityView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(rootLayout);

        // Unity 视图对无障碍隐藏，由根视图统一承接。
        gestures.view = rootLayout;
        // Hiding each child and its descendants leaves the root as the only node that screen
        // readers reach, which is why its click, long-click and accessibility callbacks all route
        // to gestures.
        for (int i = 0; i < rootLayout.getChildCount(); i++) {
            rootLayout.getChildAt(i).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
        rootLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        rootLayout.setContentDescription("\u6597\u5730\u4e3b");
        rootLayout.setFocusable(true);
        rootLayout.setFocusableInTouchMode(true);
        rootLayout.setOnClickListener(new ViewClickAction(2, gestures));
        rootLayout.setOnLongClickListener(new LongClickHandler(gestures));
        rootLayout.setAccessibilityDelegate(new NavigationAccessibilityDelegate(gestures));
        rootLayout.requestFocus();

        // Authorization is checked before the poll starts; a refusal returns here, so the poll is
        // never posted and the activity leaves with the login-expired result.
        Bundle access = callAuthProvider("check");
        if (!applyAuthResponse(access)) {
            handleLoginExpired(access);
            return;
        }
        // Reports only when Unity is already ready; otherwise sendCommand would drop the message
        // anyway.
        if (unityReady) {
            reportAuthorization();
        }
        // The first poll runs on a later main-loop turn and then reschedules itself every
        // AUTH_POLL_MS.
        mainHandler.post(hostPollTask);
    }

    @Override
    public void onBackPressed() {
        // An open overlay takes back for itself, and the table does not see it.
        if (overlayView != null) {
            closeOverlay();
        } else {
            dispatchCommand("back");
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Set before reporting so the host hears the new state; resumeTable may then restart play
        // if everything else allows it.
        inForeground = true;
        reportForeground();
        resumeTable();
    }

    @Override
    public final void onPause() {
        if (speaker != null) speaker.setActive(false);
        sendCommand("pause");
        // Cleared before reportForeground, so the host is told the activity is in the background.
        inForeground = false;
        reportForeground();
        if (gestures != null) gestures.reset(true);
        if (speech != null) speech.stopSpeech();
        super.onPause();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // With an overlay shown, back and escape are consumed on both down and up but close it
        // only on up, so the matching up never reaches the table; other keys go to normal
        // dispatch.
        if (overlayView != null) {
            if (e.getKeyCode() == KeyEvent.KEYCODE_BACK || e.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) {
                if (e.getAction() == KeyEvent.ACTION_UP) closeOverlay();
                return true;
            }
            return super.dispatchKeyEvent(e);
        }
        String command;
        int keyCode = e.getKeyCode();
        // Modifier chords are checked before the plain switch: Alt+D sends bottom while a bare D
        // maps to nothing, and Shift+F10 opens the menu.
        if (keyCode == KeyEvent.KEYCODE_D && e.isAltPressed()) {
            command = "bottom";
        } else if (keyCode == KeyEvent.KEYCODE_F10 && e.isShiftPressed()) {
            command = "menu";
        } else {
            boolean ctrl = e.isCtrlPressed();
            switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    // Ctrl turns confirm into pass here, just as it turns up into group further
                    // down.
                    command = ctrl ? "pass" : "confirm";
                    break;
                case KeyEvent.KEYCODE_DEL:
                case KeyEvent.KEYCODE_BACK:
                    command = "exit";
                    break;
                case KeyEvent.KEYCODE_MOVE_HOME:
                    command = "home";
                    break;
                case KeyEvent.KEYCODE_MOVE_END:
                    command = "end";
                    break;
                case KeyEvent.KEYCODE_E:
                    command = "effects";
                    break;
                case KeyEvent.KEYCODE_H:
                    command = "help";
                    break;
                case KeyEvent.KEYCODE_M:
                    command = "music";
                    break;
                case KeyEvent.KEYCODE_P:
                case KeyEvent.KEYCODE_F3:
                    command = "pass";
                    break;
                case KeyEvent.KEYCODE_S:
                    command = "status";
                    break;
                case KeyEvent.KEYCODE_V:
                    command = "visual";
                    break;
                case KeyEvent.KEYCODE_SPACE:
                    command = "turn";
                    break;
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_ESCAPE:
                    command = "menu";
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    command = ctrl ? "group" : "up";
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    command = "down";
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    command = "left";
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    command = "right";
                    break;
                default:
                    // Unmapped keys yield an empty command and fall through to normal dispatch.
                    command = "";
                    break;
            }
        }
        if (!command.isEmpty()) {
            // 左右键允许长按重复；其他命令只响应首次按下。
            boolean isDirection = command.equals("left") || command.equals("right");
            // Mapped keys are consumed on every action but dispatched only on down. Example:
            // holding right sends right for repeat counts 0, 1, 2 and onward, while holding up
            // sends up only once.
            boolean shouldRepeat = e.getAction() == KeyEvent.ACTION_DOWN && (e.getRepeatCount() == 0 || isDirection);
            if (shouldRepeat) dispatchCommand(command);
            return true;
        }
        return super.dispatchKeyEvent(e);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent e) {
        // With an overlay shown, hover events go to normal dispatch untouched.
        if (overlayView != null) {
            return super.dispatchGenericMotionEvent(e);
        }
        // Only hover enter, move and exit are intercepted; other generic motion goes to normal
        // dispatch.
        if (gestures != null && (e.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER
                || e.getActionMasked() == MotionEvent.ACTION_HOVER_MOVE
                || e.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT)) {
            GestureController gc = gestures;
            // handled starts true, so mouse hovers are consumed without any gesture processing.
            boolean handled = true;
            // 鼠标悬停不参与手势识别。
            if (!e.isFromSource(InputDevice.SOURCE_MOUSE)) {
                int actionMasked = e.getActionMasked();
                boolean browseMode = gc.isReady();
                GestureController.Callback callback = gc.listener;
                // When the controller reports ready, hover acts as card browsing. Enter starts a
                // browse, moves while hovering and not idle send browse positions, and exit sends
                // browse-end only if browseSent is still set.
                if (browseMode) {
                    if (actionMasked == MotionEvent.ACTION_HOVER_ENTER) {
                        gc.reset(true);
                        gc.idle = false;
                        gc.browseSent = true;
                        gc.hovering = true;
                    } else if (gc.idle || !gc.hovering || actionMasked != MotionEvent.ACTION_HOVER_MOVE) {
                        if (actionMasked == MotionEvent.ACTION_HOVER_EXIT) {
                            if (gc.browseSent) {
                                ((CallbackDispatcher) callback).sendToUnity("pointer:browse-end");
                            }
                            gc.browseSent = false;
                            gc.hovering = false;
                        }
                        return handled;
                    }
                    gc.sendPointer("browse", e);
                } else {
                    // Otherwise hover mimics a one-finger touch. Enter records the start and arms
                    // holdTask for 600 ms, a move past the touch slop cancels it and drags, and
                    // exit turns the path into a swipe or a tap.
                    Handler handler = gc.handler;
                    DelayedTask hoverTask = gc.holdTask;
                    if (actionMasked == MotionEvent.ACTION_HOVER_ENTER) {
                        gc.reset(true);
                        gc.hovering = true;
                        gc.idle = false;
                        gc.consumed = false;
                        gc.holdPending = false;
                        gc.moved = false;
                        gc.downX = e.getX();
                        gc.downY = e.getY();
                        gc.downTime = e.getEventTime();
                        handler.postDelayed(hoverTask, 600L);
                    } else if (!gc.hovering) {
                        // Moves or exits without a preceding enter are reported as not handled and
                        // do not reach normal dispatch either.
                        handled = false;
                    } else {
                        float threshold = gc.touchSlop;
                        if (actionMasked == MotionEvent.ACTION_HOVER_MOVE
                                && !GestureController.direction(e.getX() - gc.downX, e.getY() - gc.downY, threshold).isEmpty()) {
                            gc.moved = true;
                            handler.removeCallbacks(hoverTask);
                            if (!gc.idle && !gc.holdPending) {
                                gc.handleDrag(e);
                            }
                        }
                        if (actionMasked == MotionEvent.ACTION_HOVER_EXIT) {
                            gc.hovering = false;
                            handler.removeCallbacks(hoverTask);
                            if (!gc.idle && !gc.holdPending && !gc.consumed) {
                                String swipe = GestureController.direction(e.getX() - gc.downX, e.getY() - gc.downY, threshold);
                                // Example: an exit 300 ms after enter with no movement past the
                                // slop sends turn, the same exit at 700 ms sends nothing, and a
                                // path beyond the slop sends its direction instead.
                                if (!swipe.isEmpty()) {
                                    ((CallbackDispatcher) callback).sendToUnity(swipe);
                                } else if (e.getEventTime() - gc.downTime < 500L) {
                                    ((CallbackDispatcher) callback).sendToUnity("turn");
                                }
                            }
                        }
                    }
                }
            }
            return handled;
        }
        return super.dispatchGenericMotionEvent(e);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // Whenever gestures exist and no overlay is shown, every touch is consumed here and never
        // passed to super, so views receive no touch events and Unity learns of touches only
        // through the calls in this method.
        GestureController gc = gestures;
        if (gc != null && overlayView == null) {
            int actionMasked = e.getActionMasked();
            Handler handler = gc.handler;
            TaskRunnable browseTask = gc.longPressTask;
            GestureController.Callback callback = gc.listener;
            // The labeled block is an early exit: break done skips the rest of the handling, but
            // the method still returns true.
            done: {
                if (actionMasked == MotionEvent.ACTION_DOWN) {
                    View view = gc.view;
                    if (view != null) {
                        // Unbuffered dispatch asks for move events as they arrive rather than
                        // batched per frame.
                        view.requestUnbufferedDispatch(e);
                    }
                    gc.reset(false);
                    // A secondary mouse button press opens the menu and ends handling for this
                    // down event.
                    if (e.isFromSource(InputDevice.SOURCE_MOUSE) && (e.getButtonState() & MotionEvent.BUTTON_SECONDARY) != 0) {
                        ((CallbackDispatcher) callback).sendToUnity("menu");
                        break done;
                    }
                    gc.idle = false;
                    gc.downX = e.getX();
                    gc.downY = e.getY();
                    gc.downTime = e.getEventTime();
                    gc.consumed = false;
                    gc.gestureStarted = false;
                    gc.threeFinger = false;
                    gc.longPressArmed = false;
                    gc.holdPending = false;
                    gc.moved = false;
                    boolean forward;
                    // Forwarding requires that touch is not blocked and, when gestureBlocked is
                    // set, that the event comes from a mouse. It then happens when gestureBlocked
                    // or active is set or the point falls in the region, and a view with zero size
                    // never forwards. Example: x 7000, y 500 is forwarded, while x 9600 or y 800
                    // is not, because the upper bounds are exclusive.
                    if (!gc.touchBlocked && (!gc.gestureBlocked || e.isFromSource(InputDevice.SOURCE_MOUSE))) {
                        View target = gc.view;
                        if (target != null && target.getWidth() > 0 && gc.view.getHeight() > 0) {
                            int x = gc.xPercent(e);
                            int y = gc.yPercent(e);
                            // 落在这一区域的触摸直接转发给 Unity。
                            forward = gc.gestureBlocked || gc.active || x >= 6200 && x < 9600 && y >= 120 && y < 800;
                        } else {
                            forward = false;
                        }
                    } else {
                        forward = false;
                    }
                    gc.pointerForwarding = forward;
                    if (forward) {
                        gc.sendPointer("down", e);
                        break done;
                    }
                    // A touch that is not forwarded, on a ready controller, records its position
                    // relative to the view and arms longPressTask after 180 ms.
                    if (gc.isReady()) {
                        View target = gc.view;
                        int[] location = gc.location;
                        target.getLocationOnScreen(location);
                        gc.lastRawX = e.getRawX() - location[0];
                        gc.lastRawY = e.getRawY() - location[1];
                        handler.postDelayed(browseTask, 180L);
                    }
                }
                GestureDetector detector = gc.detector;
                DelayedGestureTask twoFingerTask = gc.cancelTask;
                // An extra finger first ends any browse or forwarded pointer, so Unity receives
                // browse-end or cancel before multi-finger handling begins.
                if (actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
                    handler.removeCallbacks(browseTask);
                    if (gc.browseSent) {
                        ((CallbackDispatcher) callback).sendToUnity("pointer:browse-end");
                        gc.browseSent = false;
                    }
                    if (gc.pointerForwarding) {
                        ((CallbackDispatcher) callback).sendToUnity("pointer:cancel");
                        gc.pointerForwarding = false;
                    }
                    // Three fingers count only when the two-finger phase is already armed and
                    // untouched (not idle, not moved, no hold pending, no gesture started); start
                    // points come from pointer indices 0 to 2.
                    if (e.getPointerCount() == 3 && gc.longPressArmed && !gc.idle && !gc.moved && !gc.holdPending && !gc.gestureStarted) {
                        gc.threeFinger = true;
                        handler.removeCallbacks(twoFingerTask);
                        gc.firstPointerId = e.getPointerId(0);
                        gc.secondPointerId = e.getPointerId(1);
                        gc.thirdPointerId = e.getPointerId(2);
                        gc.firstStartX = e.getX(0);
                        gc.firstStartY = e.getY(0);
                        gc.secondStartX = e.getX(1);
                        gc.secondStartY = e.getY(1);
                        gc.thirdStartX = e.getX(2);
                        gc.thirdStartY = e.getY(2);
                        break done;
                    }
                    // A second finger after arming, a pointer count other than two, earlier
                    // movement or a pending hold marks the gesture idle, which suppresses the
                    // outcomes below.
                    if (gc.longPressArmed || e.getPointerCount() != 2 || gc.moved || gc.holdPending) {
                        gc.idle = true;
                    }
                    gc.longPressArmed = true;
                    gc.firstPointerId = e.getPointerId(0);
                    gc.secondPointerId = e.getPointerId(1);
                    gc.firstStartX = e.getX(0);
                    gc.firstStartY = e.getY(0);
                    gc.secondStartX = e.getX(1);
                    gc.secondStartY = e.getY(1);
                    // The detector receives a cancel copy so its single-finger recognition stops,
                    // and the copy is recycled right after use.
                    MotionEvent cancelEvent = MotionEvent.obtain(e);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    detector.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                    handler.removeCallbacks(twoFingerTask);
                    // cancelTask is reposted for 600 ms only while the gesture is still live.
                    if (!gc.idle) {
                        handler.postDelayed(twoFingerTask, 600L);
                    }
                }
                float threshold = gc.touchSlop;
                // A three-finger swipe fires once when all three fingers move the same way. A down
                // swipe sends nothing, and gestureBlocked or touchBlocked silences all of them.
                if (gc.threeFinger) {
                    // 三指同向滑动。
                    if (actionMasked == MotionEvent.ACTION_CANCEL) {
                        gc.reset(true);
                    } else if (actionMasked == MotionEvent.ACTION_UP) {
                        gc.gestureStarted = true;
                    } else if (!gc.idle && !gc.gestureStarted
                            && (actionMasked == MotionEvent.ACTION_MOVE || actionMasked == MotionEvent.ACTION_POINTER_UP)) {
                        int firstIndex = e.findPointerIndex(gc.firstPointerId);
                        int secondIndex = e.findPointerIndex(gc.secondPointerId);
                        int thirdIndex = e.findPointerIndex(gc.thirdPointerId);
                        if (firstIndex >= 0 && secondIndex >= 0 && thirdIndex >= 0) {
                            String first = GestureController.direction(e.getX(firstIndex) - gc.firstStartX, e.getY(firstIndex) - gc.firstStartY, threshold);
                            String second = GestureController.direction(e.getX(secondIndex) - gc.secondStartX, e.getY(secondIndex) - gc.secondStartY,
                                    threshold);
                            String third = GestureController.direction(e.getX(thirdIndex) - gc.thirdStartX, e.getY(thirdIndex) - gc.thirdStartY,
                                    threshold);
                            if (!first.isEmpty() || !second.isEmpty() || !third.isEmpty()) {
                                gc.moved = true;
                            }
                            // Example: three fingers moving left past the slop send home; if one
                            // drifts up instead, only moved is set.
                            if (!first.isEmpty() && first.equals(second) && first.equals(third)) {
                                gc.gestureStarted = true;
                                if (!gc.touchBlocked && !gc.gestureBlocked) {
                                    if (first.equals("left")) {
                                        ((CallbackDispatcher) callback).sendToUnity("home");
                                    } else if (first.equals("right")) {
                                        ((CallbackDispatcher) callback).sendToUnity("end");
                                    } else if (first.equals("up")) {
                                        ((CallbackDispatcher) callback).sendToUnity("bottom");
                                    }
                                }
                            }
                            // The first finger lift ends evaluation, so later moves cannot fire.
                            if (actionMasked == MotionEvent.ACTION_POINTER_UP) {
                                gc.gestureStarted = true;
                            }
                        } else {
                            // A lost pointer id makes the gesture idle for the rest of this touch.
                            gc.idle = true;
                        }
                    }
                } else if (gc.longPressArmed) {
                    // 双指同向滑动或轻点。
                    if (actionMasked == MotionEvent.ACTION_CANCEL) {
                        gc.reset(true);
                    }
                    // The first lift decides the two-finger gesture, once. Example: a two-finger
                    // tap whose first lift comes 200 ms after the initial down, with no movement
                    // past the slop, sends lastplay, and both fingers swiping up send player0.
                    if (actionMasked == MotionEvent.ACTION_POINTER_UP && !gc.idle && !gc.gestureStarted) {
                        handler.removeCallbacks(twoFingerTask);
                        gc.gestureStarted = true;
                        int firstIndex = e.findPointerIndex(gc.firstPointerId);
                        int secondIndex = e.findPointerIndex(gc.secondPointerId);
                        // If either tracked pointer is gone, nothing fires, but gestureStarted
                        // still blocks a retry.
                        if (firstIndex < 0 || secondIndex < 0) {
                            break done;
                        }
                        String first = GestureController.direction(e.getX(firstIndex) - gc.firstStartX, e.getY(firstIndex) - gc.firstStartY, threshold);
                        if (first.equals(GestureController.direction(e.getX(secondIndex) - gc.secondStartX, e.getY(secondIndex) - gc.secondStartY, threshold))) {
                            if (first.equals("up")) {
                                ((CallbackDispatcher) callback).sendToUnity("player0");
                            } else if (first.equals("down")) {
                                ((CallbackDispatcher) callback).sendToUnity("player1");
                            } else if (first.equals("left")) {
                                ((CallbackDispatcher) callback).sendToUnity("player2");
                            } else if (first.equals("right") && !gc.touchBlocked && !gc.gestureBlocked) {
                                ((CallbackDispatcher) callback).sendToUnity("group");
                            } else if (first.isEmpty() && !gc.moved && e.getEventTime() - gc.downTime < 500L) {
                                ((CallbackDispatcher) callback).sendToUnity("lastplay");
                            }
                        }
                    }
                    // Movement past the slop by either finger cancels cancelTask, and missing
                    // pointers make the gesture idle.
                    if (actionMasked == MotionEvent.ACTION_MOVE) {
                        int firstIndex = e.findPointerIndex(gc.firstPointerId);
                        int secondIndex = e.findPointerIndex(gc.secondPointerId);
                        if (firstIndex >= 0 && secondIndex >= 0) {
                            if (!GestureController.direction(e.getX(firstIndex) - gc.firstStartX, e.getY(firstIndex) - gc.firstStartY, threshold)
                                    .isEmpty() || !GestureController.direction(e.getX(secondIndex) - gc.secondStartX,
                                    e.getY(secondIndex) - gc.secondStartY, threshold).isEmpty()) {
                                gc.moved = true;
                                handler.removeCallbacks(twoFingerTask);
                            }
                        } else {
                            gc.idle = true;
                        }
                    }
                } else {
                    // Single-finger path: movement past the slop sets moved, which later blocks
                    // promotion to a three-finger gesture and the two-finger tap.
                    if (actionMasked == MotionEvent.ACTION_MOVE
                            && !GestureController.direction(e.getX() - gc.downX, e.getY() - gc.downY, threshold).isEmpty()) {
                        gc.moved = true;
                    }
                    if (actionMasked == MotionEvent.ACTION_CANCEL) {
                        gc.reset(true);
                    } else if (!gc.idle) {
                        if (actionMasked == MotionEvent.ACTION_UP) {
                            // Lifting before 180 ms removes longPressTask, which keeps a quick tap
                            // from starting a browse.
                            handler.removeCallbacks(browseTask);
                        }
                        // A forwarded pointer streams move and up to Unity and skips the detector
                        // and the swipe logic.
                        if (gc.pointerForwarding) {
                            if (actionMasked == MotionEvent.ACTION_MOVE) {
                                gc.sendPointer("move", e);
                            }
                            if (actionMasked == MotionEvent.ACTION_UP) {
                                gc.sendPointer("up", e);
                                gc.pointerForwarding = false;
                            }
                        } else {
                            // While browsing, moves past the slop send browse positions unless a
                            // hold is pending, and the lift ends the browse. Both cancel the
                            // detector, so it recognizes no tap or fling from the same touch.
                            if (gc.browseSent) {
                                if (actionMasked == MotionEvent.ACTION_MOVE && gc.moved) {
                                    MotionEvent cancelEvent = MotionEvent.obtain(e);
                                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                                    detector.onTouchEvent(cancelEvent);
                                    cancelEvent.recycle();
                                    if (!gc.holdPending) {
                                        gc.sendPointer("browse", e);
                                    }
                                    break done;
                                }
                                if (actionMasked == MotionEvent.ACTION_UP) {
                                    MotionEvent cancelEvent = MotionEvent.obtain(e);
                                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                                    detector.onTouchEvent(cancelEvent);
                                    cancelEvent.recycle();
                                    ((CallbackDispatcher) callback).sendToUnity("pointer:browse-end");
                                    gc.browseSent = false;
                                    break done;
                                }
                            }
                            // When handleDrag reports that it took the move, the detector is
                            // cancelled; if consumed is still false, the detector also receives
                            // the event below.
                            if (actionMasked == MotionEvent.ACTION_MOVE && !gc.holdPending && gc.handleDrag(e)) {
                                MotionEvent cancelEvent = MotionEvent.obtain(e);
                                cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                                detector.onTouchEvent(cancelEvent);
                                cancelEvent.recycle();
                            }
                            if (!gc.consumed) {
                                detector.onTouchEvent(e);
                                // On lift, a path beyond the slop is sent as a swipe, and shorter
                                // paths are left to the detector.
                                if (actionMasked == MotionEvent.ACTION_UP && !gc.idle && !gc.holdPending) {
                                    String swipe = GestureController.direction(e.getX() - gc.downX, e.getY() - gc.downY, threshold);
                                    if (!swipe.isEmpty()) {
                                        ((CallbackDispatcher) callback).sendToUnity(swipe);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return true;
        }
        return super.dispatchTouchEvent(e);
    }

    @Override
    public final void onDestroy() {
        // exiting is set first, so sendCommand drops anything sent during teardown; removing all
        // callbacks then stops the poll loop.
        exiting = true;
        if (speaker != null) speaker.setActive(false);
        mainHandler.removeCallbacksAndMessages(null);
        if (tableMenu != null) tableMenu.active = false;
        if (gestures != null) gestures.reset(true);
        if (speech != null) {
            // The engine is released and the field nulled, so the null check in onPause skips it
            // afterwards.
            speech.release();
            speech = null;
        }
        super.onDestroy();
    }
}
