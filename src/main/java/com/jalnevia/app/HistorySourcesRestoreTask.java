/*
 * Restores playback of a history entry. The episode sources are loaded from the detail address in
 * the background; then, on the main thread, the task either resumes the matching episode inside
 * those sources or falls back to playing the saved record alone. The generation number and the
 * BooleanSupplier are checked both before loading and after it, so a restore superseded by a newer
 * one does nothing.
 */
package com.jalnevia.app;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

public final class HistorySourcesRestoreTask extends AsyncTask<Void, Void, ArrayList<MainActivity.EpisodeList>> {
    public final MainActivity activity;
    public final int generation;
    public final BooleanSupplier stillCurrent;
    public final String detail;
    public final String play;
    public final MainActivity.ListenItem item;
    public final String ownerKey;
    public final int index;
    /**
     * Set only on the background thread when loading throws. onPostExecute reads it to decide
     * whether to tell the user the full list could not be restored.
     */
    public Throwable error;

    public HistorySourcesRestoreTask(
            MainActivity activity,
            int generation,
            BooleanSupplier stillCurrent,
            String detail,
            String play,
            MainActivity.ListenItem item,
            String ownerKey,
            int index
    ) {
        this.activity = activity;
        this.generation = generation;
        this.stillCurrent = stillCurrent;
        this.detail = detail;
        this.play = play;
        this.item = item;
        this.ownerKey = ownerKey;
        this.index = index;
    }

    @Override public ArrayList<MainActivity.EpisodeList> doInBackground(Void[] params) {
        MainActivity a = activity;
        try {
            // A stale restore returns null without loading anything, and onPostExecute rechecks
            // the same conditions and exits.
            return generation == a.restoreGeneration && stillCurrent.getAsBoolean()
                    ? MainActivity.loadSources(detail)
                    : null;
        } catch (Throwable e) {
            error = e;
            String note = "detail=" + MainActivity.sanitize(detail) +
                    ", play=" + MainActivity.sanitize(play) +
                    ", error=" + MainActivity.describeError(e);
            MainActivity.reportEvent(a, "history_sources_restore_failed", note);
            // A failure is reported with sanitized detail and play values and yields an empty
            // list, which onPostExecute treats as the fallback case.
            return new ArrayList<>();
        }
    }

    @Override public void onPostExecute(ArrayList<MainActivity.EpisodeList> result) {
        MainActivity a = activity;
        if (generation != a.restoreGeneration || !stillCurrent.getAsBoolean()) return;
        // A null or empty result falls back to playing the record directly. The user is told only
        // when an error occurred, not when the source simply has no lists.
        if (result == null || result.size() == 0) {
            a.playItem(item, stillCurrent, true);
            if (error != null) a.announce("未能恢复完整剧集列表，已继续播放当前记录。");
            return;
        }
        // Searches every source for the record's episode by owner key, play address and episode
        // name.
        MainActivity.EpisodeMatch match = MainActivity.findEpisode(result, ownerKey, play, item.episode);
        if (match == null) {
            a.playItem(item, stillCurrent, true);
            a.announce("未找到记录对应的剧集，已继续播放当前记录。");
            return;
        }
        // The order matters: the source list and both indexes are set first, because the episode
        // list and the episode are then read through those indexes.
        a.sources = result;
        a.currentSourceIndex = match.sourceIndex;
        a.episodeIndex = match.episodeIndex;
        a.episodeList = result.get(a.currentSourceIndex);
        a.playingEpisode = a.episodeList.episodes.get(a.episodeIndex);
        a.detailTitle = MainActivity.orDefault(item.title, "播放");
        a.detailUrl = detail;
        a.setNowPlayingTitle(a.detailTitle + " " + MainActivity.episodeTitle(a.playingEpisode, a.episodeIndex),
                false, false, false);
        // historyIndex links the resumed playback to the history position this task was created
        // for.
        a.historyIndex = index;
        a.playEpisode(a.playingEpisode, false);
        // The record goes on with the page (closeVideo saves its position, playEpisode(int) moves it on).
        a.watchRecord = item;
    }
}
