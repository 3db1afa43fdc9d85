/*
 * Handles a pick in the quality dialog for one song. It resolves the chosen option's URL, saves
 * that quality for the song's source, and restarts playback at the current position.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

import java.util.ArrayList;

public final class SourceChoiceListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final ArrayList items;
    public final MainActivity.SongInfo owner;

    public SourceChoiceListener(MainActivity.SongInfo owner, MainActivity activity, ArrayList items) {
        this.activity = activity;
        this.items = items;
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Out-of-range indexes are ignored, and the item list is expected to hold only
        // QualityOption objects.
        if (which >= 0 && which < items.size()) {
            // A dialog left open after the current song changed is stale, so its choice is
            // ignored.
            if (activity.currentSong != owner) {
                return;
            }
            MainActivity.QualityOption option = (MainActivity.QualityOption) items.get(which);
            String url = MainActivity.ApiClient.resolveUrl(option.url);
            // An empty resolved URL means this quality cannot play, so nothing is saved.
            if (url.length() == 0) {
                activity.showMessage("当前音质没有可用播放地址。");
                return;
            }
            // The position is read before the switch; a negative value becomes 0 so the restart
            // begins at the start.
            int position = Math.max(0, PlaybackKeepAliveService.currentPosition());
            try {
                // If saving the preference fails, playback is not restarted, which keeps the
                // stored quality and the audio in step.
                QualityPrefs.saveQuality(activity, owner.source, option);
            } catch (Exception e) {
                activity.showMessage(e.getMessage());
                return;
            }
            activity.setBusy(true);
            activity.startPlayback(owner, position, url, !QualityPrefs.isDefaultQuality(option));
        }
    }
}
