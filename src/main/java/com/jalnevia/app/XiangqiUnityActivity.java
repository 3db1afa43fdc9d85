/*
 * Hosts the Unity Xiangqi board and routes speech, engine calls and input between Android and the
 * Unity scene. Public entry points such as onTableReady, speakTable, narrateXiangqi,
 * requestXiangqiEngine and leaveTable post their work to the UI thread. Commands go back to Unity
 * through sendCommand. Three flags gate the flow: ready is set once the table reports in, resumed
 * follows the lifecycle, and unloaded is set on destroy or pauseAndUnload. Key, hover and touch
 * events are turned into command strings, or forwarded as touches, using the state held in
 * BoardGestureHandler.
 */
package com.jalnevia.app;

import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.core.MediaUtils;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import app.audio.DelayedGestureTask;
import app.audio.TaskRunnable;

/** Unity host for the offline Xiangqi table rendering surface. UI orchestration stays native. */
public final class XiangqiUnityActivity extends UnityPlayerActivity {
    public static final int DEFAULT_STATE = 0;
    public SpeechEngine speech;
    /**
     * Speaks text through the shared SpeechEngine and stops it with stopSpeech. Its enabled flag
     * is cleared on pause, destroy and unload, and set again only in resumeTable.
     */
    public DelayedStopTask audioEngine;
    public XiangqiEngine xiangqiEngine;
    public BoardGestureHandler gestureHandler;
    /**
     * Set on the UI thread by ActivityRunnable after onTableReady. Until then, sendCommand drops
     * every command and resumeTable does nothing.
     */
    public boolean ready;
    public boolean resumed;
    /**
     * Set by onDestroy and pauseAndUnload. While true, sendCommand, resumeTable and
     * ActivityRunnable's resume path do nothing.
     */
    public boolean unloaded;

    @Override public final void onCreate(Bundle s) {
        super.onCreate(s);
        setTitle("好追 — 离线象棋");
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        xiangqiEngine = new XiangqiEngine(this);
        speech = new SpeechEngine(this, this::speakTable, true);
        // Settings passed in the intent are copied into a new Bundle and installed as the engine's
        // override before stopSpeech is called.
        Bundle settings = getIntent().getBundleExtra("speech_settings");
        if (settings != null) {
            speech.overrideSettings = new Bundle(settings);
            speech.stopSpeech();
        }
        // The intent's index takes priority, and the stored preference is the fallback. An
        // out-of-range value such as 7 or -1 becomes 0.
        int rateIndex = getIntent().getIntExtra("speech_rate_multiplier_index",
                MediaUtils.readRateMultiplierIndex(speech.prefs));
        // Only indices 0..3 are valid rate multipliers.
        speech.rateOverride = rateIndex < 0 || rateIndex >= 4 ? 0 : rateIndex;
        // The audio engine speaks through the same SpeechEngine, passing its done callback along,
        // and stops through stopSpeech.
        audioEngine = new DelayedStopTask((text, done) -> speech.speak(text, done, null), speech::stopSpeech);
        speech.warmUp();

        // The Unity frame layout may already have a parent. It is detached first because Android
        // throws if a view with a parent is added to another group.
        View unityView = mUnityPlayer.getFrameLayout();
        if (unityView.getParent() instanceof ViewGroup)
            ((ViewGroup) unityView.getParent()).removeView(unityView);
        FrameLayout host = new FrameLayout(this);
        // -1 is MATCH_PARENT in both dimensions, so the board fills the host.
        host.addView(unityView, new FrameLayout.LayoutParams(-1, -1));
        setContentView(host);
        gestureHandler = new BoardGestureHandler(this, new ConsumerAction(2, this));
        gestureHandler.boardView = host;
        // Making the host focusable in touch mode lets requestFocus below succeed even after touch
        // input.
        host.setFocusable(true);
        host.setFocusableInTouchMode(true);
        host.setContentDescription("离线象棋棋盘，支持触摸浏览和象棋操作");
        host.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        // An accessibility click (double tap) on the board is the same "confirm" as a touch double tap.
        host.setOnClickListener(v -> gestureHandler.commandSink.accept("confirm"));
        host.setAccessibilityDelegate(new ActionDelegate(gestureHandler));
        host.requestFocus();
    }

    @Override public final void onResume() {
        super.onResume();
        // resumed is set before resumeTable is called, because resumeTable requires it.
        resumed = true;
        resumeTable();
    }

