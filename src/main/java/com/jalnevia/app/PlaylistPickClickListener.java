package com.jalnevia.app;

import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

/**
 * A tap on one of the playlists PlaylistApi.showPlaylistPicker lists. In "add to playlist" mode
 * the song (or the selected songs) goes into the tapped playlist, one request per song off the
 * main thread (PlaylistAddRunnable), with the refresh button off until its summary arrives.
 * Otherwise the tapped playlist is loaded and opened with its songs (applyPlaylistResult).
 */
public final class PlaylistPickClickListener implements AdapterView.OnItemClickListener {
    public final PlaylistApi owner;
    public final AppDialog dialog;
    public final ArrayList playlists;
    public final boolean selecting;
    public final ArrayList<MainActivity.SongInfo> selectedSongs;
    public final TextView statusView;
    public final Button refreshButton;
    public final MainActivity.SongInfo selectedSong;

    public PlaylistPickClickListener(PlaylistApi owner, AppDialog dialog, ArrayList playlists, boolean selecting,
            ArrayList<MainActivity.SongInfo> selectedSongs, TextView statusView, Button refreshButton,
            MainActivity.SongInfo selectedSong) {
        this.owner = owner;
        this.dialog = dialog;
        this.playlists = playlists;
        this.selecting = selecting;
        this.selectedSongs = selectedSongs;
        this.statusView = statusView;
        this.refreshButton = refreshButton;
        this.selectedSong = selectedSong;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A row left over from an older listing, a paused host or a closed picker does nothing.
        if (position < 0 || position >= playlists.size() || !owner.isHostActive() || !dialog.isActive()) return;
        JSONObject playlist = (JSONObject) playlists.get(position);
        String playlistId = playlist.optString("id");
        if (playlistId.isEmpty()) return;
        if (selecting) {
            ArrayList<MainActivity.SongInfo> songs = selectedSongs != null
                    ? new ArrayList<>(selectedSongs) : new ArrayList<>(Collections.singletonList(selectedSong));
            // One batch per picker at a time; the summary (DeferredAction kind 1) takes the
            // dialog out of the busy set and turns the button on again.
            if (!owner.busyDialogs.add(dialog)) return;
            refreshButton.setEnabled(false);
            TextSetter.setTextIfChanged(statusView, "正在加入歌单《" + playlist.optString("name") + "》……");
            AsyncTask.THREAD_POOL_EXECUTOR.execute(
                    new PlaylistAddRunnable(owner, songs, dialog, statusView, playlistId, refreshButton));
        } else {
            // applyPlaylistResult shows the answer only while this is still the open playlist.
            owner.playlistId = playlistId;
            owner.startSync(dialog, statusView, refreshButton, "GET", "/api/my-playlists/" + playlistId, null,
                    new JsonResultCallback(owner, dialog, statusView, playlistId, 0, 0));
        }
    }
}
