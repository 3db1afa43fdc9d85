/*
 * Turns touch input on a view group into short string commands sent to a callback dispatcher,
 * using swipe direction and pointer positions relative to the view. A GestureDetector with a
 * reader listener, plus three delayed runnables on the main-thread handler, drive long-press, hold
 * and cancel timing. reset stops all three and closes any browse or pointer-forwarding session
 * that was opened. The many position and flag fields carry the current touch's state between
 * events, and isReady gates work on an enabled, measured, unblocked view.
 */
package com.jalnevia.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public final class GestureController {
    /**
     * The three tables are index-aligned: entry i of ICON_IDS, KEYS and LABELS describes the same
     * command, so all three must be edited together and keep their common length of 15.
     */
    public static final int[] ICON_IDS = {2131034171, 2131034172, 2131034179, 2131034168, 2131034174, 2131034165, 2131034167, 2131034180, 2131034178, 2131034175, 2131034177, 2131034176, 2131034169, 2131034166, 2131034164};
    public static final String[] KEYS = {"up", "down", "status", "help", "music", "effects", "group", "turn", "player0", "player1", "player2", "pass", "home", "end", "bottom"};
    public static final String[] LABELS = {"拿起一张", "放下选牌", "朗读局面", "操作说明", "背景音乐开关", "音效开关", "整组拿牌", "查看当前回合", "查看自己", "查看下家", "查看上家", "过牌", "第一张或第一组牌", "最后一张或最后一组牌", "查看底牌"};
    public final float touchSlop;
    public int firstPointerId;
    public int secondPointerId;
    public int thirdPointerId;
    public long downTime;
    public float firstStartX;
    public float firstStartY;
    public float downX;
    public float downY;
    public float secondStartX;
    public float secondStartY;
    public float lastRawX;
    public float lastRawY;
    public float thirdStartX;
    public float thirdStartY;
    public boolean active;
    public boolean enabled;
    public boolean touchBlocked;
    public boolean gestureBlocked;
    public boolean idle;
    public boolean consumed;
    public boolean holdPending;
    public boolean gestureStarted;
    public boolean browseSent;
    public boolean pointerForwarding;
    public boolean longPressArmed;
    public boolean moved;
    public boolean threeFinger;
    public boolean hovering;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final app.audio.TaskRunnable longPressTask = new app.audio.TaskRunnable(14, this);
    public final Callback listener;
    public final GestureDetector detector;
    public final app.audio.DelayedTask holdTask = new app.audio.DelayedTask(16, this);
    public final app.audio.DelayedGestureTask cancelTask = new app.audio.DelayedGestureTask(15, this);
    public final int[] location = new int[2];
    public ViewGroup view;

    public GestureController(Context context, app.callback.CallbackDispatcher callbackDispatcher) {
        this.listener = callbackDispatcher;
        // The slop is the larger of 12 density-independent pixels and 1.5 times the system touch
        // slop; for example, at density 2 with a system slop of 16 it is max(24, 24) = 24 pixels.
        this.touchSlop = Math.max(12.0f * context.getResources().getDisplayMetrics().density, ViewConfiguration.get(context).getScaledTouchSlop() * 1.5f);
        this.detector = new GestureDetector(context, new ReaderGestureListener(this, callbackDispatcher));
    }

    public final boolean isReady() {
        // Requires a view laid out with non-zero size, so that pointer positions can be scaled
        // against its real dimensions.
        return this.enabled && this.view != null && this.view.getWidth() > 0 && this.view.getHeight() > 0 && !this.touchBlocked && !this.gestureBlocked;
    }

    public static String direction(float dx, float dy, float threshold) {
        // Below the threshold on both axes the move has no direction and an empty string is
        // returned. Otherwise the larger axis wins and a tie goes to horizontal, so dx -30, dy 30
        // gives left.
        if (Math.max(Math.abs(dx), Math.abs(dy)) < threshold) {
            return "";
        }
        return Math.abs(dx) >= Math.abs(dy) ? dx < 0.0f ? "left" : "right" : dy < 0.0f ? "up" : "down";
    }

    public final void reset(boolean cancelGesture) {
        // The pending callbacks are removed first, so a queued long-press, hold or cancel cannot
        // fire after the gesture is reset.
        this.handler.removeCallbacks(this.longPressTask);
        if (this.browseSent) {
            ((app.callback.CallbackDispatcher) this.listener).sendToUnity("pointer:browse-end");
            this.browseSent = false;
        }
        if (this.pointerForwarding) {
            ((app.callback.CallbackDispatcher) this.listener).sendToUnity("pointer:cancel");
            this.pointerForwarding = false;
        }
        this.idle = true;
        this.holdPending = false;
        this.handler.removeCallbacks(this.holdTask);
        this.handler.removeCallbacks(this.cancelTask);
        if (cancelGesture) {
            // Feed an ACTION_CANCEL event so the detector drops its pending state
            MotionEvent obtain = MotionEvent.obtain(0L, 0L, 3, 0.0f, 0.0f, 0);
            this.detector.onTouchEvent(obtain);
            obtain.recycle();
        }
    }

    public final boolean handleDrag(MotionEvent motionEvent) {
        if (this.consumed) {
            return false;
        }
        String direction = direction(motionEvent.getX() - this.downX, motionEvent.getY() - this.downY, this.touchSlop);
        // A move within the slop is ignored. Left and right swipes are always sent, while up and
        // down are sent only when touch or gestures are blocked.
        if (direction.isEmpty() || (!direction.equals("left") && !direction.equals("right") && !this.touchBlocked && !this.gestureBlocked)) {
            return false;
        }
        // Setting consumed makes this the only swipe sent until the flag is cleared elsewhere.
        this.consumed = true;
        this.gestureStarted = true;
        ((app.callback.CallbackDispatcher) this.listener).sendToUnity(direction);
        return true;
    }

    /**
     * Builds the message pointer:<action>:<mouse or touch>:<x>:<y>. Source 8194 marks mouse input,
     * and the coordinates come from the two scaling helpers.
     */
    public final void sendPointer(String action, MotionEvent motionEvent) {
        ((app.callback.CallbackDispatcher) this.listener).sendToUnity(ai.onnxruntime.b_2.h("pointer:", action, ":").append(motionEvent.isFromSource(8194) ? "mouse" : "touch").append(":").append(xPercent(motionEvent)).append(":").append(yPercent(motionEvent)).toString());
    }

    public final int xPercent(MotionEvent motionEvent) {
        this.view.getLocationOnScreen(this.location);
        // Scales the raw screen X into hundredths of a percent of the view width, 0 at the left
        // edge and 10000 at the right. For example, raw X 150 on a view at 100 that is 500 wide
        // gives round(50*10000/500) = 1000. Math.max stops a zero width from dividing by zero.
        return Math.round(((motionEvent.getRawX() - this.location[0]) * 10000.0f) / Math.max(1, this.view.getWidth()));
    }

    public final int yPercent(MotionEvent motionEvent) {
        this.view.getLocationOnScreen(this.location);
        return Math.round(((motionEvent.getRawY() - this.location[1]) * 10000.0f) / Math.max(1, this.view.getHeight()));
    }

    public interface Callback {
    }
}
