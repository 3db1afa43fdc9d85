/*
 * Scrolls the music list to the entry matching targetValue and, 250 ms later, focuses the matching
 * view inside that row. Each step first checks that the screen session, music generation, list
 * view, section 3, screen 11 and music tab are all still the ones captured when this was posted,
 * so a run after the user moved on does nothing.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

public final class DelayedScrollRunnable implements Runnable {
    public final MainActivity activity;
    public final long sessionId;
    public final int expectedPage;
    public final ListView listView;
    public final int expectedTab;
    public final int targetValue;

    public DelayedScrollRunnable(int expectedPage, int expectedTab, int targetValue, long sessionId, ListView listView, MainActivity activity) {
        this.activity = activity;
        this.sessionId = sessionId;
        this.expectedPage = expectedPage;
        this.listView = listView;
        this.expectedTab = expectedTab;
        this.targetValue = targetValue;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        if (activity.screenSession.isCurrent(sessionId)
                && activity.musicGeneration == expectedPage
                && activity.contentList == listView
                && activity.currentSection == 3
                && activity.currentScreen == 11
                && activity.musicTab == expectedTab) {
            ArrayList<MainActivity.ListEntry> items = activity.musicItems;
            // A negative index means the target is no longer in musicItems, and nothing is
            // scrolled or focused.
            int index = MainActivity.indexOfItem(targetValue, items);
            if (index >= 0) {
                listView.setSelection(index);
                // The second step runs after 250 ms and repeats every check, since the screen can
                // change during that wait.
                listView.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        MainActivity activity = DelayedScrollRunnable.this.activity;
                        if (activity.screenSession.isCurrent(DelayedScrollRunnable.this.sessionId)
                                && activity.musicGeneration == DelayedScrollRunnable.this.expectedPage
                                && activity.contentList == DelayedScrollRunnable.this.listView
                                && activity.currentSection == 3
                                && activity.currentScreen == 11
                                && activity.musicTab == DelayedScrollRunnable.this.expectedTab) {
                            int firstVisiblePosition = DelayedScrollRunnable.this.listView.getFirstVisiblePosition();
                            // getChildAt counts only visible children, so the adapter position is
                            // shifted by the first visible one: row 12 with row 10 on top is child
                            // 2.
                            View itemView = DelayedScrollRunnable.this.listView.getChildAt(index - firstVisiblePosition);
                            // A row that is not laid out on screen gives null, and focus is left
                            // where it is.
                            if (itemView != null) {
                                View titleView = MainActivity.findTargetView(itemView, targetValue);
                                if (titleView != null) {
                                    activity.requestFocusFor(titleView);
                                }
                            }
                        }
                    }
                }, 250L);
            }
        }
    }
}