    @Override public final void onPause() {
        // resumed is cleared first, so key commands stop at once. Audio is then disabled and
        // reset, the engine process killed, Unity told to pause, and any gesture in progress
        // cancelled, all before the superclass pauses.
        resumed = false;
        if (audioEngine != null) {
            audioEngine.enabled = false;
            audioEngine.reset();
        }
        if (xiangqiEngine != null) {
            xiangqiEngine.killProcess();
        }
        // sendCommand drops this if the table never became ready.
        sendCommand("pause");
        if (gestureHandler != null) gestureHandler.cancelGesture();
        super.onPause();
    }

    @Override public final void onDestroy() {
        // unloaded is set first so that a resume or command arriving during teardown is ignored.
        unloaded = true;
        if (xiangqiEngine != null) xiangqiEngine.close();
        if (gestureHandler != null) gestureHandler.cancelGesture();
        if (audioEngine != null) {
            audioEngine.enabled = false;
            audioEngine.reset();
        }
        if (speech != null) speech.release();
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        leaveTable();
    }

    public void onTableReady() {
        // Safe to call off the UI thread. Kind 1 makes ActivityRunnable set ready and call
        // resumeTable on the UI thread, unless the activity is unloaded or destroyed.
        runOnUiThread(new ActivityRunnable(this, 1));
    }

    public final void resumeTable() {
        // All three flags must hold. For example, a ready signal that arrives while paused leaves
        // the table idle until onResume calls this again.
        if (resumed && !unloaded && ready) {
            if (audioEngine != null) {
                audioEngine.enabled = true;
                // On every resume, the intent's quiet flag is sent as quiet:1 or quiet:0 ahead of
                // resume. Nothing is sent when there is no audio engine.
                String quietFlag = getIntent().getBooleanExtra("quiet", false) ? "1" : "0";
                sendCommand("quiet:" + quietFlag);
                sendCommand("resume");
            }
        }
    }

    public static void pauseAndUnload(XiangqiUnityActivity activity) {
        // The early return makes a second call do nothing.
        if (activity.unloaded) return;
        if (activity.audioEngine != null) {
            activity.audioEngine.enabled = false;
            activity.audioEngine.reset();
        }
        if (activity.xiangqiEngine != null) {
            activity.xiangqiEngine.killProcess();
        }
        // pause is sent before unloaded is set, because sendCommand drops everything once unloaded
        // is true.
        activity.sendCommand("pause");
        activity.unloaded = true;
        if (activity.gestureHandler != null) activity.gestureHandler.cancelGesture();
        activity.mUnityPlayer.unload();
    }

    public final void sendCommand(String command) {
        // Delivers the string to the Command method of the Unity object JalneviaXiangqi, but only
        // while the table is ready and not unloaded.
        if (ready && !unloaded) UnityPlayer.UnitySendMessage("JalneviaXiangqi", "Command", command);
    }

    public String getXiangqiAudioDirectory() {
        try {
            VoiceStore store = VoiceStore.getInstance(this);
            // The directory name is the sha256 of the first 17 resource entries' hashes, joined in
            // order and prefixed with xiangqi-, then resolved by the voice store. Any IOException
            // yields an empty string instead.
            StringBuilder manifest = new StringBuilder();
            String[] keys = XiangqiResources.names();
            // Reads exactly the first 17 names, so XiafangqiResources.names() must return at least
            // 17 entries.
            for (int i = 0; i < 17; i++) manifest.append(store.getEntry(keys[i]).sha256);
            return store.resolveFile("xiangqi-" + VoiceStore.sha256(manifest.toString().getBytes(StandardCharsets.UTF_8))).getAbsolutePath();
        } catch (IOException ignored) {
            return "";
        }
    }

    /**
     * These entry points hand their work to runOnUiThread, so callers on any thread are marshalled
     * onto the UI thread.
     */
    public void speakTable(String text) { runOnUiThread(new VoiceEventRunnable(this, text, 0)); }

    public void stopTableSpeech() {
        // ActivityRunnable kind 0 resets the audio engine if one exists.
        runOnUiThread(new ActivityRunnable(this, 0));
    }

    public void narrateXiangqi(String text) {
        runOnUiThread(new DeferredActionRunnable(0, this, text));
    }

    public void requestXiangqiEngine(String request) {
        runOnUiThread(new XiangqiCommandTask(this, request, 0));
    }

    public void cancelXiangqiEngine() {
        // Unlike its neighbours, this kills the engine process directly on the calling thread.
        if (xiangqiEngine != null) xiangqiEngine.killProcess();
    }

    public void leaveTable() { runOnUiThread(new TaskRunnable(25, this)); }

    @Override public void onUnityPlayerUnloaded() { runOnUiThread(new ActivityFinisher(this, 0)); }

