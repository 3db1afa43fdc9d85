/*
 * Turns taps into commands sent to a callback. A double tap sends "confirm" and a confirmed single
 * tap sends "read", both only when the gesture is not cancelled, has not moved, and pointerId is
 * 1.
 */
package com.jalnevia.app;

import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.function.Consumer;

public final class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final BoardGestureHandler state;
    public final Consumer callback;

    public TapGestureListener(BoardGestureHandler state, ConsumerAction callback) {
        super();
        this.state = state;
        this.callback = callback;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent event) {
        BoardGestureHandler state = this.state;
        if (!state.gestureCancelled && state.pointerId == 1 && !state.moved) {
            // Setting dragging here also blocks a single-tap "read" later in the same gesture.
            state.dragging = true;
            this.callback.accept("confirm");
        }
        return true;
    }

    @Override
    public final boolean onDown(MotionEvent event) {
        // Claiming every down event keeps the gesture detector receiving the rest of the gesture,
        // which the tap callbacks depend on.
        return true;
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent event) {
        BoardGestureHandler state = this.state;
        // A single tap also requires no swipe and no drag, so it is ignored once a double tap has
        // set dragging.
        if (!state.gestureCancelled && state.pointerId == 1 && !state.moved && !state.swiped && !state.dragging) {
            this.callback.accept("read");
        }
        return true;
    }
}
