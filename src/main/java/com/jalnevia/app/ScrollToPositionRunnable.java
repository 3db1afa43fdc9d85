/*
 * Restores a list selection after a reload. When the screen session, list and generation still
 * match, it selects the row holding the target item and focuses the list, then after 250 ms
 * focuses a view inside that row. Both steps recheck the session and generation, since the list
 * may be rebuilt in between.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.ListView;

public final class ScrollToPositionRunnable implements Runnable {

    public final MainActivity activity;
    public final long itemId;
    public final ListView listView;
    public final int expectedGeneration;
    public final int position;

    public ScrollToPositionRunnable(int expectedGeneration, int position, long itemId, ListView listView, MainActivity activity) {
        this.activity = activity;
        this.itemId = itemId;
        this.listView = listView;
        this.expectedGeneration = expectedGeneration;
        this.position = position;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        if (!activity.screenSession.isCurrent(this.itemId)) return;
        ListView primary = activity.contentList;
        ListView secondary = this.listView;
        // The list must still be the activity's contentList, and the section, screen and
        // listGeneration must equal the values this restore was created for.
        if (primary == secondary && activity.currentSection == 3 && activity.currentScreen == 11 && activity.listGeneration == expectedGeneration) {
            int resolved = MainActivity.indexOfItem(position, activity.musicItems);
            // A negative result from indexOfItem means the item is no longer in musicItems, so
            // nothing is selected.
            if (resolved < 0) return;
            secondary.setSelection(resolved);
            secondary.requestFocus();
            // Focus the matching child once the list has laid out the new selection
            secondary.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    if (!activity.screenSession.isCurrent(itemId)) return;
                    ListView primary = activity.contentList;
                    ListView secondary = listView;
                    if (primary == secondary && activity.listGeneration == expectedGeneration) {
                        int first = secondary.getFirstVisiblePosition();
                        // The child index counts from the first visible row: with resolved 12 and
                        // first visible 10, child 2 is used; a row scrolled above the top gives a
                        // negative offset and is skipped.
                        int offset = resolved - first;
                        View child = offset < 0 ? null : secondary.getChildAt(offset);
                        if (child == null) return;
                        View spinner = MainActivity.findTargetView(child, position);
                        if (spinner != null) activity.requestFocusFor(spinner);
                    }
                }
            }, 250L);
        }
    }
}
