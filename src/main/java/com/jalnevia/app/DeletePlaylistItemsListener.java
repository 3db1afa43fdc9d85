/*
 * On a dialog click, sends a POST to /api/my-playlists through PlaylistApi.startSync with a
 * deleteMany action and the given ids, wrapping the success Runnable in a RunnableCallbackAdapter.
 */
package com.jalnevia.app;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeletePlaylistItemsListener implements DialogInterface.OnClickListener {
    public final PlaylistApi api;
    public final AppDialog dialog;
    public final TextView message;
    public final Button button;
    public final JSONArray ids;
    public final Runnable onSuccess;

    public DeletePlaylistItemsListener(PlaylistApi api, AppDialog dialog, TextView message, Button button, JSONArray ids, Runnable onSuccess) {
        this.api = api;
        this.dialog = dialog;
        this.message = message;
        this.button = button;
        this.ids = ids;
        this.onSuccess = onSuccess;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PlaylistApi api = this.api;
        AppDialog dialog2 = this.dialog;
        TextView message = this.message;
        Button button = this.button;
        JSONArray ids = this.ids;
        Runnable onSuccess = this.onSuccess;
        // Any exception from building the JSON body or from startSync is swallowed, leaving no
        // visible effect from this method.
        try {
            api.startSync(dialog2, message, button, "POST", "/api/my-playlists", new JSONObject().put("action", "deleteMany").put("ids", ids), new RunnableCallbackAdapter(onSuccess));
        } catch (Exception ignored) {
        }
    }
}
