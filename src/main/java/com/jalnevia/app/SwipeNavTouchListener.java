/*
 * Turns a vertical swipe that starts and ends at the same edge of the music list into a page
 * change through activity.pageScroll. ACTION_DOWN records the start point, the edge state and
 * musicGeneration in swipeState and startScroll. ACTION_UP measures the swipe and pages only if
 * the gesture is still armed and the generation is unchanged. Every other event returns false, so
 * the list still receives and scrolls it.
 */
package com.jalnevia.app;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public final class SwipeNavTouchListener implements View.OnTouchListener {
            public final MainActivity activity;
            public final ListView listView;
            public final PageMath.Metrics swipeState;
            /**
             * A one-element array shared with the creating code; slot 0 holds the musicGeneration
             * seen at ACTION_DOWN.
             */
            public final int[] startScroll;
            public final int slop;

            public SwipeNavTouchListener(MainActivity activity, ListView listView, PageMath.Metrics swipeState,
                    int[] startScroll, int slop) {
                this.activity = activity;
                this.listView = listView;
                this.swipeState = swipeState;
                this.startScroll = startScroll;
                this.slop = slop;
            }

            @Override
            public final boolean onTouch(View v, MotionEvent e) {
                // Unless this ListView is the content list on screen 11, section 3, with no dialog
                // on top and a non-empty music list, the pending swipe is disarmed and the event
                // passes through.
                if (activity.contentList != listView || activity.currentScreen != 11 || activity.currentSection != 3
                        || activity.dialogStack.top() != null
                        || activity.musicItems == null
                        || activity.musicItems.isEmpty()) {
                    this.swipeState.wrap = false;
                    return false;
                }
                int action = e.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    startScroll[0] = activity.musicGeneration;
                    float x = e.getRawX();
                    float y = e.getRawY();
                    // canScrollVertically(-1) is false at the top edge, so canScrollDown is true
                    // there; in the same way, canScrollUp is true at the bottom edge.
                    boolean canScrollDown = !listView.canScrollVertically(-1);
                    boolean canScrollUp = !listView.canScrollVertically(1);
                    this.swipeState.scale = x;
                    this.swipeState.offset = y;
                    this.swipeState.fill = canScrollDown;
                    this.swipeState.pinned = canScrollUp;
                    this.swipeState.wrap = true;
                    return false;
                }
                // A second finger or a cancel disarms the swipe, so a multi-touch or interrupted
                // gesture never pages.
                if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_CANCEL) {
                    this.swipeState.wrap = false;
                    return false;
                }
                // ACTION_MOVE and other actions leave the armed state as it is.
                if (action != MotionEvent.ACTION_UP) {
                    return false;
                }
                float endX = e.getRawX();
                float endY = e.getRawY();
                boolean canScrollDown = !listView.canScrollVertically(-1);
                boolean canScrollUp = !listView.canScrollVertically(1);
                int direction = 0;
                // A mostly vertical swipe counts only if the list was at the same edge when it started and ended.
                if (this.swipeState.wrap) {
                    this.swipeState.wrap = false;
                    float dx = endX - this.swipeState.scale;
                    float dy = endY - this.swipeState.offset;
                    // With slop 8, a swipe of dx 10 and dy -50 passes both tests, and it pages
                    // forward with direction 1 only if the list was at the bottom edge at both
                    // ACTION_DOWN and ACTION_UP. Math.max keeps the threshold at least 1 when slop
                    // is 0.
                    if (Math.abs(dy) <= Math.max(1, slop) || Math.abs(dy) <= Math.abs(dx)) {
                        direction = 0;
                    } else if (dy < 0 && this.swipeState.pinned && canScrollUp) {
                        direction = 1;
                    } else if (dy > 0 && this.swipeState.fill && canScrollDown) {
                        direction = -1;
                    } else {
                        direction = 0;
                    }
                }
                // If musicGeneration changed between ACTION_DOWN and ACTION_UP, no page change is
                // made.
                if (startScroll[0] == activity.musicGeneration) {
                    if (direction != 0) {
                        return activity.pageScroll(direction);
                    }
                }
                return false;
            }
        }
