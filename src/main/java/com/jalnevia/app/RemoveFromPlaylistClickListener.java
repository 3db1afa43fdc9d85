/*
 * On click, asks playlistApi to POST a remove action for songKey to this playlist's endpoint, with
 * a JsonResultCallback carrying the playlist id and position. If building or starting the request
 * throws, a retry message is shown in messageView instead.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;

public final class RemoveFromPlaylistClickListener implements View.OnClickListener {
    public final PlaylistApi playlistApi;
    public final AppDialog host;
    public final TextView messageView;
    public final Button actionButton;
    public final String playlistId;
    public final String songKey;
    public final int position;

    public RemoveFromPlaylistClickListener(PlaylistApi playlistApi, AppDialog host, TextView messageView, Button actionButton, String playlistId,
            String songKey, int position) {
        this.playlistApi = playlistApi;
        this.host = host;
        this.messageView = messageView;
        this.actionButton = actionButton;
        this.playlistId = playlistId;
        this.songKey = songKey;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        try {
            // JSONObject.put can throw JSONException, which the catch below handles like any
            // failure to start.
            playlistApi.startSyncTask(host, messageView, actionButton, "POST", "/api/my-playlists/" + playlistId,
                    new JSONObject().put("action", "remove").put("key", songKey),
                    new JsonResultCallback(playlistApi, host, messageView, playlistId, position, 0), true);
        } catch (Exception error) {
            TextSetter.setTextIfChanged(messageView, "移出失败，请重试。");
        }
    }
}
