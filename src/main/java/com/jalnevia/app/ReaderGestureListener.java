/*
 * Turns GestureDetector callbacks into commands sent to Unity: a long press sends "pass", a double
 * tap "confirm" and a confirmed single tap "turn". Flags on GestureController gate each command.
 * holdPending, set by a long press or a double tap, later suppresses the single tap.
 */
package com.jalnevia.app;

import android.view.GestureDetector;
import android.view.MotionEvent;

public final class ReaderGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final GestureController reader;
    public final GestureController.Callback listener;

    public ReaderGestureListener(GestureController reader, app.callback.CallbackDispatcher listener) {
        this.reader = reader;
        this.listener = listener;
    }

    @Override
    public final boolean onDown(MotionEvent event) {
        // Returning true from onDown lets GestureDetector go on to report long presses, taps and
        // double taps for this touch.
        return true;
    }

    @Override
    public final void onLongPress(MotionEvent event) {
        GestureController r = reader;
        if (r.idle || r.longPressArmed || r.gestureStarted) {
            return;
        }
        // Set even when the blocked flags stop the command, so a later single tap is still
        // ignored.
        r.holdPending = true;
        if (!r.touchBlocked && !r.gestureBlocked) {
            ((app.callback.CallbackDispatcher) listener).sendToUnity("pass");
        }
    }

    @Override
    public final boolean onDoubleTap(MotionEvent event) {
        GestureController r = reader;
        // gestureStarted is not checked here, unlike in the other two handlers.
        if (!r.idle && !r.longPressArmed) {
            r.holdPending = true;
            ((app.callback.CallbackDispatcher) listener).sendToUnity("confirm");
        }
        return true;
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent event) {
        GestureController r = reader;
        if (r.idle || r.longPressArmed || r.gestureStarted || r.holdPending) {
            return true;
        }
        ((app.callback.CallbackDispatcher) listener).sendToUnity("turn");
        return true;
    }
}
