/*
 * Handles the rename button of a playlist dialog. It reads the typed name and, if the name is not
 * blank, sends a rename request for the playlist through PlaylistApi.startSync. The dialog, title
 * view and button go along with an ActionCallback that wraps onSuccess.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

public final class PlaylistRenameClickListener implements View.OnClickListener {
        public final PlaylistApi api;
        public final EditText input;
        public final AppDialog dialog;
        public final TextView titleView;
        public final Button button;
        public final JSONObject playlist;
        public final Runnable onSuccess;

        public PlaylistRenameClickListener(PlaylistApi api, EditText input, AppDialog dialog, TextView titleView, Button button, JSONObject playlist, Runnable onSuccess) {
            this.api = api;
            this.input = input;
            this.dialog = dialog;
            this.titleView = titleView;
            this.button = button;
            this.playlist = playlist;
            this.onSuccess = onSuccess;
        }

        @Override
        public final void onClick(View view) {
            AppDialog dialog = this.dialog;
            TextView titleView = this.titleView;
            Button button = this.button;
            JSONObject playlist = this.playlist;
            Runnable onSuccess = this.onSuccess;
            EditText input = this.input;
            // The name is trimmed, so input made only of spaces counts as empty and is flagged on
            // the field without sending anything.
            String name = input.getText().toString().trim();
            if (name.isEmpty()) {
                input.setError("请输入歌单名称");
                return;
            }
            try {
                // optString gives an empty string when the playlist has no id, so the path then
                // ends at the slash.
                api.startSync(dialog, titleView, button, "POST",
                        "/api/my-playlists/" + playlist.optString("id"),
                        new JSONObject().put("action", "rename").put("name", name), new app.callbacks.ActionCallback(dialog,
                                onSuccess, 19));
            } catch (Exception e) {
                // Any exception from building the body or starting the request is shown here
                // instead of propagating.
                TextSetter.setTextIfChanged(titleView, "歌单名称无效。");
            }
        }

    }
