/*
 * Applies a value in one of two ways chosen by mode. Mode 0 opens an album for playback in
 * MainActivity. Any other mode records an HTTP connection as the active one and registers it with
 * a canceller.
 */
package com.jalnevia.app;

import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;

public final class ResultConsumer implements Consumer {
    public final Object owner;
    public final Object state;
    public final int mode;
    public ResultConsumer(Object owner, Object state, int mode) {
        this.owner = owner;
        this.state = state;
        this.mode = mode;
    }
    @Override
    public final void accept(Object value) {
        switch (mode) {
            case 0:
                MainActivity_playSong((MainActivity) owner,
                    (PlaylistApi) state, (MainActivity.SongInfo) value);
                break;
            default:
                MainActivity_setActiveConnection((HttpURLConnection[]) owner,
                    (RequestCanceller) state, (HttpURLConnection) value);
                break;
        }
    }

    /**
     * Does nothing once the sync's host is inactive. Otherwise it bumps musicGeneration and clears
     * the personal playlist and list state. It then either shows an empty song list, when no
     * listen record matches, or keeps the current screen and remembers the record to resume. A
     * PlaybackTask is posted to the main handler with a ListStateCondition holding the generation
     * and list page captured here.
     */
    private static void MainActivity_playSong(MainActivity host,
            PlaylistApi sync,
            MainActivity.SongInfo song) {
        if (!sync.isHostActive()) {
            return;
        }
        host.setBusy(true);
        MainActivity.Account account = host.currentAccount();
        host.musicGeneration++;
        host.personalPlaylistId = "";
        host.personalPlaylistName = "";
        host.currentAlbumId = MainActivity.orDefault(song.id, "").trim();
        host.musicItems.clear();
        host.resumePosition = -1L;
        host.currentAlbum = song;
        host.activeSync = sync;
        host.currentSong = song;
        MainActivity.SongInfo resumed = MainActivity.songOf(MediaMatchUtils.findMatchingAlbum(song, host.listenRecords()));
        // With no matching record, playback starts from an empty playlist at index 0 and the
        // album's song list is shown at once.
        if (resumed == null) {
            host.playlist = new ArrayList<>();
            host.playIndex = 0;
            host.playlistSize = 0;
            host.showSongListPage(song.title);
            host.refreshPlaylist(false);
            host.currentSong = song;
            host.showStatus("正在同步播放进度", true);
        } else {
            // The song the restore continues at; the check below (ListStateCondition) compares it.
            host.pendingResume = resumed;
            host.showStatus("正在同步播放进度", false);
        }
        ListView listView = host.contentList;
        TextView statusView = host.statusView;
        int generation = host.musicGeneration;
        int pageIndex = host.listGeneration;
        ListStateCondition handler = new ListStateCondition(host, sync, account, listView, generation, pageIndex, resumed, statusView);
        host.mainHandler.post(new PlaybackTask(host, handler, song, resumed, sync, account, 1));
    }

    /**
     * Sets active[0] before any check, so it points at this connection even when the request is
     * cancelled. Under the canceller's lock, a prior cancel or an interrupted thread disconnects
     * the connection and throws CancellationException to the caller; otherwise the connection is
     * added to the canceller's connections.
     */
    private static void MainActivity_setActiveConnection(HttpURLConnection[] active,
            RequestCanceller cancellation,
            HttpURLConnection connection) {
        active[0] = connection;
        if (cancellation != null) {
            synchronized (cancellation) {
                if (cancellation.cancelled || Thread.currentThread().isInterrupted()) {
                    connection.disconnect();
                    throw new CancellationException();
                }
                cancellation.connections.add(connection);
            }
        }
    }
}
