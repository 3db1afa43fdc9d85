/*
 * Handles a playlist sync response and refreshes the playlist dialog from it. It stores the
 * revision in a shared one-element array and parses every playlist into a local list before
 * replacing the shared list's contents. It then binds name-and-count labels to the list view and
 * selects the row for the owner's current playlist id. It finishes by writing a status line that
 * depends on whether playlists exist, on addMode, and on whether selectedSongs is null.
 */
package com.jalnevia.app;

import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlaylistSyncCallback implements PlaylistApi.ResultCallback {

    public final PlaylistApi owner;

    public final long[] revisionHolder;

    public final ArrayList playlists;

    public final ListView playlistView;

    public final AppDialog buttonBar;

    public final TextView statusView;

    public final boolean addMode;

    public final ArrayList selectedSongs;

    public PlaylistSyncCallback(
            PlaylistApi owner,
            long[] revisionHolder,
            ArrayList playlists,
            ListView playlistView,
            AppDialog buttonBar,
            TextView statusView,
            boolean addMode,
            ArrayList selectedSongs
    ) {
        this.owner = owner;
        this.revisionHolder = revisionHolder;
        this.playlists = playlists;
        this.playlistView = playlistView;
        this.buttonBar = buttonBar;
        this.statusView = statusView;
        this.addMode = addMode;
        this.selectedSongs = selectedSongs;
    }

    @Override
    public void accept(JSONObject body) throws JSONException {
        PlaylistApi owner = this.owner;
        // The revision is written before the playlists array is read, so a body without playlists
        // still updates revisionHolder (0 via optLong if absent) before getJSONArray throws.
        revisionHolder[0] = body.optLong("revision");
        JSONArray items = body.getJSONArray("playlists");
        // Parsing into a fresh list means a missing name or count throws before the shared
        // playlists list is cleared, leaving its old contents intact.
        ArrayList loaded = new ArrayList<>();
        ArrayList labels = new ArrayList<>();
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.getJSONObject(index);
            loaded.add(item);
            labels.add(item.getString("name") + "\uff0c" + item.getInt("count") + "\u9996");
        }
        ArrayList playlists = this.playlists;
        // The list is refilled in place rather than replaced, so every holder of this same
        // ArrayList sees the new playlists.
        playlists.clear();
        playlists.addAll(loaded);
        MainActivity.PlaylistDialogHost host = (MainActivity.PlaylistDialogHost) owner.host;
        MainActivity activity = host.activity;
        ListRowAdapter adapter = new ListRowAdapter(activity, activity, labels, false);
        ListView playlistView = this.playlistView;
        playlistView.setAdapter(adapter);
        // Select the playlist that is currently active, if it is still present.
        int selectedIndex = 0;
        // Defaults to row 0 when no id matches; with duplicate ids the last matching row wins
        // because the loop never breaks.
        for (int index = 0; index < playlists.size(); index++) {
            if (owner.playlistId.equals(((JSONObject) playlists.get(index)).optString("id"))) {
                selectedIndex = index;
            }
        }
        if (!playlists.isEmpty()) {
            host.selectPlaylist(playlistView, selectedIndex);
        } else {
            // With no playlists there is no row to select, so focus goes to the dialog button
            // instead.
            buttonBar.getButton(-1).requestFocus();
        }
        String status;
        if (playlists.isEmpty()) {
            status = "\u8fd8\u6ca1\u6709\u6b4c\u5355\uff0c\u8bf7\u70b9\u51fb\u65b0\u5efa\u6b4c\u5355\u3002";
        } else {
            StringBuilder builder = new StringBuilder("\u5df2\u540c\u6b65\uff0c\u70b9\u51fb\u6b4c\u5355");
            String hint;
            if (!addMode) {
                hint = "\u67e5\u770b\u6b4c\u66f2\u3002";
            } else {
                ArrayList selectedSongs = this.selectedSongs;
                // In add mode a null selectedSongs gives the single-song hint; otherwise the hint
                // embeds the selected count, e.g. 3 songs gives a message containing 3.
                hint = selectedSongs == null ? "\u6dfb\u52a0\u8fd9\u9996\u6b4c\u3002"
                        : "\u6dfb\u52a0\u9009\u4e2d\u7684" + selectedSongs.size() + "\u9996\u6b4c\u66f2\u3002";
            }
            status = builder.append(hint).toString();
        }
        TextSetter.setTextIfChanged(statusView, status);
    }

}
