/*
 * Mutable record of one touch gesture: start time, coordinates, flags and two pointer ids.
 */
package com.jalnevia.app;

import android.view.MotionEvent;

public final class TouchState {

    public long downTime;

    public float startX, startY, lastX, lastY;

    public boolean isLongPress, isDragging;

    /**
     * Both pointer ids start as INVALID_POINTER_ID.
     */
    public int pointerId = MotionEvent.INVALID_POINTER_ID;

    public int activePointer = MotionEvent.INVALID_POINTER_ID;
}
