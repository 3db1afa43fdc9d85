/*
 * Moves focus to the list row at a given adapter position, but only while the screen session and
 * listGeneration are still those captured when it was posted and the list is shown.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.ListView;

public final class DelayedViewScrollRunnable implements Runnable {
    public final MainActivity activity;
    public final long sessionId;
    public final int expectedKind;
    public final ListView listView;
    public final int position;

    public DelayedViewScrollRunnable(int expectedKind, int position, long sessionId, ListView listView, MainActivity activity) {
        this.activity = activity;
        this.sessionId = sessionId;
        this.expectedKind = expectedKind;
        this.listView = listView;
        this.position = position;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        if (!activity.screenSession.isCurrent(sessionId)) {
            return;
        }
        if (activity.listGeneration != expectedKind) {
            return;
        }
        if (!listView.isShown()) {
            return;
        }
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        // Visible children are numbered from the first visible position: position 7 with row 5 on
        // top is child 2.
        View itemView = listView.getChildAt(position - firstVisiblePosition);
        if (itemView == null) {
            // If that row is not on screen, the list itself takes focus instead.
            itemView = listView;
        }
        activity.requestFocusFor(itemView);
    }
}
