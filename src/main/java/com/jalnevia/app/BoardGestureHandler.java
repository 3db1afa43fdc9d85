/*
 * Turns touches on a board view into text commands passed to a string consumer. The two public
 * arrays run in parallel, so commandNames[i] pairs with commandLabels[i] (15 entries each).
 * directionOf maps a finger movement to one of the four direction command names. emitPointPercent
 * reports a touch as coordinates scaled to the board's size. cancelGesture drops both delayed
 * tasks and resets the gesture detector, and the public flags and down-position fields hold the
 * state of the gesture in progress.
 */
package com.jalnevia.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.function.Consumer;

public final class BoardGestureHandler {
    public static final String[] commandNames = {
        "up", "down", "left", "right", "confirm", "cancel", "resign", "status",
        "previous", "next", "read", "help", "new", "exit", "menu"
    };
    public static final String[] commandLabels = {
        "光标上移", "光标下移", "光标左移", "光标右移", "拿起或落子", "放回原位",
        "主动认输", "查询颜色和回合", "上一条走棋记录", "下一条走棋记录",
        "朗读光标", "操作说明", "重新选择难度", "返回工具", "象棋菜单"
    };
    /**
     * Sizes the three per-pointer arrays below, so at most this many pointers are tracked at once.
     */
    private static final int ACTIVE_POINTERS = 3;
    public final Consumer<String> commandSink;
    public final GestureDetector detector;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final float swipeThreshold;
    public final int[] pointerPositions = new int[ACTIVE_POINTERS];
    public final float[] startX = new float[ACTIVE_POINTERS];
    public final float[] startY = new float[ACTIVE_POINTERS];
    public View boardView;
    public float downX;
    public float downY;
    public long downTime;
    public boolean gestureCancelled;
    public boolean dragging;
    public boolean moved;
    public boolean swiped;
    public int pointerId;
    public final app.audio.DelayedGestureTask longPressAction = new app.audio.DelayedGestureTask(21, this);
    public final app.audio.TaskRunnable tapAction = new app.audio.TaskRunnable(24, this);

    public BoardGestureHandler(Context context, ConsumerAction host) {
        commandSink = host;
        // The swipe threshold is the larger of 24dp and twice the system touch slop: at density
        // 2.0 with a slop of 16px that is max(48, 32) = 48px.
        swipeThreshold = Math.max(context.getResources().getDisplayMetrics().density * 24f,
                ViewConfiguration.get(context).getScaledTouchSlop() * 2);
        detector = new GestureDetector(context, new TapGestureListener(this, host));
        // With long press turned off, the detector never reports long presses itself.
        detector.setIsLongpressEnabled(false);
    }

    /**
     * Returns "" when neither axis reaches the threshold; on a tie the horizontal axis wins.
     * Screen y grows downward, so a negative deltaY means "up". Example: deltaX -30, deltaY 20,
     * threshold 24 gives 30 ≥ 24 and |-30| ≥ |20|, so the result is "left".
     */
    public static String directionOf(float deltaX, float deltaY, float threshold) {
        if (Math.max(Math.abs(deltaX), Math.abs(deltaY)) < threshold) return "";
        return Math.abs(deltaX) >= Math.abs(deltaY) ? deltaX < 0f ? "left" : "right"
                : deltaY < 0f ? "up" : "down";
    }

    public final void cancelGesture() {
        gestureCancelled = true;
        handler.removeCallbacks(longPressAction);
        handler.removeCallbacks(tapAction);
        // A synthetic ACTION_CANCEL (zero times, position and meta state) makes the detector drop
        // any tap it is tracking. The event is recycled once the detector has seen it.
        MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        detector.onTouchEvent(cancel);
        cancel.recycle();
    }

    /** Reports the point in ten-thousandths of the board's width and height. */
    public final void emitPointPercent(float localX, float localY) {
        // This guard skips a view that is missing or not yet laid out, which would otherwise cause
        // a division by zero.
        if (boardView == null || boardView.getWidth() == 0 || boardView.getHeight() == 0) return;
        // Example: x 200 on an 800px-wide board gives round(200 × 10000 / 800) = 2500, sent as
        // "point:2500:…".
        commandSink.accept("point:"
                + Math.round(localX * 10000f / boardView.getWidth()) + ":"
                + Math.round(localY * 10000f / boardView.getHeight()));
    }

    public final void emitTouch(MotionEvent event) {
        emitPointPercent(event.getX(), event.getY());
    }
}
