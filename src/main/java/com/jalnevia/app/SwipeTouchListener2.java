/*
 * Turns swipes on the reader view into page turns while the reader is in mode 3 and no page turn,
 * selection or speech settings are active; otherwise the touch is consumed. On down it records
 * position, time, start page and pageVersion; on up it turns the page only if pageVersion is
 * unchanged and isSwipeGesture accepts the motion with a 24dp threshold.
 */
package com.jalnevia.app;

import android.view.MotionEvent;
import android.view.View;

public final class SwipeTouchListener2 implements View.OnTouchListener {
    public final MainActivity activity;
    public SwipeTouchListener2(MainActivity activity) {
        this.activity = activity;
        downPage = -1;
    }
    public int downPage;
    @Override
    public final boolean onTouch(final View touchedView, MotionEvent event) {
        final MainActivity owner = activity;
        // Returning true consumes the event, so the view gets no default handling while these
        // states block swiping.
        if (touchedView != owner.readerView || owner.readerMode != 3 || owner.pageTurning || owner.selectionMode || owner.speechSettingsOpen) return true;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downPage = owner.pageVersion;
            owner.touchDownX = event.getX();
            owner.touchDownY = event.getY();
            owner.touchDownTime = event.getEventTime();
            owner.touchStartPage = owner.currentPageIndex();
        } else if (action == MotionEvent.ACTION_CANCEL) {
            downPage = -1;
        } else if (action == MotionEvent.ACTION_UP) {
            // If the page changed between down and up, the up is consumed without a turn; a cancel
            // resets downPage to -1 so that up fails this check.
            if (downPage != owner.pageVersion) return true;
            downPage = -1;
            if (owner.touchHandled || !MainActivity.isSwipeGesture(owner, owner.touchDownX, owner.touchDownY,
                    owner.touchDownTime, event, owner.dp(24))) return false;
            // Direction is 1 when the finger lifts at or right of where it went down, -1
            // otherwise.
            final int direction = event.getX() >= owner.touchDownX ? 1 : -1;
            final int startPage = owner.touchStartPage, pageSnapshot = owner.pageVersion;
            // The turn is posted and the view and pageVersion are rechecked when it runs, so a
            // page change in between drops it.
            owner.mainHandler.post(new Runnable() { @Override public void run() { if (touchedView == owner.readerView && pageSnapshot == owner.pageVersion) MainActivity.turnPage(owner, startPage, direction); } });
        }
        return false;
    }
}
