/*
 * On every scroll of the episode list in screen mode 2, chooses the episode to focus. It keeps the
 * current episode if that episode falls inside the visible display range, and otherwise takes the
 * first visible row.
 */
package com.jalnevia.app;

import android.widget.AbsListView;

public final class ListScrollListener implements AbsListView.OnScrollListener {
    public final MainActivity activity;

    public ListScrollListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        MainActivity activity = this.activity;
        if (activity.screenMode != 2) {
            return;
        }
        if (activity.isEpisodeListShown() == false) {
            return;
        }
        int size = activity.episodeList.episodes.size();
        int first = Math.max(0, firstVisibleItem);
        // If the reported first row lies past the episode count, this falls back to the current
        // episode's display index, clamped to 0.
        if (first >= size) {
            first = Math.max(0, activity.displayIndexOf(activity.currentEpisode));
        }
        // Zero visible rows still yields a one-row window, and end is capped at size. For example,
        // first 8 with 5 visible rows and size 10 gives end min(10, 13) = 10.
        int end = visibleItemCount > 0 ? first + visibleItemCount : first + 1;
        end = Math.min(size, end);
        // Keep the current episode focused while it is still on screen.
        int selected = activity.displayIndexOf(activity.currentEpisode);
        int value = selected >= first && selected < end ? selected : first;
        activity.setFocusedEpisode(activity.episodeAtDisplayIndex(value));
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