    @Override public void onUnityPlayerQuitted() { runOnUiThread(new ActivityFinisher(this, 1)); }

    @Override public boolean dispatchGenericMotionEvent(MotionEvent event) {
        int action = event.getActionMasked();
        BoardGestureHandler g = gestureHandler;
        // Hover enter and move are forwarded to the gesture handler as touches, while hover exit
        // is consumed without forwarding. Other generic motion, or any motion before the handler
        // exists, goes to the superclass.
        if (g != null && (action == MotionEvent.ACTION_HOVER_ENTER || action == MotionEvent.ACTION_HOVER_MOVE
                || action == MotionEvent.ACTION_HOVER_EXIT)) {
            if (event.getActionMasked() != MotionEvent.ACTION_HOVER_EXIT) {
                g.emitTouch(event);
            }
            return true;
        }
        return super.dispatchGenericMotionEvent(event);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Maps keys to Unity command strings (82 is KEYCODE_MENU and 111 is KEYCODE_ESCAPE).
        // Unmapped keys fall through to the superclass.
        String command = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                ? "confirm" : keyCode == KeyEvent.KEYCODE_DPAD_UP ? "up"
                : keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? "down"
                : keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? "left"
                : keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? "right"
                : keyCode == KeyEvent.KEYCODE_DEL ? "exit"
                : keyCode == KeyEvent.KEYCODE_BACK ? "exit"
                : keyCode == 82 ? "menu"
                : keyCode == KeyEvent.KEYCODE_R ? "resign"
                : keyCode == KeyEvent.KEYCODE_PAGE_UP ? "previous"
                : keyCode == KeyEvent.KEYCODE_PAGE_DOWN ? "next"
                : keyCode == KeyEvent.KEYCODE_F5 ? "new"
                : keyCode == KeyEvent.KEYCODE_F2 ? "status"
                : keyCode == KeyEvent.KEYCODE_SPACE ? "read"
                : keyCode == KeyEvent.KEYCODE_F1 ? "help"
                : keyCode == 111 ? "escape" : "";
        if (command.isEmpty()) return super.dispatchKeyEvent(event);
        // Only key-down events act. Repeats are dropped except for the four arrows, so holding an
        // arrow keeps moving. Key-up events and dropped repeats are still consumed.
        if (event.getAction() == KeyEvent.ACTION_DOWN && (event.getRepeatCount() == 0 || command.equals("up")
                || command.equals("down") || command.equals("left") || command.equals("right"))) {
            // exit leaves the table even while paused. Every other command is sent only while
            // resumed.
            if (command.equals("exit")) leaveTable();
            else if (resumed) sendCommand(command);
        }
        return true;
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        if (gestureHandler == null) return super.dispatchTouchEvent(event);
        BoardGestureHandler g = gestureHandler;
        int action = event.getActionMasked();
        Handler handler = g.handler;
        DelayedGestureTask longPressAction = g.longPressAction;
        TaskRunnable tapAction = g.tapAction;
        // A new first finger resets all gesture state, records the down point and time, and arms
        // the long-press task for 180 ms.
        if (action == MotionEvent.ACTION_DOWN) {
            handler.removeCallbacks(tapAction);
            g.dragging = false;
            g.swiped = false;
            g.moved = false;
            g.gestureCancelled = false;
            // pointerId holds the number of fingers in the gesture, starting at 1 and later set
            // from the pointer count.
            g.pointerId = 1;
            g.downX = event.getX();
            g.downY = event.getY();
            g.downTime = event.getEventTime();
            handler.removeCallbacks(longPressAction);
            handler.postDelayed(longPressAction, 180L);
        }
        // Lifting the last finger, or adding another, disarms the long press.
        if (action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_POINTER_DOWN) {
            handler.removeCallbacks(longPressAction);
        }
        // A cancelled stream resets the gesture and is consumed.
        if (action == MotionEvent.ACTION_CANCEL) {
            g.cancelGesture();
            return true;
        }
        GestureDetector detector = g.detector;
        float[] startX = g.startX;
        float[] startY = g.startY;
        int[] pointerIds = g.pointerPositions;
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            handler.removeCallbacks(tapAction);
            int pointerCount = event.getPointerCount();
            // Only the steps 1→2 or 2→3 fingers are accepted, and only with no earlier move, drag
            // or cancel. For example, a third finger added after the two fingers have moved
            // cancels the whole gesture.
            if (g.gestureCancelled || g.moved || g.dragging
                    || (g.pointerId != 1 || pointerCount != 2)
                       && (g.pointerId != 2 || pointerCount != 3)) {
                g.cancelGesture();
                return true;
            }
            g.swiped = false;
            g.pointerId = pointerCount;
            g.downTime = event.getEventTime();
            int i = 0;
            // Stores each finger's id and start point, so later moves are measured per finger by
            // id even if pointer indices shift.
            while (i < g.pointerId) {
                pointerIds[i] = event.getPointerId(i);
                startX[i] = event.getX(i);
                startY[i] = event.getY(i);
                i++;
            }
            // Reset the single-finger detector once a multi-finger gesture starts.
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            detector.onTouchEvent(cancel);
            cancel.recycle();
            // With two fingers, tapAction fires after 600 ms unless a move, a lift or a third
            // finger removes it first.
            if (g.pointerId == 2) handler.postDelayed(tapAction, 600L);
            return true;
        }
        // After a cancel, every event is swallowed until the next ACTION_DOWN.
        if (g.gestureCancelled) return true;
        // Once dragging, a single-finger drag keeps feeding the detector. Multi-finger streams are
        // swallowed until the next ACTION_DOWN.
        if (g.dragging) {
            if (g.pointerId == 1) detector.onTouchEvent(event);
            return true;
        }
        float touchSlop = g.swipeThreshold;
        Consumer<String> commands = g.commandSink;
        if (g.pointerId > 1) {
            if (action == MotionEvent.ACTION_MOVE) {
                int i = 0;
                while (i < g.pointerId) {
                    // A tracked finger that can no longer be found by id cancels the gesture.
                    int index = event.findPointerIndex(pointerIds[i]);
                    if (index < 0) {
                        g.cancelGesture();
                        return true;
                    }
                    // Any finger passing the swipe threshold marks the gesture as moved, which
                    // also drops the pending two-finger tap.
                    if (!BoardGestureHandler.directionOf(event.getX(index) - startX[i],
                            event.getY(index) - startY[i], touchSlop).isEmpty()) g.moved = true;
                    i++;
                }
                if (g.moved) handler.removeCallbacks(tapAction);
            }
            if (action == MotionEvent.ACTION_UP) {
                handler.removeCallbacks(tapAction);
                // The final up only ends the gesture. The command has already been decided at the
                // first POINTER_UP.
                g.dragging = true;
            } else if (action == MotionEvent.ACTION_POINTER_UP) {
                handler.removeCallbacks(tapAction);
                // Setting dragging makes the check above swallow the rest of this stream, so only
                // the first lifted finger decides the command.
                g.dragging = true;
                String direction = null;
                int i = 0;
                while (i < g.pointerId) {
                    int index = event.findPointerIndex(pointerIds[i]);
                    // Every tracked finger must report the same direction. A lost finger or any
                    // disagreement returns without a command.
                    if (index < 0) return true;
                    String current = BoardGestureHandler.directionOf(event.getX(index) - startX[i], event.getY(index) - startY[i], touchSlop);
                    if (direction == null) direction = current;
                    else if (!direction.equals(current)) return true;
                    i++;
                }
                // No movement in under 600 ms is a tap: three fingers send cancel and two send
                // status. An up swipe sends resign with three fingers or previous with two. A
                // two-finger down swipe sends next, and anything else sends nothing.
                String action2 = direction.isEmpty() && !g.moved
                        && event.getEventTime() - g.downTime < 600L
                        ? (g.pointerId == 3 ? "cancel" : "status")
                        : direction.equals("up") ? (g.pointerId == 3 ? "resign" : "previous")
                        : direction.equals("down") && g.pointerId == 2 ? "next" : null;
                if (action2 != null) commands.accept(action2);
            }
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            String direction = BoardGestureHandler.directionOf(event.getX() - g.downX, event.getY() - g.downY, touchSlop);
            // Holding still for 350 ms or more before moving switches to swiped mode. From then
            // on, raw touches are forwarded rather than turned into commands.
            if (!g.moved && event.getEventTime() - g.downTime >= 350L) g.swiped = true;
            if (g.swiped) {
                g.emitTouch(event);
                return true;
            }
            // A move past the threshold before then sends one direction command. The rest of the
            // stream becomes a drag that feeds the detector.
            if (!direction.isEmpty()) {
                g.moved = true;
                g.dragging = true;
                commands.accept(direction);
                return true;
            }
        }
        // The lift that ends a swiped gesture is forwarded as well, rather than reaching the
        // detector.
        if (action == MotionEvent.ACTION_UP && g.swiped) {
            g.emitTouch(event);
            return true;
        }
        // Remaining single-finger events, such as a short tap, go to the GestureDetector.
        detector.onTouchEvent(event);
        return true;
    }
}
