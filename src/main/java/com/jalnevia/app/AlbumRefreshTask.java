/*
 * Reloads an album's track list in the background and, on the UI thread, switches playback to the
 * track a saved listen record points at. doInBackground calls activity.loadTrackList and stores
 * any throwable in error. onPostExecute checks that the request id and screen state still match.
 * It then either rebuilds the activity's playlist fields and starts playback, or falls back to the
 * saved record when loading failed or the track was not found. The task reads and writes many
 * MainActivity fields, so it relies on onPostExecute running on the UI thread after
 * doInBackground.
 */
package com.jalnevia.app;

import ai.onnxruntime.a_2;
import android.os.AsyncTask;

import java.util.ArrayList;

public final class AlbumRefreshTask extends AsyncTask<Void, Void, MainActivity.TrackListResult> {
    public final MainActivity activity;

    public final MainActivity.SongInfo track;

    public final int position;

    /**
     * The constructor sets this to true, so whether the resume branch runs is decided by the
     * section, tab and pendingResume checks in onPostExecute.
     */
    public final boolean resumeFlag;

    public final MainActivity.SongInfo currentTrack;

    /**
     * Compared with activity.songListRequestId when results arrive; if the activity has moved on
     * to another id, this task's result is dropped.
     */
    public final int requestId;

    public final MainActivity.ListenRecord album;

    public final MainActivity.SongInfo fallbackTrack;

    public final int startIndex;

    public final MainActivity.PlaybackCallback callback;

    /**
     * Written on the background thread in doInBackground and read in onPostExecute, which
     * AsyncTask runs only after doInBackground has returned.
     */
    public Throwable error;

    public AlbumRefreshTask(final MainActivity mainActivity, final MainActivity.SongInfo songInfo, final int page,
                            final MainActivity.SongInfo resumeTrack, final int requestId,
                            final MainActivity.ListenRecord record, final MainActivity.SongInfo recordedTrack,
                            final int index, final MainActivity.PlaybackCallback playbackCallback) {
        activity = mainActivity;
        track = songInfo;
        position = page;
        resumeFlag = true;
        currentTrack = resumeTrack;
        this.requestId = requestId;
        album = record;
        fallbackTrack = recordedTrack;
        startIndex = index;
        callback = playbackCallback;
    }

    @Override
    public MainActivity.TrackListResult doInBackground(final Void... options) {
        try {
            return activity.loadTrackList(track, position, null);
        } catch (Throwable e) {
            error = e;
            // Returning a result instead of rethrowing lets onPostExecute run and take the failure
            // branch, because error is now non-null.
            return new MainActivity.TrackListResult(position);
        }
    }

    @Override
    public void onPostExecute(MainActivity.TrackListResult pagedTracks) {
        // Playback refresh needs tab 16 with section 3 or 1. Resume refresh needs tab 12, section
        // 3, and pendingResume must still be the same object as currentTrack (identity, not
        // equals).
        boolean expectedPlaybackRefresh = activity.musicTab == 16 && (activity.currentSection == 3 ||
                activity.currentSection == 1);
        boolean expectedResumeRefresh = resumeFlag && activity.currentSection == 3 && activity.musicTab == 12 &&
                activity.pendingResume == currentTrack;
        // Ignore results of outdated requests or when the screen has changed meanwhile
        if (requestId != activity.songListRequestId || !expectedPlaybackRefresh && !expectedResumeRefresh) {
            return;
        }
        // A null result becomes an empty list, which fails the size check below and routes to the
        // failure branch.
        ArrayList<MainActivity.SongInfo> refreshedTracks = pagedTracks == null
                ? new ArrayList<MainActivity.SongInfo>() : pagedTracks.tracks;
        int refreshedIndex = MainActivity.findRecordIndex(refreshedTracks, album, fallbackTrack, startIndex);
        // Success needs no error, a non-empty list and a found index; with error still null, a
        // negative index is what the failure log reports as recorded_item_not_found.
        if (error == null && refreshedTracks != null && refreshedTracks.size() != 0 && refreshedIndex >= 0) {
            activity.nextPageToken = "";
            activity.pendingQuery = "";
            // Copying gives the activity its own list object, separate from the one inside the
            // result.
            activity.playlist = new ArrayList<>(refreshedTracks);
            activity.playIndex = refreshedIndex;
            activity.currentAlbum = track;
            activity.currentAlbumId = MainActivity.normalizeId(fallbackTrack.id);
            activity.playType = "song";
            activity.returnTitle = MainActivity.orDefault(track.title, MainActivity.orDefault(album.title, "播放记录"));
            // Pages start at 1: a position of 0 or below gives currentPage 1, while position 3
            // stays 3.
            int normalizedPage = Math.max(1, position);
            activity.currentPage = normalizedPage;
            activity.playlistSize = activity.playlist.size();
            MainActivity.applyTrackList(activity, pagedTracks, position, callback);
            StringBuilder builder = new StringBuilder("source=");
            a_2.n(album.source, "", builder, ", page=");
            MainActivity.logEvent(activity, "listen_history_album_refreshed",
                    builder.append(activity.currentPage).append(", count=").append(activity.playlist.size())
                            .append(", index=").append(activity.playIndex).toString());
            // On a resume refresh, a fresh resume state records the found index and resumeCount
            // goes up before playback; only this call passes true as the last playSong argument.
            if (expectedResumeRefresh) {
                activity.resumeState = activity.createResumeState();
                activity.resumeState.index = refreshedIndex;
                activity.resumeIndex = refreshedIndex;
                activity.resumeCount++;
                activity.playSong(album, activity.playlist.get(activity.playIndex), true, true);
            } else {
                activity.playSong(album, activity.playlist.get(activity.playIndex), true, false);
            }
            return;
        }
        StringBuilder builder = new StringBuilder("source=");
        a_2.n(album.source, "", builder, ", album=");
        MainActivity.logEvent(activity, "listen_history_album_refresh_failed",
                builder.append(MainActivity.truncate(80, album.album))
                        .append(error == null ? ", recorded_item_not_found" :
                                ", error=" + MainActivity.describeError(error)).toString());
        // In the resume case the saved currentTrack is played directly with false as the third
        // argument; otherwise restoreRecordList rebuilds the list from the record and its result
        // becomes that argument.
        if (expectedResumeRefresh) {
            activity.showNotice("最新节目列表暂时读取失败，已使用保存的播放记录", true);
            activity.playSong(album, currentTrack, false, true);
        } else {
            activity.showToast("最新节目列表暂时读取失败，已使用保存的播放记录。");
            boolean hasChannel = activity.restoreRecordList(album, fallbackTrack);
            // The restored playlist entry is used only when playIndex lies inside the list's
            // bounds; otherwise, or when that entry is null, fallbackTrack is played.
            MainActivity.SongInfo trackToPlay = activity.playlist != null
                    && activity.playIndex >= 0 && activity.playIndex < activity.playlist.size()
                    ? activity.playlist.get(activity.playIndex) : fallbackTrack;
            if (trackToPlay == null) {
                trackToPlay = fallbackTrack;
            }
            activity.playSong(album, trackToPlay, hasChannel, false);
        }
    }
}
