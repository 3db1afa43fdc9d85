/*
 * Keeps a per-user listening history in a JSON state file and reconciles it with a server through
 * an operation-based sync. Construction picks a file named by the SHA-256 of the owner and seeds
 * it, importing the legacy record file once for the first owner. It then moves entries that have a
 * playable video URL into the watch-progress store. saveListenRecord builds a record from the
 * current playback, merges it into loadRecords output and writes it back through replaceRecords,
 * which diffs against stored items and queues put and delete operations. create sends pending
 * operations and matches folds the server reply back in; all of this is serialized on LOCK.
 */
package com.jalnevia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The two sync hooks work as a pair: create builds the request from queued operations, and matches
 * validates the server reply and merges it into the same state file.
 */
public final class ListenProgressStore implements ReadingRecordSaver.JsonCheck {
    /**
     * Shared with PlaybackProgressStore, so listen and playback state never change concurrently;
     * migration takes WatchProgressStore.LOCK while this lock is held, so that is the nesting
     * order.
     */
    public static final Object LOCK = PlaybackProgressStore.LOCK;
    /**
     * Process-wide map keyed by "state file path|record key" holding the last saved signature, so
     * a repeated save at an unchanged position is skipped unless forced.
     */
    public static final HashMap<String, String> lastSignatures = new HashMap<>();
    /**
     * In-memory change counter per state file path; it starts at 0 through getRevision's default
     * and is not persisted, so it restarts with the process.
     */
    public static final HashMap<String, Long> revisions = new HashMap<>();
    public final AtomicFile stateFile;
    public final String owner;
    /**
     * Set once MV migration runs past its early return, or when the watch store already has a
     * pending put for this owner.
     */
    public boolean migrated;

