package com.jalnevia.app;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns detector callbacks into "pass", "confirm" and "turn" messages. Each message is gated on
 * flags held by the PointerGestureHandler.
 */
public final class ReaderGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final PointerGestureHandler reader;
    public final PointerGestureHandler.Listener listener;

    /**
     * The listener is always a CallbackDispatcher, so the casts in the callbacks below always
     * succeed.
     */
    public ReaderGestureListener(PointerGestureHandler reader, Callbacks.CallbackDispatcher listener) {
        this.reader = reader;
        this.listener = listener;
    }

    @Override
    public final boolean onDown(MotionEvent event) {
        // Returning true claims ACTION_DOWN, so the detector keeps receiving the rest of the
        // gesture.
        return true;
    }

    @Override
    public final void onLongPress(MotionEvent event) {
        PointerGestureHandler r = reader;
        if (r.idle || r.longPressArmed || r.gestureStarted) {
            return;
        }
        // holdActive is set even when "pass" is blocked, so a later single-tap confirmation still
        // sends no "turn".
        r.holdActive = true;
        if (!r.touchBlocked && !r.gestureBlocked) {
            ((Callbacks.CallbackDispatcher) listener).sendToUnity("pass");
        }
    }

    @Override
    public final boolean onDoubleTap(MotionEvent event) {
        PointerGestureHandler r = reader;
        if (!r.idle && !r.longPressArmed) {
            // Marking the hold keeps onSingleTapConfirmed from also sending "turn" for this tap.
            r.holdActive = true;
            ((Callbacks.CallbackDispatcher) listener).sendToUnity("confirm");
        }
        return true;
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent event) {
        PointerGestureHandler r = reader;
        if (r.idle || r.longPressArmed || r.gestureStarted || r.holdActive) {
            return true;
        }
        ((Callbacks.CallbackDispatcher) listener).sendToUnity("turn");
        return true;
    }
}
