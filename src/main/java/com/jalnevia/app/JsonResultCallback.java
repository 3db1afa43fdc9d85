/*
 * Passes a playlist JSON result to PlaylistApi.applyPlaylistResult along with the index, view,
 * dialog and key captured at construction. Mode 0 only applies the result. Any other mode also
 * shows a removed-count message when the apply returns true.
 */
package com.jalnevia.app;

import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonResultCallback implements PlaylistApi.ResultCallback {
    public final int mode;
    public final PlaylistApi loader;
    public final AppDialog group;
    public final TextView view;
    public final String key;
    public final int index;

    public JsonResultCallback(PlaylistApi loader, AppDialog group, TextView view, String key, int index, int mode) {
        this.mode = mode;
        this.loader = loader;
        this.group = group;
        this.view = view;
        this.key = key;
        this.index = index;
    }

    @Override
    public void accept(JSONObject payload) throws JSONException {
        switch (mode) {
            case 0:
                loader.applyPlaylistResult(index, view, group, key, payload);
                break;
            default:
                // The removed count is read only after a successful apply, so a payload without it
                // throws JSONException to the caller only in that case.
                if (loader.applyPlaylistResult(index, view, group, key, payload)) TextSetter.showMessage(loader.context, "已移出" + payload.getInt("removed") + "首歌曲。");
        }
    }
}
