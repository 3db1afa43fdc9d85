/*
 * Handles the import button of a playlist dialog by reading a share code from the input and either
 * rejecting it on the field or posting an import request for playlistId. The request goes through
 * PlaylistApi.startSync, which receives the dialog, status view and button along with a
 * MultiCallback holding the dialog and onSuccess.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.callbacks.MultiCallback;

import org.json.JSONObject;

public final class ImportPlaylistClickListener implements View.OnClickListener {
    public final PlaylistApi presenter;
    public final EditText shareCodeInput;
    public final AppDialog dialog;
    public final TextView statusView;
    public final Button importButton;
    public final String playlistId;
    public final Runnable onSuccess;

    public ImportPlaylistClickListener(PlaylistApi playlistApi, EditText editText, AppDialog dialog, TextView textView, Button button, String playlistId, Runnable runnable) {
        this.presenter = playlistApi;
        this.shareCodeInput = editText;
        this.dialog = dialog;
        this.statusView = textView;
        this.importButton = button;
        this.playlistId = playlistId;
        this.onSuccess = runnable;
    }

    @Override
    public final void onClick(View view) {
        String shareCode = PlaylistApi.parseShareCode(shareCodeInput.getText().toString());
        // An empty parsed code sends no request, and the error appears on the input field itself.
        if (shareCode.isEmpty()) {
            shareCodeInput.setError("请粘贴有效的歌单分享码");
        } else {
            // Any exception thrown while building the JSON body or starting the sync is reported
            // in the status view instead of escaping the click handler.
            try {
                presenter.startSync(dialog, statusView, importButton, "POST", "/api/my-playlists",
                        new JSONObject().put("action", "import").put("id", playlistId).put("shareCode", shareCode),
                        new MultiCallback(dialog, onSuccess, 17));
            } catch (Exception e) {
                TextSetter.setTextIfChanged(statusView, "分享码无效。");
            }
        }
    }
}
