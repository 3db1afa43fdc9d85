package com.jalnevia.app;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 保存排序 of PlaylistApi.showReorderDialog. An empty name orders the playlists themselves (their
 * ids, on /api/my-playlists); otherwise name is the playlist whose songs are ordered (their keys).
 * The revision the list was shown with goes along, so an order made on a list another device
 * changed meanwhile is refused instead of applied. SortSaveCallback takes the answer.
 */
public final class SaveOrderListener implements View.OnClickListener {
    public final PlaylistApi owner;
    public final AppDialog dialog;
    public final TextView statusView;
    public final Button button;
    public final String name;
    public final ArrayList ids;
    public final long revision;
    public final ConditionalRunnable onSaved;
    public final int[] selected;

    public SaveOrderListener(PlaylistApi owner, AppDialog dialog, TextView statusView, Button button, String name,
            ArrayList ids, long revision, ConditionalRunnable onSaved, int[] selected) {
        this.owner = owner;
        this.dialog = dialog;
        this.statusView = statusView;
        this.button = button;
        this.name = name;
        this.ids = ids;
        this.revision = revision;
        this.onSaved = onSaved;
        this.selected = selected;
    }

    @Override
    public final void onClick(View view) {
        boolean playlists = name.isEmpty();
        JSONObject body;
        try {
            body = new JSONObject().put("action", "reorder").put("revision", revision)
                    .put(playlists ? "ids" : "keys", new JSONArray(ids));
        } catch (JSONException error) {
            TextSetter.setTextIfChanged(statusView, "无法保存排序，请重试。");
            return;
        }
        owner.startSync(dialog, statusView, button, "POST", playlists ? "/api/my-playlists" : "/api/my-playlists/" + name,
                body, new SortSaveCallback(owner, name, dialog, onSaved, statusView, selected));
    }
}
