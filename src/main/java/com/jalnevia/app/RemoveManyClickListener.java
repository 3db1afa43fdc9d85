/*
 * On a dialog click, asks PlaylistApi to POST a removeMany action with the captured keys to the
 * playlist's endpoint. It hands the dialog, label and button to the sync task, with a
 * JsonResultCallback in mode 1 for the result.
 */
package com.jalnevia.app;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RemoveManyClickListener
implements DialogInterface.OnClickListener {
    public final PlaylistApi service;
    public final AppDialog page;
    public final TextView label;
    public final Button button;
    public final String playlistId;
    public final JSONArray keys;
    public final int index;

    public RemoveManyClickListener(PlaylistApi playlistApi, AppDialog dlghelper, TextView textview, Button btn, String string, JSONArray jsonArray, int n) {
        this.service = playlistApi;
        this.page = dlghelper;
        this.label = textview;
        this.button = btn;
        this.playlistId = string;
        this.keys = jsonArray;
        this.index = n;
    }

    @Override
    public final void onClick(DialogInterface d, int i) {
        try {
            this.service.startSyncTask(this.page, this.label, this.button, "POST", "/api/my-playlists/" + this.playlistId, new JSONObject().put("action", "removeMany").put("keys", this.keys), new JsonResultCallback(this.service, this.page, this.label, this.playlistId, this.index, 1), true);
        }
        catch (Exception ignore) {
            // JSONObject.put can throw JSONException; any exception, from building the body or
            // from startSyncTask, shows a removal-failed message instead.
            TextSetter.showMessage(this.service.context, "移出失败，请重试。");
        }
    }
}
