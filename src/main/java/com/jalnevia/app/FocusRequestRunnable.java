/*
 * Moves focus to one row of a ListView, or to the list itself when that row has no child view, but
 * only while the activity still shows this same list on screen 2.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.ListView;

public final class FocusRequestRunnable implements Runnable {
    public final MainActivity activity;
    public final ListView list;
    public final int position;

    public FocusRequestRunnable(int i, ListView listView, MainActivity mainActivity) {
        this.activity = mainActivity;
        this.list = listView;
        this.position = i;
    }

    @Override
    public final void run() {
        if (this.activity.mainList == this.list && this.activity.currentScreen == 2) {
            // Children are indexed from the first visible row. Position 12 with first visible row
            // 10 gives child 2; a row above the visible range gives a negative index, so null is
            // used and the list is focused.
            int i = this.position - this.list.getFirstVisiblePosition();
            View childAt = i < 0 ? null : this.list.getChildAt(i);
            if (childAt != null) {
                childAt.requestFocus();
            } else {
                this.list.requestFocus();
            }
        }
    }
}
