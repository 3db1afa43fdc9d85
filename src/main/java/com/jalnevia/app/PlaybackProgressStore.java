/*
 * Saves and reads listening progress per album or playlist for a fixed set of sources, in a JSON
 * array file. Every file access goes through AtomicFile under one static lock. Each record is
 * keyed by a playlist key or by "album|source|id". normalizeRecord rebuilds that key from a
 * record's own fields or from its saved search state. buildExtrasJson and mergeExtras keep a
 * per-item map of position, duration and updatedAt inside itemProgress, where the newest entry for
 * each item wins. When ListenProgressStore reports an owner, saving is handed to that store and
 * reading loads from it instead of the file.
 */
package com.jalnevia.app;

import android.content.Context;
import android.net.Uri;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlaybackProgressStore {
    /**
     * Held by savePlaybackRecord and getSavedProgressAt around each file read and write, so a
     * read-modify-write in this class cannot interleave with another one in this class.
     */
    public static final Object LOCK = new Object();

    /**
     * A playlist key from PlaylistKey takes priority. Otherwise, for a supported source, the
     * callback's album id and mid, the song's album id and mid, the callback's album title and the
     * song's album name are passed to firstNonBlank in that order, and a non-empty result becomes
     * "album|<source>|<value>". Null arguments, an unsupported source or an empty result all give
     * an empty string, which callers treat as nothing to save or look up.
     */
    public static String buildAlbumKey(MainActivity.PlaybackCallback state, MainActivity.SongInfo song) {
        String albumId;
        String albumMid;
        if (state != null && song != null) {
            PlaylistKey playlistKey = PlaylistKey.fromPlaylistEntry(state);
            if (playlistKey != null) {
                return playlistKey.key;
            }
            if (!isSupportedSource(song.source)) {
                return "";
            }
            String albumTitle = "";
            if (state.album == null) {
                albumId = "";
            } else {
                albumId = state.album.id;
            }
            if (state.album == null) {
                albumMid = "";
            } else {
                albumMid = state.album.mid;
            }
            if (state.album != null) {
                albumTitle = state.album.title;
            }
            String firstNonBlank = MainActivity.ApiClient.firstNonBlank(albumId, albumMid, song.albumId, song.albumMid, albumTitle, song.albumName);
            if (!firstNonBlank.isEmpty()) {
                return "album|" + song.source + "|" + firstNonBlank;
            }
        }
        return "";
    }

    /**
     * Prefers the trimmed id, then the trimmed mid. Only when both are blank does it read the
     * item_id query parameter of url, and a missing parameter or a url that cannot be parsed gives
     * an empty string. For example, id " " and mid "m7" give "m7".
     */
    public static String resolveItemId(String id, String mid, String url) {
        if (trimOrEmpty(id).isEmpty() && trimOrEmpty(mid).isEmpty()) {
            try {
                return trimOrEmpty(Uri.parse(url).getQueryParameter("item_id"));
            } catch (Exception e) {
                return "";
            }
        }
        return firstNonEmpty(id, mid);
    }

    /**
     * With an owner set, the whole save is delegated to ListenProgressStore. Otherwise it needs a
     * valid index and a positive position or duration, and it only rewrites a record already
     * stored under the album key, so a key with no stored record leaves the file unchanged. The
     * updated record takes the song's id, urls, position, duration, current time and the current
     * search state.
     */
    public static void savePlaybackRecord(Context context, MainActivity.PlaybackCallback state, int index, int positionMs, int durationMs, String playUrl) {
        if (!ListenProgressStore.readOwner(context).isEmpty()) {
            ListenProgressStore.saveListenRecord(context, state, index, positionMs, durationMs, playUrl, false);
        } else if (index >= 0 && index < state.results.size() && (positionMs > 0 || durationMs > 0)) {
            MainActivity.SongInfo song = state.results.get(index);
            // An empty key means the source is unsupported or no album could be identified, so no
            // lock is taken and nothing is read.
            String key = buildAlbumKey(state, song);
            if (key.isEmpty()) {
                return;
            }
            synchronized (LOCK) {
                // The whole array is read, changed in memory and written back through AtomicFile,
                // so an interrupted write leaves the previous file content in place.
                AtomicFile atomicFile = new AtomicFile(MainActivity.listenRecordFile(context));
                FileOutputStream stream = null;
                try {
                    JSONArray records = readRecordArray(atomicFile);
                    // findRecord folds every duplicate of the key into one record. That merged
                    // record, not the raw entry found by the loop below, is the base of the
                    // update.
                    MainActivity.ListenRecord existing = findRecord(key, records);
                    if (!(existing == null)) {
                        // Only the first entry whose normalized key matches is overwritten, and
                        // the method then returns, so later duplicates stay in the file unchanged.
                        for (int recordIndex = 0; recordIndex < records.length(); recordIndex++) {
                            MainActivity.ListenRecord record = MainActivity.ListenRecord.fromJson(records.optJSONObject(recordIndex));
                            if (record != null) {
                                normalizeRecord(record);
                                if (key.equals(record.key)) {
                                    // The JSON round trip makes a separate copy, so existing keeps
                                    // its old itemProgress for the merge at the end.
                                    MainActivity.ListenRecord updated = MainActivity.ListenRecord.fromJson(existing.toJson());
                                    updated.id = song.id;
                                    updated.mid = song.mid;
                                    updated.trackTitle = song.title;
                                    updated.url = song.url;
                                    updated.playUrl = playUrl;
                                    updated.positionMs = Math.max(0, positionMs);
                                    updated.durationMs = Math.max(0, durationMs);
                                    updated.updatedAt = System.currentTimeMillis();
                                    // For playlist-keyed records the catalogue fields are also
                                    // refreshed from the song. Album-keyed records keep their
                                    // stored metadata.
                                    if (PlaylistKey.fromPlaylistEntry(state) != null) {
                                        updated.source = MainActivity.normalizeSource(song.source);
                                        updated.sourceName = CryptoUtil.sourceDisplayName(song.source);
                                        updated.artist = song.artist;
                                        updated.author = song.artist;
                                        updated.cover = song.cover;
                                        updated.intro = song.intro;
                                        updated.tags = song.tags;
                                        updated.albumId = song.albumId;
                                        updated.albumMid = song.albumMid;
                                        updated.albumName = song.albumName;
                                        updated.playHeaders = song.playHeaders;
                                        // For sources whose urls are volatile, the urls and
                                        // headers are cleared rather than stored.
                                        if (MainActivity.isVolatileUrlSource(song.source)) {
                                            updated.url = "";
                                            updated.playUrl = "";
                                            updated.playHeaders = "";
                                        }
                                    }
                                    // Blank or corrupt saved state starts from an empty object.
                                    // Any keys not overwritten below carry over from the existing
                                    // state.
                                    JSONObject searchState = null;
                                    try {
                                        searchState = new JSONObject(existing.searchState);
                                    } catch (Exception e) {
                                        searchState = new JSONObject();
                                    }
                                    JSONArray results = new JSONArray();
                                    int selectedIndex = -1;
                                    // At most 120 results are kept; the selected one always stays in the list.
                                    for (int resultIndex = 0; resultIndex < state.results.size() && resultIndex < 120; resultIndex++) {
                                        if (resultIndex == index) {
                                            selectedIndex = results.length();
                                        }
                                        results.put(MainActivity.fieldsToJson(state.results.get(resultIndex)));
                                    }
                                    // This branch runs only when index is 120 or more, which means
                                    // more than 120 results exist and the list already holds 120.
                                    // The song then replaces position 119. For example, index 150
                                    // stores the song at 119, and selectedIndex becomes 119.
                                    if (selectedIndex < 0) {
                                        selectedIndex = Math.min(results.length(), 119);
                                        results.put(selectedIndex, MainActivity.fieldsToJson(song));
                                    }
                                    searchState.put("results", results).put("selectedIndex", selectedIndex).put("source", state.source).put("searchType", state.searchType).put("keyword", state.keyword).put("page", state.page).put("resultCount", state.resultCount).put("totalItems", state.totalItems).put("totalPages", state.totalPages).put("pageSize", state.pageSize).put("totalKnown", state.totalKnown).put("personalPlaylistId", state.personalPlaylistId).put("personalPlaylistName", state.personalPlaylistName);
                                    if (state.album != null) {
                                        searchState.put("album", MainActivity.fieldsToJson(state.album));
                                    } else {
                                        // Removes any album left over from the existing state, so
                                        // normalizeRecord cannot later derive a key from an album
                                        // the current view does not have.
                                        searchState.remove("album");
                                    }
                                    updated.searchState = searchState.toString();
                                    // Combines the old per-item map with the new position. For
                                    // each item, the entry with the newer updatedAt is kept, and
                                    // the updated record wins a tie.
                                    updated.itemProgress = mergeExtras(existing, updated);
                                    PlaylistKey.fillFromSearch(updated);
                                    records.put(recordIndex, updated.toJson());
                                    // Written inside the loop with a return right after, so one
                                    // call performs at most one write.
                                    stream = atomicFile.startWrite();
                                    stream.write(records.toString().getBytes("UTF-8"));
                                    atomicFile.finishWrite(stream);
                                    return;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any read, parse or write failure is swallowed. A write that has started is
                    // rolled back with failWrite, so the file keeps its earlier content.
                    if (stream != null) {
                        atomicFile.failWrite(stream);
                    }
                }
            }
        }
    }

    public static String trimOrEmpty(String str) {
        return str == null ? "" : str.trim();
    }

    /**
     * Normalizes every entry before comparing keys and folds all the matches into one record. The
     * record with the latest updatedAt is kept, and a later entry wins a tie. Its itemProgress
     * becomes the union of all the matches. Entries for which fromJson gives null are skipped, and
     * null is returned when nothing matches.
     */
    public static MainActivity.ListenRecord findRecord(String key, JSONArray records) {
        MainActivity.ListenRecord listenRecord = null;
        for (int i = 0; i < records.length(); i++) {
            MainActivity.ListenRecord record = MainActivity.ListenRecord.fromJson(records.optJSONObject(i));
            if (record != null) {
                normalizeRecord(record);
                if (key.equals(record.key)) {
                    if (listenRecord == null) {
                        listenRecord = record;
                    } else {
                        // The merge is computed before the winner is picked, and the result is
                        // then assigned to whichever record wins. This way no match's per-item
                        // progress is lost.
                        String mergeExtras = mergeExtras(listenRecord, record);
                        if (record.updatedAt >= listenRecord.updatedAt) {
                            listenRecord = record;
                        }
                        listenRecord.itemProgress = mergeExtras;
                    }
                }
            }
        }
        return listenRecord;
    }

    /**
     * Returns the first non-blank value, trimmed. Nulls are skipped, and input that is all blank
     * gives an empty string.
     */
    public static String firstNonEmpty(String... values) {
        for (String str : values) {
            if (!trimOrEmpty(str).isEmpty()) {
                return trimOrEmpty(str);
            }
        }
        return "";
    }

    /**
     * Starts from the first record's map and copies in each entry of the second whose updatedAt is
     * at least as large. For example, if item A has updatedAt 100 in both, the second record's
     * entry is kept. Entries in the second map that are not objects are ignored. Both maps already
     * include each record's own current position, through buildExtrasJson.
     */
    public static String mergeExtras(MainActivity.ListenRecord listenRecord, MainActivity.ListenRecord other) {
        JSONObject merged = buildExtrasJson(listenRecord);
        JSONObject incoming = buildExtrasJson(other);
        Iterator<String> keys = incoming.keys();
        while (keys.hasNext()) {
            String next = keys.next();
            JSONObject incomingEntry = incoming.optJSONObject(next);
            if (incomingEntry != null) {
                JSONObject currentEntry = merged.optJSONObject(next);
                if (currentEntry == null || incomingEntry.optLong("updatedAt") >= currentEntry.optLong("updatedAt")) {
                    try {
                        merged.put(next, incomingEntry);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return merged.toString();
    }

    /**
     * Canonicalizes a record in place. It strips a track suffix from the key, lets a playlist key
     * take priority, and for supported sources looks for an album id in three places: the record's
     * own fields, then the saved album, then the saved result for this item. The id found becomes
     * an "album|source|id" key. When a key is built and an album name exists, the title becomes
     * the album name. For supported sources, itemProgress is refreshed at the end even when no
     * album id is found.
     */
    public static void normalizeRecord(MainActivity.ListenRecord listenRecord) {
        listenRecord.key = PlaybackTextUtils.stripTrackSuffix(listenRecord.key);
        if (PlaylistKey.fillFromSearch(listenRecord)) {
            return;
        }
        if (!isSupportedSource(listenRecord.source)) {
            return;
        }
        String albumKey = firstNonEmpty(listenRecord.albumId, listenRecord.albumMid);
        if (albumKey.isEmpty()) {
            JSONObject searchState = null;
            try {
                searchState = new JSONObject(listenRecord.searchState);
            } catch (Exception e) {
                searchState = new JSONObject();
            }
            JSONObject album = searchState.optJSONObject("album");
            // A saved album with no source, or with the record's source, is accepted; an album
            // from another source is ignored.
            if (album != null && (album.optString("source").isEmpty() || listenRecord.source.equals(album.optString("source")))) {
                albumKey = firstNonEmpty(album.optString("id"), album.optString("mid"));
                if (!albumKey.isEmpty()) {
                    listenRecord.albumId = albumKey;
                    listenRecord.albumMid = album.optString("mid");
                }
            }
            if (albumKey.isEmpty()) {
                JSONArray results = searchState.optJSONArray("results");
                String itemId = resolveItemId(listenRecord.id, listenRecord.mid, listenRecord.url);
                for (int i = 0; results != null && i < results.length(); i++) {
                    JSONObject result = results.optJSONObject(i);
                    if (result != null && (result.optString("source").isEmpty() || listenRecord.source.equals(result.optString("source")))) {
                        boolean matches = !itemId.isEmpty() &&
                                (itemId.equals(result.optString("id")) || itemId.equals(result.optString("mid")));
                        // The url is compared only when no item id can be resolved. When an id is
                        // available, a different id means no match even if the urls agree.
                        if (!matches && itemId.isEmpty() && !trimOrEmpty(listenRecord.url).isEmpty() && listenRecord.url.equals(result.optString("url"))) {
                            matches = true;
                        }
                        if (matches) {
                            albumKey = firstNonEmpty(result.optString("albumId"), result.optString("albumMid"));
                            if (!albumKey.isEmpty()) {
                                listenRecord.albumId = albumKey;
                                listenRecord.albumMid = result.optString("albumMid");
                            }
                            // The first matching result ends the search, even when it has no album
                            // id.
                            break;
                        }
                    }
                }
            }
        }
        if (!albumKey.isEmpty()) {
            listenRecord.key = "album|" + listenRecord.source + "|" + albumKey;
            if (!trimOrEmpty(listenRecord.albumName).isEmpty()) {
                // The old title moves to trackTitle only when trackTitle is blank and the title is
                // not already the album name. For example, title "Ep 3", album name "Show" and a
                // blank trackTitle give trackTitle "Ep 3" and title "Show".
                if (!trimOrEmpty(listenRecord.trackTitle).isEmpty() || listenRecord.albumName.equals(listenRecord.title)) {
                } else {
                    listenRecord.trackTitle = listenRecord.title;
                }
                listenRecord.title = listenRecord.albumName;
            }
        }
        // Runs after the key is rewritten, because buildExtrasJson adds the record's own position
        // only for keys that start with "album|".
        listenRecord.itemProgress = buildExtrasJson(listenRecord).toString();
    }

    /**
     * Parses itemProgress, and blank or corrupt text gives an empty map. For an album-keyed record
     * of a supported source with a resolvable item id and a positive position or duration, it
     * stores an entry of position, duration and updatedAt under that id, each clamped at zero. A
     * stored entry with a newer updatedAt is kept instead: for example, a stored 500 beats a
     * record at 400.
     */
    public static JSONObject buildExtrasJson(MainActivity.ListenRecord listenRecord) {
        JSONObject progress = null;
        try {
            progress = new JSONObject(listenRecord.itemProgress);
        } catch (Exception e) {
            progress = new JSONObject();
        }
        if (isSupportedSource(listenRecord.source) && listenRecord.key.startsWith("album|")) {
            String itemId = resolveItemId(listenRecord.id, listenRecord.mid, listenRecord.url);
            if (!itemId.isEmpty() && (listenRecord.positionMs > 0 || listenRecord.durationMs > 0)) {
                try {
                    JSONObject entry = new JSONObject().put("positionMs", Math.max(0, listenRecord.positionMs)).put("durationMs", Math.max(0, listenRecord.durationMs)).put("updatedAt", Math.max(0L, listenRecord.updatedAt));
                    if (entry != null) {
                        JSONObject current = progress.optJSONObject(itemId);
                        if (current == null || entry.optLong("updatedAt") >= current.optLong("updatedAt")) {
                            progress.put(itemId, entry);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
        return progress;
    }

    /**
     * Reads the file in 4096-byte chunks and parses the bytes as UTF-8 JSON. The stream is closed
     * on both success and failure, with any close error added as suppressed. A missing file or
     * malformed JSON reaches the caller as an exception.
     */
    public static JSONArray readRecordArray(AtomicFile atomicFile) throws IOException, JSONException {
        InputStream stream = atomicFile.openRead();
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            while (true) {
                int read = stream.read(chunk);
                if (read == -1) {
                    JSONArray records = new JSONArray(buffer.toString("UTF-8"));
                    if (stream != null) {
                        stream.close();
                    }
                    return records;
                }
                buffer.write(chunk, 0, read);
            }
        } catch (Throwable e) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Throwable closeError) {
                    e.addSuppressed(closeError);
                }
            }
            throw e;
        }
    }

    /**
     * Looks up the song's item id in the record's per-item map, which includes the record's own
     * current position. The clamped position and duration are passed to
     * PlaybackTextUtils.positionToSave. The result is 0 when the sources differ or are
     * unsupported, or when the item has no entry.
     */
    public static int getSavedProgress(MainActivity.ListenRecord listenRecord, MainActivity.SongInfo song) {
        if (isSupportedSource(song.source) && song.source.equals(listenRecord.source)) {
            JSONObject entry = buildExtrasJson(listenRecord).optJSONObject(resolveItemId(song.id, song.mid, song.url));
            if (entry != null) {
                return PlaybackTextUtils.positionToSave(Math.max(0, entry.optInt("positionMs")), Math.max(0, entry.optInt("durationMs")));
            }
        }
        return 0;
    }

    /**
     * Builds the same key the save path uses, so lookups find what was saved. It loads records
     * from the file or, when an owner is set, from ListenProgressStore converted to JSON, merges
     * duplicates with findRecord and reads the song's entry. A null state, a bad index, an empty
     * key, no record or any exception all give 0.
     */
    public static int getSavedProgressAt(PlaybackKeepAliveService playbackKeepAliveService, MainActivity.PlaybackCallback state, int index) {
        if (state != null && index >= 0 && index < state.results.size()) {
            MainActivity.SongInfo song = state.results.get(index);
            String key = buildAlbumKey(state, song);
            if (key.isEmpty()) {
                return 0;
            }
            // Held on both paths. On the file path it keeps this read from overlapping a save made
            // by this class.
            synchronized (LOCK) {
                try {
                    String owner = ListenProgressStore.readOwner(playbackKeepAliveService);
                    JSONArray records;
                    if (owner.isEmpty()) {
                        records = readRecordArray(new AtomicFile(MainActivity.listenRecordFile(playbackKeepAliveService)));
                    } else {
                        records = new JSONArray();
                        Iterator<MainActivity.ListenRecord> it = new ListenProgressStore(playbackKeepAliveService, owner).loadRecords().iterator();
                        while (it.hasNext()) {
                            records.put(it.next().toJson());
                        }
                    }
                    MainActivity.ListenRecord record = findRecord(key, records);
                    if (record == null) {
                        return 0;
                    }
                    return getSavedProgress(record, song);
                } catch (Exception e) {
                    return 0;
                }
            }
        } else {
            return 0;
        }
    }

    /**
     * Album keys and per-item progress apply only to these source ids; null or any other value
     * returns false.
     */
    public static boolean isSupportedSource(String str) {
        return "fanqie".equals(str) || "xmla".equals(str) || "qt".equals(str)
                || "tuu".equals(str) || "lanren".equals(str);
    }
}
