/*
 * Runnable with two jobs chosen by the constructor, which records the job in mode and stores
 * job-specific objects in first through fourth; run casts them back. Mode 0 builds a download
 * batch from the songs and playlist id, then posts either the batch or the error to a handler.
 * Mode 1 adds songs to a remote playlist one request at a time, posting a row update before each
 * request and a final summary to the sync helper's handler. Mode 1 stops early when the session
 * ends, the dialog is closed, or an auth-type error occurs.
 */
package com.jalnevia.app;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import app.callback.RowUpdateRunnable;

public final class PlaylistAddRunnable implements Runnable {
    /**
     * 0 for the download batch job, 1 for adding songs to a playlist.
     */
    public final int mode;
    public final Object first;
    public final ArrayList songs;
    public final String playlistId;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public PlaylistAddRunnable(Context context, ArrayList songs, String playlistId, Handler handler,
            SessionValidCondition condition, DownloadCallbacks callbacks) {
        mode = 0;
        first = context;
        this.songs = songs;
        this.playlistId = playlistId;
        second = handler;
        third = condition;
        fourth = callbacks;
    }

    public PlaylistAddRunnable(PlaylistApi sync, ArrayList songs, AppDialog dialog,
            TextView textView, String playlistId, Button button) {
        mode = 1;
        first = sync;
        this.songs = songs;
        second = dialog;
        third = textView;
        this.playlistId = playlistId;
        fourth = button;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                Context context = (Context) first;
                Handler handler = (Handler) second;
                BooleanSupplier condition = (BooleanSupplier) third;
                EpisodeDownloadService.StartCallback callback =
                        (EpisodeDownloadService.StartCallback) fourth;
                EpisodeDownloadService.DownloadState currentState =
                        EpisodeDownloadService.currentState;
                Throwable error = null;
                DownloadStore.DownloadBatch batch = null;
                try {
                    batch = DownloadStore.createBatch(context, songs,
                            playlistId);
                } catch (Throwable throwable) {
                    // The error is caught instead of thrown so the handler always receives a
                    // callback, with either the error or the batch set.
                    error = throwable;
                }
                handler.post(new DeferredAction(error, condition, batch, callback,
                        context, handler, 0));
                return;
            }
            default: {
                PlaylistApi sync = (PlaylistApi) first;
                AppDialog dialog = (AppDialog) second;
                TextView textView = (TextView) third;
                Button button = (Button) fourth;
                ArrayList failures = new ArrayList();
                int existing = 0;
                int added = 0;
                for (int i = 0; i < this.songs.size(); i++) {
                    // Checked before each song, so closing the dialog or ending the session stops
                    // further requests; songs never reached are counted as unprocessed.
                    if (!((MainActivity.SessionApi) sync.host).isActive()
                            || !sync.activeDialogs.contains(dialog)) {
                        break;
                    }
                    MainActivity.SongInfo song =
                            (MainActivity.SongInfo) this.songs.get(i);
                    RowUpdateRunnable update =
                            new RowUpdateRunnable(sync, dialog, textView,
                                    i, this.songs);
                    // The row update is posted before the request, so the dialog shows which song
                    // is being sent.
                    sync.handler.post(update);
                    try {
                        if (((MainActivity.SessionApi) sync.host)
                                .request("POST",
                                        "/api/my-playlists/" + this.playlistId,
                                        new JSONObject().put("action", "add").put("song",
                                                PlaylistApi.songToJson(song)))
                                .getBoolean("added")) {
                            // A false "added" flag counts the song as already present in the
                            // playlist.
                            added++;
                        } else existing++;
                    } catch (Exception ex) {
                        failures.add(song.name + "：" + ex.getMessage());
                        // A MainActivity.ApiException, or an ApiClient status of 401 or 403, ends
                        // the loop after recording the failure; other errors are recorded and the
                        // loop moves on.
                        if (ex instanceof MainActivity.ApiException) break;
                        if (ex instanceof MainActivity.ApiClient.ApiException) {
                            int code = ((MainActivity.ApiClient.ApiException) ex).status;
                            if (code == 401 || code == 403) break;
                        }
                    }
                }
                // Unprocessed is the remainder; for example, with 10 songs, 6 added, 2 existing
                // and 1 failure before a break, it is 1.
                String summary =
                        "新增 " + added + " 首，已存在 " + existing + " 首，失败 " + failures.size()
                        + " 首，未处理 "
                        + (this.songs.size() - added - existing - failures.size())
                        + " 首。";
                // The status text adds one line per failure and a note that songs already in the
                // playlist are skipped on retry.
                String status =
                        ai.onnxruntime.a_2.k(summary, "\n").append(
                                TextUtils.join("\n", (Iterable) failures)).append(
                                "\n可以重试，已在歌单中的歌曲会自动跳过。").toString();
                sync.handler.post(
                        new DeferredAction(sync, dialog, button, textView, summary,
                                status, 1));
                return;
            }
        }
    }
}