    /**
     * Throws IllegalArgumentException on an empty owner and IllegalStateException when the
     * directory or state file cannot be prepared.
     */
    public ListenProgressStore(Context context, String owner) {
        if (owner.isEmpty()) throw new IllegalArgumentException("owner");
        this.owner = owner;
        File legacyFile = MainActivity.listenRecordFile(context);
        File directory = legacyFile.getParentFile();
        // mkdirs can return false because another caller created the directory first, so
        // isDirectory is checked again before giving up.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IllegalStateException("收听记录目录不可用");
        }
        // Hashing the owner keeps arbitrary user names out of the file name and gives each owner a
        // separate file.
        stateFile = new AtomicFile(new File(directory, "listen_progress_" + sha256Hex(owner) + ".json"));
        synchronized (LOCK) {
            try {
                // AtomicFile keeps a .bak beside the base file during writes and openRead restores
                // from it, so an existing .bak also means state already exists and must not be
                // reseeded.
                if (!stateFile.getBaseFile().exists() && !new File(stateFile.getBaseFile() + ".bak").exists()) {
                    // A fresh client UUID identifies this install in requests; the empty epoch
                    // never equals a server epoch, so the first reply is never rejected as stale.
                    JSONObject state = new JSONObject()
                            .put("client", UUID.randomUUID().toString())
                            .put("epoch", "")
                            .put("revision", 0)
                            .put("seq", 0)
                            .put("items", new JSONArray())
                            .put("pending", new JSONArray())
                            .put("synced", new JSONArray());
                    // The first owner to create a state file claims the legacy record file; commit
                    // is synchronous, so a failed claim aborts before anything is written and no
                    // other owner imports it.
                    SharedPreferences settings = context.getSharedPreferences("jalnevia_settings", Context.MODE_PRIVATE);
                    String ownerHash = settings.getString("listen_legacy_owner_v1", "");
                    if (ownerHash.isEmpty()) {
                        if (!settings.edit().putString("listen_legacy_owner_v1", sha256Hex(owner)).commit()) {
                            throw new IOException("记录归属保存失败");
                        }
                        ownerHash = sha256Hex(owner);
                    }
                    if (ownerHash.equals(sha256Hex(owner)) &&
                            (legacyFile.exists() || new File(legacyFile + ".bak").exists())) {
                        // Legacy entries that fail to parse or that toServerItem rejects are
                        // skipped rather than failing the import.
                        JSONArray oldItems = new JSONArray(readFile(new AtomicFile(legacyFile)));
                        JSONArray items = new JSONArray();
                        for (int i = 0; i < oldItems.length(); i++) {
                            MainActivity.ListenRecord record = MainActivity.ListenRecord.fromJson(oldItems.optJSONObject(i));
                            if (record == null) continue;
                            PlaybackProgressStore.normalizeRecord(record);
                            JSONObject item = toServerItem(record);
                            if (item != null) items.put(item);
                        }
                        // Duplicate keys keep the position of their first entry and the value of
                        // their last; the result is capped at 50.
                        state.put("items", dedupeAndCap(items));
                    }
                    writeState(state, true);
                }
                // Runs on every construction, including for existing files; fingerprint receipts
                // in the watch state keep repeat runs from copying an entry twice.
                migrateLegacyMvRecords(context);
                if (!migrated) migrated = WatchProgressStore.hasPendingPut(context, this.owner);
            } catch (Exception e) {
                // Any parse, I/O or preference failure during setup surfaces as this single
                // unchecked exception.
                throw new IllegalStateException("收听记录暂时无法保存或读取", e);
            }
        }
    }
    /**
     * Produces 64 lower-case hex characters; the & 0xff mask stops negative bytes from
     * sign-extending, so the byte -1 is written as "ff".
     */
    public static String sha256Hex(String value) {
        try {
            StringBuilder result = new StringBuilder();
            for (byte current : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))) result.append(String.format(Locale.ROOT, "%02x", current & 0xff));
            return result.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Example: 60 items with distinct keys return the first 50 in order; duplicate keys collapse
     * before the cap is counted.
     */
    public static JSONArray dedupeAndCap(JSONArray source) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject item : indexByKey(source).values()) {
            if (result.length() >= 50) break;
            result.put(item);
        }
        return result;
    }

    /**
     * Insertion-ordered, so a repeated key keeps its first position but takes the later object; an
     * item without a "key" throws.
     */
    public static LinkedHashMap<String, JSONObject> indexByKey(JSONArray items) throws JSONException {
        LinkedHashMap<String, JSONObject> result = new LinkedHashMap<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            result.put(item.getString("key"), item);
        }
        return result;
    }

    /**
     * Lifts current.updatedAt above every stored record so the new entry always sorts as newest;
     * with clock 1000 and a stored 1500 the result is 1501, and Long.MAX_VALUE saturates instead
     * of overflowing.
     */
    public static void bumpTimestamp(MainActivity.ListenRecord current, ArrayList<MainActivity.ListenRecord> records) {
        for (MainActivity.ListenRecord record : records) {
            if (record == null) continue;
            current.updatedAt = Math.max(current.updatedAt, record.updatedAt < Long.MAX_VALUE ? record.updatedAt + 1 : Long.MAX_VALUE);
        }
    }
    /**
     * Keeps at most one pending operation per key by dropping any earlier one. The new operation
     * records the revision it was based on; with seq 7 it gets seq 8 and the state seq becomes 8.
     */
    public static void addPendingOp(JSONObject state, String key, String op, JSONObject item) throws JSONException {
        JSONArray oldPending = state.getJSONArray("pending");
        JSONArray pending = new JSONArray();
        for (int i = 0; i < oldPending.length(); i++) {
            if (!key.equals(oldPending.getJSONObject(i).getString("key"))) pending.put(oldPending.getJSONObject(i));
        }
        long seq = state.getLong("seq") + 1;
        JSONObject operation = new JSONObject()
                .put("seq", seq)
                .put("base", state.getLong("revision"))
                .put("key", key)
                .put("kind", op);
        if (item != null) operation.put("item", item);
        pending.put(operation);
        state.put("pending", pending).put("seq", seq);
    }

    /**
     * Does nothing when no user is signed in or position is outside the list; failures inside the
     * lock are swallowed.
     */
    public static void saveListenRecord(Context context, MainActivity.PlaybackCallback song, int position, int currentPosition, int duration, String extra, boolean force) {
        String owner = readOwner(context);
        if (owner.isEmpty() || position < 0 || position >= song.songs.size()) return;
        synchronized (LOCK) {
            try {
                // A fresh store per save also re-runs MV migration under the same lock.
                ListenProgressStore store = new ListenProgressStore(context, owner);
                MainActivity.SongInfo current = song.songs.get(position);
                MainActivity.ListenRecord record = new MainActivity.ListenRecord();
                record.source = MainActivity.normalizeSource(current.source);
                record.mediaType = MainActivity.mediaTypeOf(current.source);
                // The identity is the source plus the first non-empty of videoTitle, episodeTitle
                // and sourceTitle; two songs sharing both share one history entry.
                record.key = "song|" + record.source + "|" + (!current.videoTitle.isEmpty() ? current.videoTitle : !current.episodeTitle.isEmpty() ? current.episodeTitle : current.sourceTitle);
                record.title = current.title;
                record.artist = current.artist;
                record.singer = current.artist;
                record.album = current.album;
                record.videoTitle = current.videoTitle;
                record.episodeTitle = current.episodeTitle;
                record.detailUrl = current.detailUrl;
                record.playUrl = current.playUrl;
                record.mediaUrl = current.mediaUrl;
                record.musicContext = current.musicContext;
                record.videoContext = current.videoContext;
                record.sourceExtra = current.sourceExtra;
                record.sourceTitle = current.sourceTitle;
                record.sourceSubtitle = extra;
                // Live sources keep no source title, subtitle or extra, so toServerItem only
                // accepts them when the song can be found in the saved context.
                if (MainActivity.isLiveSource(current.source)) {
                    record.sourceTitle = "";
                    record.sourceSubtitle = "";
                    record.sourceExtra = "";
                }
                if (PlaybackProgressStore.isSupportedSource(record.source) && song.album != null) {
                    record.musicContext = song.album.videoTitle;
                    record.videoContext = song.album.episodeTitle;
                    record.album = song.album.title;
                }
                JSONArray songs = new JSONArray();
                int selected = -1;
                // Saves at most 120 neighbouring results; selected is only found when position is
                // below 120.
                for (int i = 0; i < Math.min(120, song.songs.size()); i++) {
                    if (i == position) selected = i;
                    songs.put(MainActivity.fieldsToJson(song.songs.get(i)));
                }
                // Example: position 150 in 200 songs gives 120 entries and selected = min(119,
                // 120) = 119, so the last slot is overwritten with the current song and
                // selectedIndex points to it.
                if (selected < 0) {
                    selected = Math.min(119, songs.length());
                    songs.put(selected, MainActivity.fieldsToJson(current));
                }
                JSONObject context_ = new JSONObject()
                        .put("results", songs)
                        .put("selectedIndex", selected)
                        .put("source", song.source)
                        .put("searchType", song.searchType)
                        .put("keyword", song.keyword)
                        .put("page", song.page)
                        .put("resultCount", song.resultCount)
                        .put("personalPlaylistId", song.personalPlaylistId)
                        .put("personalPlaylistName", song.personalPlaylistName)
                        .put("totalItems", song.totalItems)
                        .put("totalPages", song.totalPages)
                        .put("pageSize", song.pageSize)
                        .put("totalKnown", song.totalKnown);
                if (song.album != null) context_.put("album", MainActivity.fieldsToJson(song.album));
                record.contextJson = context_.toString();
                record.positionMs = Math.max(0, currentPosition);
                record.durationMs = Math.max(0, duration);
                record.updatedAt = System.currentTimeMillis();
                PlaybackProgressStore.normalizeRecord(record);
                String scope = store.stateFile.getBaseFile().getAbsolutePath() + "|" + record.key;
                // Leaves out timestamps and display fields, so only a change of source, identity,
                // position or duration counts as new progress.
                String signature = record.source + "|" + record.videoTitle + "|" + record.episodeTitle + "|" + record.positionMs + "|" + record.durationMs;
                // Returning here skips the sync enqueue at the end, as does the not-found return
                // below.
                if (!force && signature.equals(lastSignatures.get(scope))) return;
                ArrayList<MainActivity.ListenRecord> records = store.loadRecords();
                bumpTimestamp(record, records);
                boolean found = false;
                // Walks backwards so removals don't shift unvisited indexes; every stored record
                // with this key is removed, and episodeProgressJson is merged from each match in
                // turn.
                for (int i = records.size() - 1; i >= 0; i--) {
                    if (!record.key.equals(records.get(i).key)) continue;
                    record.episodeProgressJson = PlaybackProgressStore.mergeExtras(records.get(i), record);
                    records.remove(i);
                    found = true;
                }
                // Existing keys always move to the front; a key seen for the first time is only
                // stored when the save is forced.
                if (found || force) records.add(0, record);
                else return;
                store.replaceRecords(records);
                // Recorded only after a successful write, so a failed save is retried next time
                // even with the same signature.
                lastSignatures.put(scope, signature);
            } catch (Exception ignored) {}
        }
        // Reached after a successful write or a swallowed error, outside the lock.
        ReadingRecordSaver.enqueue(context, null, false, false);
    }

    /**
     * The trimmed username counts as the owner only while a user token is stored; otherwise this
     * returns an empty string and saving is disabled.
     */
    public static String readOwner(Context context) {
        SharedPreferences settings = context.getSharedPreferences("jalnevia_settings", Context.MODE_PRIVATE);
        return !settings.getString("user_token", "").isEmpty() ? settings.getString("username", "").trim() : "";
    }

    /**
     * openRead falls back to the AtomicFile backup; the whole content is buffered in 8 KiB reads
     * and decoded as UTF-8.
     */
    public static String readFile(AtomicFile file) throws IOException {
        try (InputStream input = file.openRead(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
            return output.toString("UTF-8");
        }
    }

    /**
     * Compares only the listed fields by their string form; a field missing on both sides reads as
     * "null" on both, and updatedAt or title changes alone never queue a put.
     */
    public static boolean sameItem(JSONObject before, JSONObject after) throws JSONException {
        if (before == null) return false;
        JSONObject left = before.getJSONObject("item");
        JSONObject right = after.getJSONObject("item");
        String[] names = {"key", "videoTitle", "episodeTitle", "detailUrl", "playUrl", "mediaUrl", "musicContextJson", "positionMs", "durationMs"};
        for (String name : names) if (!String.valueOf(left.opt(name)).equals(String.valueOf(right.opt(name)))) return false;
        return true;
    }

    /**
     * Returns null unless there is a source title or subtitle, or a live source whose song is
     * found in the saved context.
     */
    public static JSONObject toServerItem(MainActivity.ListenRecord song) throws JSONException {
        String source = MainActivity.baseTag;
        String sourceId = MainActivity.valueOr(song.sourceTitle, "");
        String playbackUrl = MainActivity.valueOr(song.sourceSubtitle, "");
        String sourceName = MainActivity.normalizeSource(song.source);
        if (sourceId.isEmpty() && playbackUrl.isEmpty() &&
                !(MainActivity.isLiveSource(sourceName) && MainActivity.findSongInContext(song.contextJson, song.videoTitle) != null)) return null;
        String songId = MainActivity.valueOr(song.videoTitle, "");
        if (songId.isEmpty()) songId = MainActivity.valueOr(song.episodeTitle, "");
        if (songId.isEmpty()) songId = MainActivity.valueOr(song.detailUrl, "");
        if (songId.isEmpty()) songId = MainActivity.valueOr(song.sourceTitle, "");
        if (songId.isEmpty()) songId = MainActivity.valueOr(song.sourceSubtitle, "");
        if (songId.isEmpty()) songId = MainActivity.valueOr(song.musicContext, "");
        if (songId.isEmpty()) songId = MainActivity.valueOr(song.videoContext, "");
        if (songId.isEmpty()) songId = MainActivity.valueOr(song.key, "");
        String songUrl = songId.isEmpty() ? "" : "music://" + MainActivity.normalizeSource(sourceName) + "/" + songId;
        if (songUrl.isEmpty()) return null;
        MainActivity.ListenItem item = new MainActivity.ListenItem();
        item.url = songUrl;
        // Without a display name, the title gets " - artist" appended unless it already contains
        // the artist; "Song" by "A" becomes "Song - A".
        String title = MainActivity.valueOr(song.displayName, "");
        if (title.length() <= 0) {
            title = MainActivity.valueOr(song.title, "好听");
            String artist = MainActivity.valueOr(song.singer, "");
            if (artist.isEmpty()) artist = MainActivity.valueOr(song.artist, "");
            if (artist.length() > 0 && title.indexOf(artist) < 0) title += " - " + artist;
        }
        item.title = title;
        item.category = "好听";
        String display = MainActivity.valueOr(song.displayName, "");
        item.subtitle = display.length() > 0 ? MainActivity.valueOr(song.title, display) : MainActivity.valueOr(title, "");
        String legacyKey = MainActivity.valueOr(song.key, "");
        String link = MainActivity.valueOr(songUrl, "");
        // The record key is carried URL-encoded in a fragment; if encoding throws, the link stays
        // the plain song URL.
        if (legacyKey.length() != 0) try {
            link += "#hz_listen_key=" + URLEncoder.encode(legacyKey, "UTF-8");
        } catch (Exception ignored) {
        }
        item.link = link;
        item.sourceTitle = sourceId;
        item.sourceSubtitle = playbackUrl;
        item.contextJson = MainActivity.valueOr(song.contextJson, "");
        item.positionMs = Math.max(0, song.positionMs);
        item.durationMs = Math.max(0, song.durationMs);
        item.updatedAt = Math.max(0, song.updatedAt);
        // episodeProgressJson is attached to the item JSON after toJson, which is why loadRecords
        // reads it back separately.
        return new JSONObject().put("key", song.key).put("item", item.toJson().put("episodeProgressJson", song.episodeProgressJson));
    }
    /**
     * Returns true only when the merged item list differs from what was stored; a stale reply
     * returns false with nothing written.
     */
    @Override public final boolean matches(JSONObject request, JSONObject response) {
        synchronized (LOCK) {
            try {
                JSONObject state = readState();
                String epoch = response.getString("epoch");
                long revision = response.getLong("revision");
                long ack = response.getLong("ack");
                JSONArray operations = request.getJSONArray("operations");
                long requestSeq = 0;
                for (int i = 0; i < operations.length(); i++) requestSeq = Math.max(requestSeq, operations.getJSONObject(i).getLong("seq"));
                // Rejects a failed reply, an epoch that isn't 32 lower-case hex characters, a
                // negative revision or ack, an ack beyond the local seq, or another client's
                // request.
                if (!response.getBoolean("ok") || !epoch.matches("[a-f0-9]{32}") || revision < 0 || ack < 0 ||
                        ack > state.getLong("seq") || !request.getString("client").equals(state.getString("client"))) {
                    throw new IOException("收听同步响应无效");
                }
                // Within one epoch, a revision older than the stored one is an outdated reply and
                // is ignored; a new epoch is always accepted.
                if (epoch.equals(state.getString("epoch")) && revision < state.getLong("revision")) return false;
                JSONArray server = response.getJSONArray("items");
                // More than 50 items, duplicate keys or an item whose key disagrees with its
                // converted record all reject the whole reply.
                if (server.length() > 50) throw new IOException("收听同步响应过长");
                LinkedHashMap<String, JSONObject> serverByKey = indexByKey(server);
                LinkedHashMap<String, JSONObject> local = indexByKey(state.getJSONArray("items"));
                if (serverByKey.size() != server.length()) throw new IOException("收听同步身份重复");
                for (JSONObject item : serverByKey.values()) {
                    MainActivity.ListenRecord song = MainActivity.toListenRecord(MainActivity.ListenItem.fromJson(item.getJSONObject("item")));
                    if (song == null || !song.key.equals(item.getString("key"))) throw new IOException("收听同步身份无效");
                }

                // A local item is dropped when its key was on the server last time, was
                // acknowledged, or is on the server now, where the server copy wins. Example:
                // synced [a,b], server [a], local [a,b,c] gives [a,c].
                JSONArray synced = state.getJSONArray("synced");
                for (int i = 0; i < synced.length(); i++) local.remove(synced.getString(i));
                for (int i = 0; i < operations.length(); i++) {
                    if (operations.getJSONObject(i).getLong("seq") <= ack) local.remove(operations.getJSONObject(i).getString("key"));
                }
                for (String key : serverByKey.keySet()) local.remove(key);
                serverByKey.putAll(local);

                // Operations the server has not acknowledged are replayed on top of its snapshot.
                JSONArray pending = state.getJSONArray("pending");
                JSONArray rebasedPending = new JSONArray();
                for (int i = 0; i < pending.length(); i++) {
                    JSONObject operation = pending.getJSONObject(i);
                    // Operations already in this request and acknowledged are done; with ack 9 and
                    // request seq 7, operations 8 and 9 stay because they were not sent.
                    if (operation.getLong("seq") <= Math.min(ack, requestSeq)) continue;
                    rebasedPending.put(operation);
                    String key = operation.getString("key");
                    // Each surviving put moves its item to the front, so later operations end up
                    // ahead of earlier ones; a surviving delete just removes the key.
                    serverByKey.remove(key);
                    if ("put".equals(operation.getString("kind"))) {
                        LinkedHashMap<String, JSONObject> mutations = new LinkedHashMap<>();
                        mutations.put(key, new JSONObject().put("key", key).put("item", operation.getJSONObject("item")));
                        mutations.putAll(serverByKey);
                        serverByKey = mutations;
                    }
                }
                String before = state.getJSONArray("items").toString();
                JSONArray synced2 = new JSONArray();
                // The server's key list becomes the synced set used by the next merge to spot
                // server-side deletions.
                for (int i = 0; i < server.length(); i++) synced2.put(server.getJSONObject(i).getString("key"));
                JSONArray effective = new JSONArray();
                for (JSONObject item : serverByKey.values()) effective.put(item);
                state.put("items", dedupeAndCap(effective)).put("pending", rebasedPending).put("synced", synced2)
                        .put("epoch", epoch).put("revision", revision);
                // Only a real change in items bumps the in-memory revision.
                boolean changed = !before.equals(state.getJSONArray("items").toString());
                writeState(state, changed);
                return changed;
            } catch (Exception e) {
                throw new IllegalStateException("收听记录暂时无法保存或读取", e);
            }
        }
    }

    /**
     * Runs the one-time legacy upload first, then sends the first 100 queued operations in order;
     * nothing is removed here, since matches trims the queue.
     */
    @Override public final JSONObject create() {
        synchronized (LOCK) {
            try {
                JSONObject state = readState();
                uploadLegacyItems(state);
                JSONArray oldPending = state.getJSONArray("pending");
                JSONArray pending = new JSONArray();
                for (int i = 0; i < Math.min(100, oldPending.length()); i++) pending.put(oldPending.getJSONObject(i));
                return new JSONObject()
                        .put("client", state.getString("client"))
                        .put("epoch", state.getString("epoch"))
                        .put("operations", pending);
            } catch (Exception e) {
                throw new IllegalStateException("收听记录暂时无法保存或读取", e);
            }
        }
    }

    /**
     * One item that fails to convert fails the whole load rather than being skipped.
     */
    public final ArrayList<MainActivity.ListenRecord> loadRecords() {
        synchronized (LOCK) {
            try {
                ArrayList<MainActivity.ListenRecord> result = new ArrayList<>();
                JSONArray items = readState().getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    MainActivity.ListenRecord song = MainActivity.toListenRecord(MainActivity.ListenItem.fromJson(items.getJSONObject(i).getJSONObject("item")));
                    if (song == null) throw new IOException("收听记录内容无效");
                    song.episodeProgressJson = items.getJSONObject(i).getJSONObject("item").optString("episodeProgressJson", "");
                    PlaybackProgressStore.normalizeRecord(song);
                    result.add(song);
                }
                return result;
            } catch (Exception e) {
                throw new IllegalStateException("收听记录暂时无法保存或读取", e);
            }
        }
    }

    // Moves entries with a playable video URL into the watch-progress store.
    public final void migrateLegacyMvRecords(Context context) throws IOException, JSONException {
        // Takes no lock itself and relies on the caller holding LOCK, as the constructor does.
        JSONObject state = readState();
        JSONArray items = state.getJSONArray("items");
        JSONArray pending = state.getJSONArray("pending");
        LinkedHashMap<String, JSONObject> legacy = new LinkedHashMap<>();
        HashSet<String> deleted = new HashSet<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject wrapper = items.getJSONObject(i);
            JSONObject item = wrapper.getJSONObject("item");
            if (PlaybackTextUtils.hasPlayableUrl(MainActivity.ListenItem.fromJson(item))) legacy.put(wrapper.getString("key"), item);
        }
        for (int i = 0; i < pending.length(); i++) {
            JSONObject operation = pending.getJSONObject(i);
            String key = operation.getString("key");
            if ("delete".equals(operation.getString("kind"))) deleted.add(key);
            else if ("put".equals(operation.getString("kind")) &&
                    PlaybackTextUtils.hasPlayableUrl(MainActivity.ListenItem.fromJson(operation.optJSONObject("item")))) {
                legacy.put(key, operation.getJSONObject("item"));
            }
        }
        // With nothing to move, neither store is touched and migrated stays unchanged.
        if (legacy.isEmpty()) return;
        WatchProgressStore watchStore = new WatchProgressStore(context, owner);
        String client = state.getString("client");
        synchronized (WatchProgressStore.LOCK) {
            JSONObject watchState = watchStore.readState();
            LinkedHashMap<String, JSONObject> watchItems = WatchProgressStore.indexByKey(watchState.getJSONArray("items"));
            JSONArray watchPending = watchState.getJSONArray("pending");
            JSONArray watchSynced = watchState.getJSONArray("synced");
            JSONArray oldReceipts = watchState.optJSONArray("mvMigrationReceipts");
            JSONArray receipts = oldReceipts == null ? new JSONArray() : oldReceipts;
            HashSet<String> completed = new HashSet<>();
            HashSet<String> occupied = new HashSet<>(watchItems.keySet());
            for (int i = 0; i < receipts.length(); i++) completed.add(receipts.getString(i));
            for (int i = 0; i < watchPending.length(); i++) occupied.add(watchPending.getJSONObject(i).getString("key"));
            for (int i = 0; i < watchSynced.length(); i++) occupied.add(watchSynced.getString(i));
            boolean accepted = false;
            for (Map.Entry<String, JSONObject> entry : legacy.entrySet()) {
                JSONObject old = entry.getValue();
                JSONArray fingerprintFields = new JSONArray();
                String[] fields = {"key", "detailUrl", "sourceTitle", "playUrl", "mediaUrl", "positionMs", "durationMs", "updatedAt", "musicContextJson", "videoContextJson"};
                for (String field : fields) fingerprintFields.put(old.opt(field));
                // The fingerprint covers the client, key and position-related fields, so an entry
                // whose progress changed later is copied again, while an unchanged one is skipped
                // through receipts kept in the watch state.
                String fingerprint = sha256Hex(client + "\n" + entry.getKey() + "\n" + fingerprintFields.toString());
                if (completed.contains(fingerprint)) continue;
                JSONObject copy = new JSONObject(old.toString());
                // The context moves from the music slot to the video slot unless a video context
                // is already set.
                if (copy.optString("videoContextJson", "").isEmpty()) {
                    copy.put("videoContextJson", copy.optString("musicContextJson", ""));
                }
                copy.put("musicContextJson", "");
                MainActivity.ListenItem movedItem = MainActivity.ListenItem.fromJson(copy);
                String movedKey = WatchProgressStore.buildKey(movedItem);
                // An entry that cannot form a watch key aborts migration and with it the store
                // construction.
                if (movedKey.isEmpty() || !PlaybackTextUtils.hasPlayableUrl(movedItem)) {
                    throw new IOException("MV观看记录身份无效");
                }
                // Entries deleted locally, or whose watch key already exists in items, pending or
                // synced, aren't copied, but they still get a receipt so they aren't retried.
                if (!deleted.contains(entry.getKey()) && occupied.add(movedKey)) {
                    watchItems.put(movedKey, new JSONObject().put("key", movedKey).put("item", copy));
                    long seq = watchState.getLong("seq") + 1;
                    watchState.put("seq", seq);
                    // base 0 marks the put as not derived from any server revision.
                    watchPending.put(new JSONObject().put("seq", seq).put("base", 0).put("kind", "put").put("key", movedKey).put("item", copy));
                    accepted = true;
                }
                receipts.put(fingerprint);
                completed.add(fingerprint);
            }
            watchState.put("items", WatchProgressStore.limitItems(WatchProgressStore.toJsonArray(watchItems.values())))
                    .put("pending", watchPending)
                    .put("mvMigrationReceipts", receipts);
            watchStore.writeState(watchState, accepted);
        }
        // The listen side drops all playable entries and their put operations whether or not the
        // watch store accepted them; delete operations stay queued.
        JSONArray remainingItems = new JSONArray();
        JSONArray remainingPending = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            if (!PlaybackTextUtils.hasPlayableUrl(MainActivity.ListenItem.fromJson(items.getJSONObject(i).getJSONObject("item")))) {
                remainingItems.put(items.getJSONObject(i));
            }
        }
        for (int i = 0; i < pending.length(); i++) {
            JSONObject operation = pending.getJSONObject(i);
            if (!"put".equals(operation.getString("kind")) ||
                    !PlaybackTextUtils.hasPlayableUrl(MainActivity.ListenItem.fromJson(operation.optJSONObject("item")))) {
                remainingPending.put(operation);
            }
        }
        state.put("items", remainingItems).put("pending", remainingPending);
        writeState(state, remainingItems.length() != items.length());
        migrated = true;
    }

    /**
     * Runs once per state file, guarded by a persisted flag.
     */
    public final void uploadLegacyItems(JSONObject state) throws IOException, JSONException {
        if (state.optBoolean("legacyUploadV1")) return;
        HashSet<String> known = new HashSet<>();
        JSONArray synced = state.getJSONArray("synced");
        JSONArray pending = state.getJSONArray("pending");
        JSONArray items = state.getJSONArray("items");
        for (int i = 0; i < synced.length(); i++) known.add(synced.getString(i));
        for (int i = 0; i < pending.length(); i++) known.add(pending.getJSONObject(i).getString("key"));
        // Queues a put for every item whose key is neither synced nor pending; walking from the
        // end gives the oldest item the lowest seq, and base is forced to 0.
        for (int i = items.length() - 1; i >= 0; i--) {
            JSONObject local = items.getJSONObject(i);
            String key = local.getString("key");
            if (!known.add(key)) continue;
            addPendingOp(state, key, "put", local.getJSONObject("item"));
            JSONArray queue = state.getJSONArray("pending");
            queue.getJSONObject(queue.length() - 1).put("base", 0);
        }
        state.put("legacyUploadV1", true);
        // Persisting the flag isn't a visible change, so the revision isn't bumped.
        writeState(state, false);
    }

    /**
     * Touches each required field so a missing or mistyped one throws here before any caller uses
     * it; client and epoch are not checked.
     */
    public final JSONObject readState() throws IOException, JSONException {
        JSONObject state = new JSONObject(readFile(stateFile));
        state.getJSONArray("items");
        state.getJSONArray("pending");
        state.getJSONArray("synced");
        state.getLong("seq");
        state.getLong("revision");
        return state;
    }

    /**
     * Records that toServerItem rejects are dropped and at most 50 are kept in order. Stored keys
     * not kept get delete operations, and kept items whose compared fields changed get put
     * operations.
     */
    public final void replaceRecords(ArrayList<MainActivity.ListenRecord> records) {
        synchronized (LOCK) {
        try {
            JSONObject state = readState();
            LinkedHashMap<String, JSONObject> current = indexByKey(state.getJSONArray("items"));
            LinkedHashMap<String, JSONObject> desired = new LinkedHashMap<>();
            for (MainActivity.ListenRecord record : records) {
                PlaybackProgressStore.normalizeRecord(record);
                JSONObject item = toServerItem(record);
                if (item != null && desired.size() < 50) desired.put(record.key, item);
            }
            for (String key : current.keySet()) if (!desired.containsKey(key)) addPendingOp(state, key, "delete", null);
            for (JSONObject desiredItem : desired.values()) {
                String key = desiredItem.getString("key");
                if (!sameItem(current.get(key), desiredItem)) {
                    addPendingOp(state, key, "put", desiredItem.getJSONObject("item"));
                }
            }
            JSONArray next = new JSONArray();
            for (JSONObject desiredItem : desired.values()) next.put(desiredItem);
            state.put("items", next);
            // Always bumps the revision, even when nothing was queued.
            writeState(state, true);
        } catch (Exception e) {
            throw new IllegalStateException("收听记录暂时无法保存或读取", e);
        }
        }
    }

    /**
     * Callers hold LOCK; this method only writes the file and updates the counter.
     */
    public final void writeState(JSONObject state, boolean revisionChanged) throws IOException, JSONException {
        AtomicFile file = stateFile;
        byte[] bytes = state.toString().getBytes(StandardCharsets.UTF_8);
        // Round-trips the bytes through the parser so an unparsable serialization throws before
        // the file is touched.
        new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        FileOutputStream output = null;
        try {
            // finishWrite replaces the base file atomically, and failWrite discards the partial
            // write, leaving the previous content in place.
            output = file.startWrite();
            output.write(bytes);
            file.finishWrite(output);
        } catch (Exception e) {
            if (output != null) file.failWrite(output);
            throw e;
        }
        // The counter moves only after a successful write, and only when the caller reports a
        // visible change.
        if (revisionChanged) revisions.put(file.getBaseFile().getAbsolutePath(), getRevision() + 1);
    }

    /**
     * Returns 0 for a path that has not been written with a change since the process started.
     */
    public final long getRevision() {
        synchronized (LOCK) {
            return revisions.getOrDefault(stateFile.getBaseFile().getAbsolutePath(), 0L);
        }
    }

}
