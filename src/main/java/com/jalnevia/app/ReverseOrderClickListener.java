/*
 * Toggles whether episodes are displayed in reverse order, but only on screen mode 2 with a
 * non-empty episode list. It then moves the current episode to one end, re-renders the list and
 * shows a status message for the new order.
 */
package com.jalnevia.app;

import android.view.View;

public final class ReverseOrderClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public ReverseOrderClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        MainActivity activity = this.activity;
        if (activity.screenMode != 2
                || activity.episodeList == null
                || activity.episodeList.episodes == null
                || activity.episodeList.episodes.size() == 0) {
            return;
        }
        activity.episodesReversed = !activity.episodesReversed;
        // The current episode becomes the last index when reversed and 0 otherwise. For example,
        // 12 episodes reversed gives 11.
        activity.currentEpisode = activity.episodesReversed ? activity.episodeList.episodes.size() - 1 : 0;
        activity.renderList();
        activity.showStatus(
                activity.episodesReversed ? "剧集已按倒序显示。"
                        : "剧集已按正序显示。", true);
    }
}
