/*
 * Opens a tapped favorite. Depending on the state type, the item's video or album object is parsed
 * and passed to the matching consumer once the favorites dialog is closed. Taps are ignored while
 * the panel is syncing, when the host activity is inactive, or when the position lies outside the
 * item list. Any exception, from parsing or from a consumer, ends in an error shown in the panel's
 * status view. A parse failure leaves the dialog open.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.function.Consumer;

import org.json.JSONObject;

/** Opens the selected favorite entry as a video or as an album. */
public final class FavoriteItemClickListener implements AdapterView.OnItemClickListener {
    public final FavoritesPanel owner;
    public final PlaylistApi.Host host;
    public final FavoritesPanel.FavoritesState state;
    public final Consumer onVideoSelected;
    public final Consumer onAlbumSelected;

    public FavoriteItemClickListener(FavoritesPanel owner, PlaylistApi.Host host, FavoritesPanel.FavoritesState state, ResultHandler onVideoSelected, ResultConsumer onAlbumSelected) {
        this.owner = owner;
        this.host = host;
        this.state = state;
        this.onVideoSelected = onVideoSelected;
        this.onAlbumSelected = onAlbumSelected;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        FavoritesPanel owner = this.owner;
        PlaylistApi.Host host = this.host;
        FavoritesPanel.FavoritesState state = this.state;
        Consumer onAlbumSelected = this.onAlbumSelected;
        Consumer onVideoSelected = this.onVideoSelected;
        if (owner.syncing || !((MainActivity.ActivityGate) host).isActive() || position < 0) {
            return;
        }
        ArrayList<JSONObject> items = owner.items;
        if (position >= items.size()) {
            return;
        }
        try {
            // The position is saved before parsing and again after the dismiss, so it is kept even
            // when the item can't be opened.
            owner.listView.setSelection(position);
            owner.saveListPosition(position);
            JSONObject item = items.get(position);
            // Type 0 reads the item's "video" object; every other type reads "album".
            if (state.type == 0) {
                JSONObject songInfo = VideoUrlUtil.requireDetailInfo(item.getJSONObject("video"));
                owner.dialog.dismiss();
                owner.saveListPosition(position);
                onVideoSelected.accept(songInfo);
            } else {
                MainActivity.SongInfo song = SongJsonMapper.parseSong(item.getJSONObject("album"));
                owner.dialog.dismiss();
                owner.saveListPosition(position);
                onAlbumSelected.accept(song);
            }
        } catch (Exception e) {
            TextSetter.setTextIfChanged(owner.statusView, "\u65e0\u6cd5\u6253\u5f00\u6536\u85cf\uff0c\u8bf7\u5237\u65b0\u540e\u91cd\u8bd5\u3002");
        }
    }
}
