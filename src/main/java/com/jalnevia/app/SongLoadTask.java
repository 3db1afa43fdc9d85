/*
 * Reloads one page of an album's track list in the background, then resumes playback of the last
 * song from it. The result is used only if the screen still matches the snapshot taken when the
 * task was created and ensureReady returns true. The last song is looked up in the fresh list. If
 * found, the list becomes the playlist at that index; if not, the task shows the list for manual
 * choice, resumes from the saved record, or plays the last song alone. Except in the manual-choice
 * case, it then plays the playlist entry at playIndex.
 */
package com.jalnevia.app;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public final class SongLoadTask extends AsyncTask<Void, Void, MainActivity.TrackListResult> {
    /**
     * Set only in doInBackground when loading throws; onPostExecute uses it to tell a failure from
     * a page without the song.
     */
    public boolean loadFailed;
    public final MainActivity activity;
    public final MainActivity.SongInfo album;
    public final int page;
    public final PlaylistApi guard;
    public final MainActivity.Account account;
    /**
     * The two generation counters, the views and the pending resume target are snapshots compared
     * against the activity in onPostExecute.
     */
    public final int viewGeneration;
    public final int listGeneration;
    public final View listView;
    public final View statusView;
    public final MainActivity.SongInfo resumeTarget;
    public final MainActivity.SongInfo lastSong;
    public final boolean allowFallback;
    public final MainActivity.PlaybackCallback playback;
    public final MainActivity.ListenRecord record;

    public SongLoadTask(MainActivity activity, MainActivity.SongInfo album, int page, PlaylistApi guard, MainActivity.Account account, int viewGeneration, int listGeneration, ListView listView, TextView statusView, MainActivity.SongInfo resumeTarget, MainActivity.SongInfo lastSong, boolean allowFallback, MainActivity.PlaybackCallback playback, MainActivity.ListenRecord record) {
        this.activity = activity;
        this.album = album;
        this.page = page;
        this.guard = guard;
        this.account = account;
        this.viewGeneration = viewGeneration;
        this.listGeneration = listGeneration;
        this.listView = listView;
        this.statusView = statusView;
        this.resumeTarget = resumeTarget;
        this.lastSong = lastSong;
        this.allowFallback = allowFallback;
        this.playback = playback;
        this.record = record;
    }

    @Override
    public final MainActivity.TrackListResult doInBackground(Void... voidArr) {
        try {
            return this.activity.loadTrackList(this.album, this.page, null);
        } catch (Exception unused) {
            this.loadFailed = true;
            // The failure is not rethrown; an empty TrackListResult for the page lets
            // onPostExecute take its not-found paths.
            return new MainActivity.TrackListResult(this.page);
        }
    }

    @Override
    public final void onPostExecute(MainActivity.TrackListResult trackListResult) {
        // If the guard reports its host inactive, the result is dropped.
        if (this.guard.isHostActive()) {
            // 只在界面状态仍与发起请求时一致时才处理结果
            if (this.activity.isAccountCurrent(this.account) && this.viewGeneration == this.activity.musicGeneration && this.listGeneration == this.activity.listGeneration && this.listView == this.activity.contentList && this.statusView == this.activity.statusView && this.activity.pendingResume == this.resumeTarget && this.activity.currentSection == 3 && this.activity.musicTab == 12 && this.activity.dialogStack.top() == null && !this.activity.isFinishing() && !this.activity.isDestroyed()) {
                // When ensureReady returns false, nothing more happens here; it is passed the
                // TaskDispatchRunnable2 built from this task and the result.
                if (this.activity.ensureReady(new TaskDispatchRunnable2(this, trackListResult, 0), null)) {
                    ArrayList<MainActivity.SongInfo> arrayList = trackListResult == null ? new ArrayList<>() : trackListResult.tracks;
                    int i = -1;
                    int index = 0;
                    while (true) {
                        if (index >= arrayList.size()) {
                            break;
                        }
                        MainActivity.SongInfo track = arrayList.get(index);
                        // A track matches when its source equals the last song's after nullToEmpty
                        // and isSameSource accepts the item and sub ids; the first match wins.
                        if (track != null && MediaMatchUtils.nullToEmpty(track.source).equals(MediaMatchUtils.nullToEmpty(this.lastSong.source)) && MediaMatchUtils.isSameSource(track.itemId, track.subId, this.lastSong.itemId, this.lastSong.subId)) {
                            i = index;
                            break;
                        }
                        index++;
                    }
                    if (this.loadFailed || i < 0) {
                        // Reached only when a load succeeds but lacks the song. With fallback
                        // allowed, the fresh list is shown from index 0 and the task returns
                        // without playing.
                        if (!this.loadFailed && this.allowFallback) {
                            this.activity.playlist = arrayList;
                            this.activity.playIndex = 0;
                            this.activity.currentAlbum = this.album;
                            this.activity.currentAlbumId = this.activity.currentAlbum.id;
                            this.activity.currentPage = this.page;
                            this.activity.playlistSize = this.activity.playlist.size();
                            MainActivity.applyTrackList(this.activity, trackListResult, this.page, this.playback);
                            this.activity.listLoading = false;
                            this.activity.listReady = true;
                            this.activity.pendingResume = null;
                            this.activity.pendingQuery = "";
                            this.activity.updateListView(true);
                            this.activity.refreshList();
                            this.activity.showToast("最新目录中未找到上次的歌曲，请选择要播放的内容。");
                            return;
                        } else if (!this.loadFailed || !this.allowFallback || !this.activity.resumeFromRecord(this.playback, this.record, this.lastSong)) {
                            this.activity.startPlayback(new MainActivity.PlaybackCallback(new ArrayList<>(Arrays.asList(this.lastSong)), 0, this.album.source, "song", "", 1, 1, this.album, 1, 1, 1, true));
                        } else {
                            this.activity.showToast("目录暂时读取失败，使用已保存的播放记录继续。");
                        }
                    } else {
                        // On a match, the fresh list becomes the playlist positioned at the match,
                        // and the playback callback is passed on only when fallback is allowed.
                        this.activity.playlist = arrayList;
                        this.activity.playIndex = i;
                        this.activity.currentAlbum = this.album;
                        this.activity.currentAlbumId = this.activity.currentAlbum.id;
                        this.activity.currentPage = this.page;
                        this.activity.playlistSize = this.activity.playlist.size();
                        this.activity.playType = "song";
                        MainActivity.applyTrackList(this.activity, trackListResult, this.page, this.allowFallback ? this.playback : null);
                    }
                    this.activity.currentAlbum = this.album;
                    this.activity.lastAlbum = this.album;
                    this.activity.lastGuard = this.guard;
                    // Plays playIndex of the activity's current playlist: the match found above, or
                    // the song the not-found branches queued (startPlayback, resumeFromRecord), now
                    // from its saved position.
                    MainActivity.SongInfo song = this.activity.playlist.get(this.activity.playIndex);
                    String str = MainActivity.ApiClient.resolveUrl(song);
                    // An empty resolved URL leaves the song's existing url unchanged.
                    if (!str.isEmpty()) {
                        song.url = str;
                    }
                    this.activity.playSong(this.record, song, true, false);
                }
            }
        }
    }
}
