/*
 * Runs one step chosen by step: 0 schedules a debounced statistics export for a TimerPage, 1 looks
 * up a saved listen record for a song, and any other value restores playback from that record.
 * Step 1 moves on by building a step-2 PlaybackTask. Each step first checks isCurrent and does
 * nothing when it is false.
 */
package com.jalnevia.app;

import android.os.AsyncTask;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public final class PlaybackTask implements Runnable {
    public final int step;
    public final Object activity;
    public final BooleanSupplier isCurrent;
    public final Object item;
    public final Object entry;
    public final Object api;
    public final Object config;

    /**
     * Used for steps 1 and 2; obj is the previous song in step 1 and the listen record in step 2.
     */
    public PlaybackTask(MainActivity activity, BooleanSupplier isCurrent, MainActivity.SongInfo song, Object obj, PlaylistApi api, MainActivity.Account account, int step) {
        this.step = step;
        this.activity = activity;
        this.isCurrent = isCurrent;
        this.item = song;
        this.entry = obj;
        this.api = api;
        this.config = account;
    }

    /**
     * Always step 0; hintView is stored in the api field and adapter in config, and run reads them
     * back from those same fields.
     */
    public PlaybackTask(TimerPage page, ActivityAliveCheck isCurrent, AccountStore store, TextView statusView, TimerPage.RecordAdapter adapter, TextView hintView) {
        this.step = 0;
        this.activity = page;
        this.isCurrent = isCurrent;
        this.item = store;
        this.entry = statusView;
        this.config = adapter;
        this.api = hintView;
    }

    @Override
    public final void run() {
        switch (this.step) {
            case 0: {
                TimerPage page = (TimerPage) this.activity;
                BooleanSupplier isCurrent = this.isCurrent;
                AccountStore store = (AccountStore) this.item;
                TextView statusView = (TextView) this.entry;
                TimerPage.RecordAdapter adapter = (TimerPage.RecordAdapter) this.config;
                TextView hintView = (TextView) this.api;
                if (isCurrent.getAsBoolean()) {
                    // The raised epoch and the current session generation go into the new
                    // ActiveViewCheck.
                    int epoch = ++page.epoch;
                    int rangeIndex = page.rangeIndex;
                    DateRanges.DateRange range = page.range;
                    ActiveViewCheck check = new ActiveViewCheck(page, epoch, page.rootLayout, page.account, SessionManager.generation);
                    Future refreshFuture = page.refreshFuture;
                    if (refreshFuture != null) {
                        // cancel(true) may also interrupt an export that has already started.
                        refreshFuture.cancel(true);
                    }
                    // Debounce: only the latest request within 120 ms is exported.
                    page.refreshFuture = TimerPage.SCHEDULER.schedule(new StatsExportTask(page, store, check, page.account, rangeIndex, range, statusView, adapter, hintView), 120L, TimeUnit.MILLISECONDS);
                }
                return;
            }
            case 1: {
                MainActivity page = (MainActivity) this.activity;
                MainActivity.SongInfo song = (MainActivity.SongInfo) this.item;
                MainActivity.SongInfo previous = (MainActivity.SongInfo) this.entry;
                PlaylistApi api = (PlaylistApi) this.api;
                MainActivity.Account account = (MainActivity.Account) this.config;
                BooleanSupplier isCurrent = this.isCurrent;
                if (isCurrent.getAsBoolean()) {
                    MainActivity.ListenRecord record = MediaMatchUtils.findMatchingAlbum(song, page.listenRecords());
                    // With no matching record, restoring stops, the page switches to manual
                    // browsing and the song list loads from page 1.
                    if (record == null) {
                        page.restoringPlayback = false;
                        page.browsingManually = true;
                        // Album and playlist state is reset only when a previous song exists.
                        if (previous != null) {
                            page.currentAlbum = null;
                            page.currentAlbumId = "";
                            page.playlist = new ArrayList<>();
                            page.refreshPlaylist(false);
                            page.currentSong = song;
                        }
                        page.loadSongList(song, 1, false, -1);
                    } else {
                        if (previous != null) {
                            page.showStatus("正在验证播放权限", false);
                        }
                        PlaybackTask next = new PlaybackTask(page, isCurrent, song, record, api, account, 2);
                        // The step-2 task runs here only if ensureReady returns true; it is also
                        // passed to ensureReady as an argument.
                        if (page.ensureReady(next, null)) {
                            next.run();
                        }
                    }
                }
                return;
            }
            default: {
                MainActivity page = (MainActivity) this.activity;
                MainActivity.SongInfo song = (MainActivity.SongInfo) this.item;
                MainActivity.ListenRecord record = (MainActivity.ListenRecord) this.entry;
                PlaylistApi api = (PlaylistApi) this.api;
                MainActivity.Account account = (MainActivity.Account) this.config;
                if (this.isCurrent.getAsBoolean()) {
                    MainActivity.SongInfo lastSong = MainActivity.songOf(record);
                    // A record is usable only when its song has a non-empty primary or secondary
                    // id; orDefault turns null ids into empty strings.
                    if (lastSong != null && (!MainActivity.orDefault(lastSong.primaryId, "").isEmpty() || !MainActivity.orDefault(lastSong.secondaryId, "").isEmpty())) {
                        MainActivity.PlaybackCallback callback = MainActivity.playbackOf(record.contextJson);
                        boolean sameAlbum;
                        if (callback != null && MediaMatchUtils.isSameAlbum(song, callback.album)) {
                            sameAlbum = true;
                        } else {
                            sameAlbum = false;
                        }
                        // The saved page is used only for the same album and never below 1: saved
                        // page 4 gives 4, saved page 0 gives 1, a different album gives 1.
                        int startPage = sameAlbum ? Math.max(1, callback.page) : 1;
                        MainActivity.SongInfo restored = page.restoreSong(record, song);
                        // When restoreSong returns null, this step ends here.
                        if (restored != null) {
                            // The generation counters are read now, so the load task receives
                            // their values at launch.
                            int progressSeconds = page.musicGeneration;
                            int listPosition = page.listGeneration;
                            ListView listView = page.contentList;
                            TextView text = page.statusView;
                            page.showStatus("正在恢复节目列表", false);
                            new SongLoadTask(page, song, startPage, api, account, progressSeconds, listPosition, listView, text, restored, lastSong, sameAlbum, callback, record).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                        }
                    } else {
                        page.showMessage("上次的歌曲信息不完整，请从收藏目录选择播放。");
                        page.loadSongList(song, 1, false, -1);
                    }
                }
                return;
            }
        }
    }
}
