package com.jalnevia.app;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Loads one page of an album's tracks and resumes at lastSong. The result is dropped unless the
 * account, generations, views, pending resume, screen mode 3 and tab 12 all still match the
 * request.
 */
public final class SongLoadTask extends AsyncTask<Void, Void, MainActivity.TrackListResult> {
    public boolean loadFailed;
    public final MainActivity activity;
    public final MainActivity.SongInfo album;
    public final int page;
    public final PlaylistApi guard;
    public final MainActivity.Account account;
    public final int viewGeneration;
    public final int listGeneration;
    public final View listView;
    public final View statusView;
    public final MainActivity.SongInfo resumeTarget;
    public final MainActivity.SongInfo lastSong;
    public final boolean allowFallback;
    public final MainActivity.PlaybackCallback playback;
    public final MainActivity.ListenRecord record;

    public SongLoadTask(MainActivity mainActivity, MainActivity.SongInfo z, int i, PlaylistApi guard, MainActivity.Account v, int i2, int i3, ListView listView, TextView textView, MainActivity.SongInfo z2, MainActivity.SongInfo z3, boolean z4, MainActivity.PlaybackCallback t, MainActivity.ListenRecord k1) {
        this.activity = mainActivity;
        this.album = z;
        this.page = i;
        this.guard = guard;
        this.account = v;
        this.viewGeneration = i2;
        this.listGeneration = i3;
        this.listView = listView;
        this.statusView = textView;
        this.resumeTarget = z2;
        this.lastSong = z3;
        this.allowFallback = z4;
        this.playback = t;
        this.record = k1;
    }

    /**
     * Any load exception sets loadFailed and returns a result built from the page alone, so
     * onPostExecute always receives a result.
     */
    @Override
    public final MainActivity.TrackListResult doInBackground(Void... voidArr) {
        try {
            return this.activity.loadTrackList(this.album, this.page, null);
        } catch (Exception unused) {
            this.loadFailed = true;
            return new MainActivity.TrackListResult(this.page);
        }
    }

    @Override
    public final void onPostExecute(MainActivity.TrackListResult trackListResult) {
        MainActivity.TrackListResult trackListResult2 = trackListResult;
        if (this.guard.isHostActive()) {
            // 只在界面状态仍与发起请求时一致时才处理结果
            if (this.activity.isAccountCurrent(this.account) && this.viewGeneration == this.activity.musicGeneration && this.listGeneration == this.activity.listGeneration && this.listView == this.activity.contentList && this.statusView == this.activity.statusView && this.activity.pendingResume == this.resumeTarget && this.activity.currentSection == 3 && this.activity.musicTab == 12 && this.activity.dialogStack.top() == null && !this.activity.isFinishing() && !this.activity.isDestroyed()) {
                // When ensureReady returns false, nothing more happens here. The runnable passed
                // to it carries this task and the same result.
                if (this.activity.ensureReady(new TaskDispatchRunnable2(this, trackListResult2, 0), null)) {
                    // A null result is treated as an empty track list.
                    ArrayList<MainActivity.SongInfo> arrayList = trackListResult2 == null ? new ArrayList<>() : trackListResult2.tracks;
                    int i = -1;
                    int index = 0;
                    while (true) {
                        if (index >= arrayList.size()) {
                            break;
                        }
                        MainActivity.SongInfo z2 = arrayList.get(index);
                        // The first track with the same source and a matching item/sub id pair
                        // wins. lastSong is dereferenced for every non-null track, so it must not
                        // be null.
                        if (z2 != null && z2.source.equals(this.lastSong.source) && MediaMatchUtils.isSameSource(z2.itemId, z2.subId, this.lastSong.itemId, this.lastSong.subId)) {
                            i = index;
                            break;
                        }
                        index++;
                    }
                    // If the load succeeded but the song is missing and fallback is allowed, the
                    // fresh list is shown from its first item and the user is asked to choose.
                    if (this.loadFailed || i < 0) {
                        if (!this.loadFailed && this.allowFallback) {
                            MainActivity mainActivity = this.activity;
                            mainActivity.playlist = arrayList;
                            mainActivity.playIndex = 0;
                            mainActivity.currentAlbum = this.album;
                            mainActivity.currentAlbumId = mainActivity.currentAlbum.id;
                            MainActivity mainActivity2 = this.activity;
                            mainActivity2.currentPage = this.page;
                            mainActivity2.playlistSize = mainActivity2.playlist.size();
                            MainActivity mainActivity3 = this.activity;
                            MainActivity.applyTrackList(mainActivity3, trackListResult2, this.page, this.playback);
                            MainActivity mainActivity4 = this.activity;
                            mainActivity4.listLoading = false;
                            mainActivity4.listReady = true;
                            mainActivity4.pendingResume = null;
                            mainActivity4.pendingQuery = "";
                            mainActivity4.updateListView(true);
                            this.activity.refreshList();
                            this.activity.showToast("最新目录中未找到上次的歌曲，请选择要播放的内容。");
                            return;
                        } else if (!this.loadFailed || !this.allowFallback || !this.activity.resumeFromRecord(this.playback, this.record, this.lastSong)) {
                            this.activity.startPlayback(new MainActivity.PlaybackCallback(new ArrayList<>(Arrays.asList(this.lastSong)), 0, this.album.source, "song", "", 1, 1, this.album, 1, 1, 1, true));
                        } else {
                            this.activity.showToast("目录暂时读取失败，使用已保存的播放记录继续。");
                        }
                    } else {
                        // When found, this page becomes the playlist positioned on the match. The
                        // playback callback is passed on only when fallback is allowed.
                        MainActivity mainActivity5 = this.activity;
                        mainActivity5.playlist = arrayList;
                        mainActivity5.playIndex = i;
                        mainActivity5.currentAlbum = this.album;
                        mainActivity5.currentAlbumId = mainActivity5.currentAlbum.id;
                        MainActivity mainActivity6 = this.activity;
                        mainActivity6.currentPage = this.page;
                        mainActivity6.playlistSize = mainActivity6.playlist.size();
                        MainActivity mainActivity7 = this.activity;
                        mainActivity7.playType = "song";
                        MainActivity.applyTrackList(mainActivity7, trackListResult2, this.page, this.allowFallback ? this.playback : null);
                    }
                    MainActivity mainActivity8 = this.activity;
                    mainActivity8.currentAlbum = this.album;
                    mainActivity8.lastAlbum = this.album;
                    mainActivity8.lastGuard = this.guard;
                    // Plays playIndex of the activity's current playlist: the match found above, or
                    // the song the not-found branches queued (startPlayback, resumeFromRecord), now
                    // from its saved position.
                    MainActivity.SongInfo z3 = mainActivity8.playlist.get(mainActivity8.playIndex);
                    String str = MainActivity.ApiClient.resolveUrl(z3);
                    // An empty resolved URL keeps the track's existing url.
                    if (!str.isEmpty()) {
                        z3.url = str;
                    }
                    this.activity.playSong(this.record, z3, true, false);
                }
            }
        }
    }
}
