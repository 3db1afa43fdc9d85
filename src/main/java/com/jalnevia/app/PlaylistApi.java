/*
 * Drives the personal playlist dialogs: it builds the picker, reorder and delete dialogs, converts
 * songs to and from the JSON used for syncing, and applies a reloaded playlist to both the open
 * dialog and the running playback. Every dialog goes through registerDialog, which shows it only
 * while the host is resumed and starts a watcher that dismisses tracked dialogs once the host
 * stops being resumed. Sync requests run on the AsyncTask thread pool through startSyncTask, which
 * marks the dialog busy first so a second tap cannot start a parallel request. After a playlist
 * loads, applyPlaylistResult replaces the activity's queue when that playlist is playing and
 * pushes the same queue into the keep-alive service's session under its lock.
 */
package com.jalnevia.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlaylistApi {
    public interface Host {
    }

    public interface ResultCallback {
        void accept(JSONObject result) throws JSONException;
    }

    public String sourceTag = "";
    /**
     * applyPlaylistResult compares a reply's playlist id against this and drops replies for a
     * playlist that is no longer open.
     */
    public String playlistId = "";
    /**
     * Revision from the last applied reply; a missing value reads as 0 through optLong.
     */
    public long revision;
    public ArrayList<MainActivity.SongInfo> songs = new ArrayList<>();
    /**
     * Server keys for the entries, kept parallel to songs by index.
     */
    public ArrayList<String> keys = new ArrayList<>();
    public final Context context;
    public final Host host;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Every dialog shown through registerDialog; the watcher keeps polling while this is
     * non-empty.
     */
    public final ArrayList<AppDialog> dialogs = new ArrayList<>();
    /**
     * Dialogs with a sync request in flight; Set.add returning false is how startSyncTask refuses
     * a second request.
     */
    public final HashSet<AppDialog> busyDialogs = new HashSet<>();
    /**
     * Backed by a ConcurrentHashMap, so adds and removals from different threads do not corrupt
     * it.
     */
    public final Set<AppDialog> activeDialogs = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Polls once a second: once the host is no longer resumed it dismisses every tracked dialog
     * and stops rescheduling, otherwise it reposts itself only while dialogs remain.
     */
    public final Runnable dialogWatcher = new Runnable() {
        @Override
        public void run() {
            if (!((MainActivity.PlaylistHost) host).isResumed()) {
                // Iterates a copy so dismissing can change dialogs without breaking the loop.
                for (AppDialog dialog : new ArrayList<>(dialogs)) dialog.dismiss();
                return;
            }
            if (!dialogs.isEmpty()) handler.postDelayed(this, 1000);
        }
    };
    public final FavoritesPanel.FavoritesState favoritesState = new FavoritesPanel.FavoritesState();

    /**
     * Restores the favorites category type from preferences; an empty key, a stored value outside
     * 0..2, or a value of another type (ClassCastException) all fall back to 0.
     */
    public PlaylistApi(Context context, MainActivity.PlaylistHost host) {
        this.context = context;
        this.host = host;
        PreferenceKey categoryKey = host.favoriteCategoryKey;
        String key = categoryKey.key;
        int type;
        if (!key.isEmpty()) {
            try {
                type = categoryKey.preferences.getInt(key, 0);
                if (type < 0 || type >= 3) type = 0;
            } catch (ClassCastException error) {
                type = 0;
            }
        } else {
            type = 0;
        }
        favoritesState.type = type >= 0 && type < 3 ? type : 0;
    }

    public final void registerDialog(AppDialog dialog) {
        // Does nothing when the host is not resumed, which is why callers check dialog.isActive()
        // afterwards before touching its buttons.
        if (!((MainActivity.PlaylistHost) host).isResumed()) return;
        dialogs.add(dialog);
        activeDialogs.add(dialog);
        dialog.dismissListener = new DismissListener(this, dialog, null, 2);
        dialog.show();
        // Removing the watcher before reposting keeps a single pending check.
        handler.removeCallbacks(dialogWatcher);
        handler.postDelayed(dialogWatcher, 1000);
    }

    public final boolean isHostActive() {
        return ((MainActivity.PlaylistHost) host).isResumed();
    }

    public static String trimTitle(int limit, String value, String fallback) {
        // Each run of control, format, separator or whitespace characters becomes one space before
        // trimming; null or blank input returns fallback.
        String text = (value == null ? "" : value).replaceAll("[\\p{Cc}\\p{Cf}\\p{Z}\\s]+", " ").trim();
        if (text.isEmpty()) return fallback;
        // Cuts by code points so a surrogate pair is never split: limit 3 and " a\tb  c " give "a
        // b c", then "a b".
        return text.codePointCount(0, text.length()) > limit ? text.substring(0, text.offsetByCodePoints(0, limit)) : text;
    }

    public static MainActivity.PlaybackCallback buildPlaylist(int index, ArrayList<MainActivity.SongInfo> songs) {
        // Wraps a copy of songs as a queue starting at index; the source comes from the first
        // song, or "wyy" when the list is empty.
        return new MainActivity.PlaybackCallback(new ArrayList<>(songs), index, songs.isEmpty() ? "wyy" : songs.get(0).source, "song", "",
                1, songs.size(), null, songs.size(), songs.size(), 1, true);
    }

    /**
     * Returns true only when the reloaded playlist was shown at once; false when the refresh
     * dialog has closed, shows another playlist, or is covered and must wait for the user.
     */
    public final boolean applyPlaylistResult(int requestId, TextView titleView, AppDialog refresh, String playlistId, JSONObject body) throws JSONException {
        JSONObject playlist = body.getJSONObject("playlist");
        JSONArray songArray = playlist.getJSONArray("songs");
        ArrayList<MainActivity.SongInfo> loaded = new ArrayList<>();
        ArrayList<String> ids = new ArrayList<>();
        // Every entry is parsed before any state changes, so a malformed entry throws with nothing
        // half-applied.
        for (int index = 0; index < songArray.length(); index++) {
            JSONObject entry = songArray.getJSONObject(index);
            loaded.add(parseSong(entry.getJSONObject("song")));
            ids.add(entry.getString("key"));
        }
        MainActivity.PlaylistHost playlistHost = (MainActivity.PlaylistHost) host;
        if (playlistHost.isResumed()) {
            MainActivity activity = playlistHost.getActivity();
            // Only a queue built from this same playlist id is rebuilt; other playback is left
            // alone.
            boolean affectsPlayback = activity.playback != null && playlistId.equals(activity.playback.personalPlaylistId);
            if (affectsPlayback) {
                activity.stopPlayer(false);
                MainActivity.PlaybackCallback playback = buildPlaylist(0, loaded);
                playback.personalPlaylistId = playlistId;
                playback.personalPlaylistName = activity.playback.personalPlaylistName;
                // Looks for the playing song in the new list by songKey so playback stays on it at
                // its new position.
                int current = -1;
                if (activity.currentSong != null) {
                    for (int index = 0; index < loaded.size(); index++) {
                        if (MainActivity.ApiClient.songKey(activity.currentSong).equals(MainActivity.ApiClient.songKey(loaded.get(index)))) {
                            current = index;
                            break;
                        }
                    }
                }
                // The playing song was removed from the list: playback is cleared and the queue
                // restarts at index 0.
                if (current < 0) {
                    activity.clearPlayback(true, true);
                    activity.currentSong = null;
                    activity.currentStreamKey = "";
                    activity.currentSessionId = 0;
                }
                int index = Math.max(0, current);
                playback.index = index;
                activity.playback = playback;
                activity.playIndex = index;
                // The generation counter changes with each queue replacement, and the pending play
                // request is cleared with it.
                activity.playGeneration++;
                activity.pendingPlay = false;
                activity.pendingUrl = "";
            }
            // A one-song list under list looping is switched to single looping and saved; playback
            // is started here only when the queue was not just rebuilt.
            if (loaded.size() == 1 && "list".equals(MainActivity.toStoredLoopMode(activity.loopMode))) {
                activity.loopMode = "single";
                activity.getSharedPreferences("jalnevia_settings", 0).edit().putString("music_loop_mode", MainActivity.toStoredLoopMode("single")).apply();
                if (!affectsPlayback) activity.startPlayback();
                activity.refreshLoopMode();
            }
            // Runs only when the current song survived the reload and the queue was rebuilt.
            if (affectsPlayback && activity.currentSong != null) {
                long sessionId = activity.currentSessionId;
                MainActivity.PlaybackCallback queue = activity.playback;
                String loopMode = activity.loopModeName();
                PlaybackKeepAliveService service = PlaybackKeepAliveService.instance;
                boolean queueSynced = false;
                // Hand the new queue to the keep-alive session if it is still playing this playlist.
                synchronized (PlaybackKeepAliveService.lock) {
                    // A session id of 0 is never matched, so nothing is pushed.
                    if (sessionId > 0L) {
                        PlaybackQueue session = PlaybackKeepAliveService.session;
                        // The queue is handed over only when the service still runs the same
                        // session and that session plays the same personal playlist.
                        if (session != null && session.id == sessionId && queue != null && !queue.personalPlaylistId.isEmpty()
                                && queue.personalPlaylistId.equals(PlaybackKeepAliveService.session.getQueue().personalPlaylistId)) {
                            int queueIndex = queue.index;
                            // An out-of-range index leaves the session untouched and queueSynced
                            // false.
                            if (queueIndex >= 0 && queueIndex < queue.songs.size()) {
                                PlaybackQueue current = PlaybackKeepAliveService.session;
                                MainActivity.PlaybackCallback previous = current.getQueue();
                                synchronized (current) {
                                    // Replaces the queue only if no other thread swapped it since
                                    // it was read, so a newer queue is not overwritten.
                                    if (current.queue == previous) {
                                        current.queue = PlaybackQueue.copyOf(queue);
                                    }
                                }
                                PlaybackKeepAliveService.queueUrls = PlaybackQueue.getSongSubtitles(queue);
                                PlaybackKeepAliveService.queueTitles = PlaybackQueue.getSongNames(queue);
                                PlaybackKeepAliveService.queueIndex = queue.index;
                                PlaybackKeepAliveService.queueLoopMode = PlaybackKeepAliveService.toLoopMode(loopMode);
                                if (service != null) {
                                    Intent queueIntent = service.queueIntent;
                                    if (queueIntent != null) {
                                        // The intent extras get new ArrayList copies of the static
                                        // lists rather than the lists themselves.
                                        queueIntent.putStringArrayListExtra("queue_urls",
                                                new ArrayList<>(PlaybackKeepAliveService.queueUrls));
                                        service.queueIntent.putStringArrayListExtra("queue_titles",
                                                new ArrayList<>(PlaybackKeepAliveService.queueTitles));
                                        service.queueIntent.putExtra("queue_index", PlaybackKeepAliveService.queueIndex);
                                        service.queueIntent.putExtra("queue_loop_mode", PlaybackKeepAliveService.queueLoopMode);
                                    }
                                }
                                queueSynced = true;
                            }
                        }
                    }
                }
                // A restart the service had deferred now runs with the new queue after the
                // generation bump; if restartPlayback fails the service is reset, otherwise the
                // autoPlay flag read before the restart is put back.
                if (queueSynced && service != null && service.restartPending) {
                    boolean autoPlay = PlaybackKeepAliveService.autoPlay;
                    service.generation++;
                    service.restartPending = false;
                    if (!service.restartPlayback(1, true)) {
                        service.reset();
                    } else {
                        PlaybackKeepAliveService.autoPlay = autoPlay;
                    }
                }
            }
            // Controls and the player view are refreshed whether or not the queue changed.
            activity.updateControls();
            activity.updatePlayer();
        }
        // This check comes after the playback update, so the queue changes even when the dialog is
        // gone or shows another playlist.
        if (!refresh.isActive() || !this.playlistId.equals(playlistId)) return false;
        revision = body.optLong("revision");
        String name = playlist.getString("name");
        songs = loaded;
        keys = ids;
        DeferredSelectRunnable refreshAfterConfirm = new DeferredSelectRunnable(this, refresh, playlistId, loaded, name, requestId);
        // If the refresh dialog is on top the list is shown at once; otherwise the title and
        // confirm button change so the user opens it later through "查看歌单".
        if (((MainActivity) context).dialogStack.top() == refresh) {
            refreshAfterConfirm.run();
            return true;
        } else {
            TextSetter.setTextIfChanged(titleView, "修改已保存，返回后点击查看歌单。");
            Button confirm = refresh.getButton(AlertDialog.BUTTON_POSITIVE);
            confirm.setText("查看歌单");
            confirm.setOnClickListener(view -> refreshAfterConfirm.run());
            return false;
        }
    }

    public final void showDeleteDialog(AppDialog refresh, TextView message, Button confirm, JSONArray deleteIds, String label, Runnable afterDelete) {
        AppDialog.Builder builder = ((MainActivity.PlaylistHost) host).newDialogBuilder();
        builder.title = "删除歌单";
        // The count in the message is the number of ids to delete; the removal itself is left to
        // DeletePlaylistItemsListener.
        builder.message = "确定删除" + deleteIds.length() + "个歌单及其中的歌曲列表吗？\n" + label + "\n不会删除已下载的音乐文件。";
        builder.setButton(AlertDialog.BUTTON_POSITIVE, "删除", new DeletePlaylistItemsListener(this, refresh, message, confirm, deleteIds, afterDelete));
        registerDialog(ai.onnxruntime.a_2.e(builder, AlertDialog.BUTTON_NEGATIVE, "取消", null, builder));
    }

    public final void showPlaylistPicker(MainActivity.SongInfo selectedSong, ArrayList<MainActivity.SongInfo> selectedSongs) {
        // Passing a single song or a batch switches the dialog into add-to-playlist mode, which
        // also leaves out the long-press actions.
        boolean selecting = selectedSong != null || selectedSongs != null;
        MainActivity.PlaylistHost playlistHost = (MainActivity.PlaylistHost) host;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(20, 12, 20, 12);
        playlistHost.attachView(layout);
        TextView status = new TextView(context);
        playlistHost.attachView(status);
        layout.addView(status);
        ListView list = new ListView(context);
        playlistHost.attachView(list);
        list.setContentDescription(selecting ? "选择要加入的歌单" : "我的歌单列表");
        // Width -1 (match parent) and height 0 with weight 1 let the list fill the space between
        // the status line and the refresh button.
        layout.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        Button refresh = new Button(context);
        refresh.setText("刷新");
        playlistHost.attachView(refresh);
        layout.addView(refresh);
        AppDialog.Builder builder = playlistHost.newDialogBuilder();
        builder.title = selecting ? "加入歌单" : "我的歌单";
        builder.view = layout;
        builder.cancelable = false;
        builder.setButton(AlertDialog.BUTTON_POSITIVE, "新建歌单", null);
        builder.setButton(AlertDialog.BUTTON_NEUTRAL, "导入歌单", null);
        AppDialog dialog = ai.onnxruntime.a_2.e(builder, AlertDialog.BUTTON_NEGATIVE, "关闭", null, builder);
        // playlists and the one-element revision array are shared holders handed to the fetch task
        // and to the click listeners.
        ArrayList playlists = new ArrayList<>();
        long[] revision = {0};
        PlaylistFetchTask fetchPlaylists = new PlaylistFetchTask(this, dialog, status, refresh, revision, playlists, list, selecting, selectedSongs);
        refresh.setOnClickListener(view -> fetchPlaylists.run());
        list.setOnItemClickListener(new PlaylistPickClickListener(this, dialog, playlists, selecting, selectedSongs, status, refresh, selectedSong));
        if (!selecting) list.setOnItemLongClickListener(new PlaylistLongClickListener(this, dialog, playlists, list, fetchPlaylists, status, refresh, revision));
        registerDialog(dialog);
        // The button listeners and the first fetch are attached only to a dialog that
        // registerDialog actually showed.
        if (!dialog.isActive()) return;
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new ActionClickListener6(this, dialog, selectedSong, fetchPlaylists, 3));
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new CheckBoxClickListener(this, dialog, fetchPlaylists, 4));
        fetchPlaylists.run();
    }

    public static String parseShareCode(String value) {
        // Accepts a bare 64-character lowercase hex code, or exactly one line "好追歌单分享码:" (either
        // colon) followed by the code; input over 4096 chars or anything else gives "".
        if (value == null || value.length() > 4096) return "";
        String trimmed = value.trim();
        if (trimmed.matches("[a-f0-9]{64}")) return trimmed;
        Matcher matcher = Pattern.compile("(?m)^[\\t ]*好追歌单分享码[：:][\\t ]*([a-f0-9]{64})[\\t ]*\\r?$").matcher(trimmed);
        if (!matcher.find()) return "";
        String result = matcher.group(1);
        // A second matching line makes the input ambiguous, so "" is returned.
        return matcher.find() ? "" : result;
    }

    public static JSONObject songToJson(MainActivity.SongInfo song) throws JSONException {
        JSONObject object = new JSONObject();
        // Negative duration and album order are stored as 0.
        object.put("source", song.source).put("id", song.id).put("mid", song.mid)
                .put("mediaMid", song.mediaMid).put("contentId", song.contentId).put("songType", song.songType)
                .put("name", song.name).put("singer", song.singer).put("album", song.album).put("albumId", song.albumId)
                .put("albumMid", song.albumMid).put("singerId", song.singerId).put("singerMid", song.singerMid)
                .put("durationSec", Math.max(0, song.durationSec)).put("albumOrder", Math.max(0, song.albumOrder))
                .put("resultType", "song").put("playable", true);
        JSONArray qualityOptions = new JSONArray();
        for (MainActivity.QualityOption quality : song.qualityOptions) {
            // Only the qn parameter, plus hash for kg songs, is kept from each quality URL.
            String qn = MainActivity.ApiClient.getParam(quality.url, "qn");
            String hash = "kg".equals(song.source) ? MainActivity.ApiClient.getParam(quality.url, "hash") : "";
            // Invalid values are blanked rather than rejected; an option survives if either
            // remains and its label is 1 to 160 chars with no control characters.
            if (!qn.matches("[a-zA-Z0-9_]{1,40}")) qn = "";
            if (!hash.matches("[a-fA-F0-9]{32}")) hash = "";
            if (qn.isEmpty() && hash.isEmpty()) continue;
            String label = quality.label == null ? "" : quality.label.trim();
            if (label.isEmpty() || label.length() > 160 || label.matches("(?s).*[\\x00-\\x1f\\x7f].*")) continue;
            qualityOptions.put(new JSONObject().put("label", label).put("qn", qn).put("hash", hash));
            // At most 16 options are written, and the key is left out when none qualify.
            if (qualityOptions.length() == 16) break;
        }
        if (qualityOptions.length() > 0) object.put("qualityOptions", qualityOptions);
        return object;
    }

    public static MainActivity.SongInfo parseSong(JSONObject item) throws JSONException {
        MainActivity.SongInfo song = new MainActivity.SongInfo();
        // source and name are required and throw when absent; every other field falls back to its
        // opt default.
        song.source = item.getString("source");
        song.id = item.optString("id"); song.mid = item.optString("mid");
        song.mediaMid = item.optString("mediaMid"); song.contentId = item.optString("contentId"); song.songType = item.optString("songType");
        // The rows and the player read a song as title and artist: the name and singer are those.
        song.title = song.name = item.getString("name"); song.artist = song.singer = item.optString("singer"); song.album = item.optString("album");
        song.albumId = item.optString("albumId"); song.albumMid = item.optString("albumMid");
        song.singerId = item.optString("singerId"); song.singerMid = item.optString("singerMid");
        song.durationSec = item.optInt("durationSec"); song.albumOrder = item.optInt("albumOrder");
        song.resultType = "song"; song.playable = true; song.url = MainActivity.ApiClient.songUrl(song);
        JSONArray qualityOptions = item.optJSONArray("qualityOptions");
        if (qualityOptions != null) {
            String defaultUrl = MainActivity.ApiClient.songUrl(song);
            // Only the first 16 entries are scanned, not the first 16 valid ones, matching the cap
            // songToJson writes.
            for (int index = 0; index < Math.min(16, qualityOptions.length()); index++) {
                JSONObject quality = qualityOptions.optJSONObject(index);
                if (quality == null) continue;
                String qn = quality.optString("qn"), hash = quality.optString("hash"), label = quality.optString("label");
                // Same checks as songToJson: a hash is accepted only for kg songs, and an option
                // needs qn or hash.
                if (label.isEmpty() || label.length() > 160 || label.matches("(?s).*[\\x00-\\x1f\\x7f].*") ||
                        !(qn.isEmpty() || qn.matches("[a-zA-Z0-9_]{1,40}")) ||
                        !(hash.isEmpty() || "kg".equals(song.source) && hash.matches("[a-fA-F0-9]{32}")) ||
                        qn.isEmpty() && hash.isEmpty()) continue;
                // Each option's URL is the song's default URL with hash and qn set; its id keeps
                // empty parts, e.g. "saved:320:" when no hash.
                String targetUrl = defaultUrl;
                if (!hash.isEmpty()) targetUrl = MainActivity.ApiClient.withParam(targetUrl, "hash", hash);
                if (!qn.isEmpty()) targetUrl = MainActivity.ApiClient.withParam(targetUrl, "qn", qn);
                song.qualityOptions.add(new MainActivity.QualityOption(label, targetUrl, "saved:" + qn + ":" + hash));
            }
        }
        return song;
    }

    public final void startSync(AppDialog dialog, TextView message, Button button, String method, String path, JSONObject body, ResultCallback onSuccess) {
        startSyncTask(dialog, message, button, method, path, body, onSuccess, false);
    }

    public final void startSyncTask(AppDialog dialog, TextView message, Button button, String method, String path, JSONObject body, ResultCallback onSuccess, boolean favorites) {
        // Refuses when the host is paused, the dialog is closed, or the dialog already has a
        // request running; busyDialogs.add does that last check and the marking in one step.
        if (!((MainActivity.PlaylistHost) host).isResumed() || !dialog.isActive() || !busyDialogs.add(dialog)) return;
        // The favorites endpoint is labeled 收藏 in the status text, every other path 歌单.
        String label = path.equals("/api/my-favorites") ? "收藏" : "歌单";
        button.setEnabled(false);
        TextSetter.setTextIfChanged(message, "正在同步" + label + "……");
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new FetchTask(this, method, path, body, dialog, favorites, button, message, onSuccess, label));
    }

    /**
     * An empty name titles the dialog as playlist ordering, otherwise song ordering; each of the
     * four buttons gets its label's index 0 to 3.
     */
    public final void showReorderDialog(String name, ArrayList items, ArrayList ids,
                                        long revisionToUse, int initialIndex, ConditionalRunnable onSaved) {
        MainActivity.PlaylistHost playlistHost = (MainActivity.PlaylistHost) host;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        playlistHost.attachView(layout);
        TextView status = new TextView(context);
        playlistHost.attachView(status);
        layout.addView(status);
        ListView list = new ListView(context);
        list.setContentDescription(name.isEmpty() ? "歌单自定义排序列表" : "歌曲自定义排序列表");
        playlistHost.attachView(list);
        MainActivity activity = playlistHost.getActivity();
        ListRowAdapter adapter = new ListRowAdapter(activity, activity, items, false);
        list.setAdapter(adapter);
        layout.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        // The start index is clamped to the rows: initialIndex 5 over 3 ids selects 2, and with no
        // ids min gives -1 which max lifts to 0.
        int[] selected = {Math.max(0, Math.min(initialIndex, ids.size() - 1))};
        // Taps and keyboard selection both write the shared selected[0] that the move buttons and
        // the save listener read.
        list.setOnItemClickListener((parent, view, position, id) -> selected[0] = position);
        list.setOnItemSelectedListener(new SpinnerSelectionListener(selected));
        LinearLayout actions = new LinearLayout(context);
        actions.setOrientation(LinearLayout.VERTICAL);
        layout.addView(actions);
        String[] labels = {"上移", "下移", "移到最前", "移到最后"};
        AppDialog.Builder builder = playlistHost.newDialogBuilder();
        builder.title = name.isEmpty() ? "歌单自定义排序" : "歌曲自定义排序";
        builder.view = layout;
        builder.cancelable = false;
        builder.setButton(AlertDialog.BUTTON_POSITIVE, "保存排序", null);
        AppDialog dialog = ai.onnxruntime.a_2.e(builder, AlertDialog.BUTTON_NEGATIVE, "取消", null, builder);
        for (int index = 0; index < labels.length; index++) {
            Button button = new Button(context);
            button.setText(labels[index]);
            playlistHost.attachView(button);
            actions.addView(button);
            button.setOnClickListener(new ActionClickListener4(this, dialog, ids, selected, index, items, adapter, list));
        }
        registerDialog(dialog);
        if (!dialog.isActive()) return;
        // Scrolls only when there is a row to show.
        if (!ids.isEmpty()) playlistHost.scrollToPosition(list, selected[0]);
        Button done = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        done.setOnClickListener(new SaveOrderListener(this, dialog, status, done, name, ids, revisionToUse, onSaved, selected));
    }
}
