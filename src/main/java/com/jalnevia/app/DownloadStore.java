/*
 * Persists download state as JSON under the app's private files directory: one active batch task
 * file, one batch result file and a capped list of per-episode records, plus a cancellation mark
 * in shared preferences. createBatch writes the task file and seeds a waiting record for each
 * request. The mark methods then load the records, find or build the record keyed by episodeKey,
 * change its status, merge it through upsertRecord and write the whole list back. TASK_LOCK guards
 * the task and result files, and RECORDS_LOCK guards each load-modify-persist of the record list.
 * Writes go through AtomicFile with a byte limit, and reads return empty text when a file is
 * missing, unreadable or over its limit.
 */
package com.jalnevia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.AtomicFile;

import com.jalnevia.app.MainActivity.ApiClient;
import com.jalnevia.app.MainActivity.DownloadRecord;
import com.jalnevia.app.MainActivity.DownloadCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DownloadStore {
    /**
     * Held around every record load-modify-persist sequence in this class; being public, it can
     * also be held outside the class around a sequence over the same file.
     */
    public static final Object RECORDS_LOCK = new Object();
    /**
     * Serialises writes to the task and result files and makes createBatch's existence check and
     * its write one step; loadBatch itself reads without it.
     */
    public static final Object TASK_LOCK = new Object();
    /**
     * Record cap: loadRecords stops reading, persistRecords stops scanning and upsertRecord trims
     * the tail at this count.
     */
    private static final int DOWNLOAD_RECORD_LIMIT = 300;
    /**
     * UTF-8 byte limit for the task and result files; writeFileAtomic throws above it and
     * readFileText returns empty text.
     */
    private static final int DOWNLOAD_TASK_STATE_LIMIT = 4 * 1024 * 1024;
    /**
     * UTF-8 byte limit for the records file, applied the same way on write and read.
     */
    private static final int DOWNLOAD_RECORD_STATE_LIMIT = 3 * 1024 * 1024;
    /**
     * Fallback title for records whose request has an empty or null title.
     */
    private static final String GENERIC_DOWNLOAD_TITLE = "好追下载";

    /**
     * Progress of one multi-request run, round-tripped through toJson and fromJson as format 1; on
     * load nextIndex is kept within 0..requests.size(), and the counters and failure lists
     * accumulate results.
     */
    public static final class DownloadBatch {
        public String batchId = "";
        public final ArrayList<DownloadCallback> requests = new ArrayList<DownloadCallback>();
        public int nextIndex;
        public int successCount;
        public int failedCount;
        public final ArrayList<DownloadCallback> failedRequests = new ArrayList<DownloadCallback>();
        public final ArrayList<String> failedMessages = new ArrayList<String>();
        public int currentPercent;
        public String currentMessage = "";
        public String saveDir = "";
        public String itemUnit = "";
        public long createdAt;
        public long updatedAt;

        /**
         * Returns null, which callers treat as no batch, when format is not 1, the id is empty,
         * the requests array is missing or none of its entries parse; entries that do not parse
         * are dropped.
         */
        public static DownloadBatch fromJson(JSONObject object) {
            if (object.optInt("format", 0) != 1) return null;
            DownloadBatch batch = new DownloadBatch();
            String batchId = object.optString("id", "");
            batch.batchId = batchId == null ? "" : batchId;
            JSONArray requests = object.optJSONArray("requests");
            if (batch.batchId.length() == 0 || requests == null) return null;
            for (int i = 0; i < requests.length(); i++) {
                DownloadCallback request = DownloadCallback.fromJson(requests.optJSONObject(i));
                if (request != null) batch.requests.add(request);
            }
            if (batch.requests.size() == 0) return null;
            // Clamped into 0..requests.size(): a stored nextIndex of 7 with 5 parsed requests
            // becomes 5, and -2 becomes 0.
            batch.nextIndex = Math.max(0, Math.min(batch.requests.size(), object.optInt("nextIndex", 0)));
            batch.successCount = Math.max(0, object.optInt("success", 0));
            batch.failedCount = Math.max(0, object.optInt("failed", 0));
            // Clamped to 0..100, so a stored 130 loads as 100; the counters and timestamps only
            // lose negative values.
            batch.currentPercent = Math.max(0, Math.min(100, object.optInt("currentPercent", 0)));
            String message = object.optString("currentMessage", "");
            batch.currentMessage = message == null ? "" : message;
            String saveDir = object.optString("saveDir", "");
            batch.saveDir = saveDir == null ? "" : saveDir;
            String unit = object.optString("itemUnit", "");
            batch.itemUnit = unit == null ? "" : unit;
            batch.createdAt = Math.max(0L, object.optLong("createdAt", 0L));
            batch.updatedAt = Math.max(0L, object.optLong("updatedAt", 0L));
            JSONArray failedRequests = object.optJSONArray("failedRequests");
            if (failedRequests != null) {
                for (int i = 0; i < failedRequests.length(); i++) {
                    DownloadCallback failed = DownloadCallback.fromJson(failedRequests.optJSONObject(i));
                    if (failed != null) batch.failedRequests.add(failed);
                }
            }
            JSONArray failedMessages = object.optJSONArray("failedMessages");
            if (failedMessages != null) {
                for (int i = 0; i < failedMessages.length(); i++) {
                    // Empty messages are dropped, so this list's length need not match
                    // failedRequests.
                    String failed = failedMessages.optString(i, "");
                    if (failed == null) failed = "";
                    if (failed.length() > 0) batch.failedMessages.add(failed);
                }
            }
            return batch;
        }

        /**
         * Writes the same keys fromJson reads, tagged format 1; null requests are skipped and null
         * messages are written as empty text, which fromJson then drops.
         */
        public final JSONObject toJson() {
            try {
                JSONObject object = new JSONObject();
                object.put("format", 1);
                object.put("id", batchId);
                object.put("nextIndex", nextIndex);
                object.put("success", successCount);
                object.put("failed", failedCount);
                object.put("currentPercent", currentPercent);
                object.put("currentMessage", currentMessage);
                object.put("saveDir", saveDir);
                object.put("itemUnit", itemUnit);
                object.put("createdAt", createdAt);
                object.put("updatedAt", updatedAt);
                JSONArray requests = new JSONArray();
                for (int i = 0; i < this.requests.size(); i++) {
                    DownloadCallback request = this.requests.get(i);
                    if (request != null) requests.put(request.toJson());
                }
                object.put("requests", requests);
                JSONArray failedRequests = new JSONArray();
                for (int i = 0; i < this.failedRequests.size(); i++) {
                    DownloadCallback failed = this.failedRequests.get(i);
                    if (failed != null) failedRequests.put(failed.toJson());
                }
                object.put("failedRequests", failedRequests);
                JSONArray failedMessages = new JSONArray();
                for (int i = 0; i < this.failedMessages.size(); i++) {
                    String failed = this.failedMessages.get(i);
                    failedMessages.put(failed == null ? "" : failed);
                }
                object.put("failedMessages", failedMessages);
                return object;
            } catch (JSONException jsonException) {
                // sneakyThrow rethrows the JSONException unchanged and never returns; the throw
                // keyword only lets the method end without a return value.
                throw sneakyThrow(jsonException);
            }
        }
    }

    /**
     * Scans only the first DOWNLOAD_RECORD_LIMIT positions, skipping null records and those with
     * an empty id, so list order is file order. Every failure, including the size limit in
     * writeFileAtomic, is swallowed and leaves the previous file in place.
     */
    public static void persistRecords(Context context, ArrayList<DownloadRecord> records) {
        if (context == null) return;
        JSONArray raw = new JSONArray();
        try {
            for (int i = 0; i < records.size() && i < DOWNLOAD_RECORD_LIMIT; i++) {
                DownloadRecord record = records.get(i);
                String key = record == null ? "" : record.id;
                if (key == null) key = "";
                if (record != null && key.length() > 0) {
                    raw.put(record.toJson());
                }
            }
            writeFileAtomic(new File(getDownloadDir(context), "download_records.json"), raw.toString(), DOWNLOAD_RECORD_STATE_LIMIT);
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds the record id: the trackKey when present, otherwise title, series, playUrl and
     * episodeIndex joined by newlines with nulls as empty text. That text is SHA-256 hashed,
     * turned into text by ApiClient.bytesToHex, cut to 32 characters and prefixed with episode_,
     * so requests with the same inputs always reach the same record.
     */
    public static String episodeKey(DownloadCallback track) {
        if (track == null) return "";
        String explicit = track.trackKey == null ? "" : track.trackKey;
        if (explicit.length() == 0) {
            explicit = (track.title == null ? "" : track.title) + "\n"
                    + (track.series == null ? "" : track.series) + "\n"
                    + (track.playUrl == null ? "" : track.playUrl)
                    + "\n" + track.episodeIndex;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(explicit.getBytes("UTF-8"));
            String digestValue = ApiClient.bytesToHex(bytes);
            if (digestValue.length() > 32) digestValue = digestValue.substring(0, 32);
            return "episode_" + digestValue;
        } catch (Exception ignored) {
            return explicit;
        }
    }

    /**
     * Throws IllegalArgumentException unless at least one non-null request is given, and
     * IllegalStateException if a readable task file already exists. The task file is written
     * before any record, so an over-limit batch throws before records change, while a records
     * write failure is swallowed and the batch still exists.
     */
    public static DownloadBatch createBatch(Context context, ArrayList<DownloadCallback> tracks, String itemUnit) {
        if (context == null || tracks == null || tracks.size() == 0) {
            throw new IllegalArgumentException("download requests are empty");
        }
        DownloadBatch batch = new DownloadBatch();
        batch.batchId = UUID.randomUUID().toString();
        for (int i = 0; i < tracks.size(); i++) {
            DownloadCallback track = tracks.get(i);
            if (track != null) {
                // The same request objects are added, not copies, so the caller's list and the
                // batch share them.
                DownloadPaths.applyDefaults(context, track);
                batch.requests.add(track);
            }
        }
        if (batch.requests.size() == 0) {
            throw new IllegalArgumentException("download requests are empty");
        }
        // With now 5000 and a stored cancelled_before of 5000, createdAt becomes 5001; with
        // cancelled_before 1000 it stays 5000, while updatedAt is always now.
        long now = System.currentTimeMillis();
        // The batch must be newer than the last cancellation mark.
        batch.createdAt = Math.max(now,
                context.getSharedPreferences("download_lifecycle", Context.MODE_PRIVATE).getLong("cancelled_before", 0L) + 1L);
        batch.updatedAt = now;
        batch.itemUnit = itemUnit == null ? "" : itemUnit;
        batch.currentMessage = "正在准备下载";
        synchronized (TASK_LOCK) {
            // loadBatch deletes a task file it cannot parse, so a corrupt file does not block a
            // new batch.
            if (loadBatch(context) != null) {
                throw new IllegalStateException("download batch already exists");
            }
            writeFileAtomic(new File(getDownloadDir(context), "episode_download_task.json"),
                    batch.toJson().toString(), DOWNLOAD_TASK_STATE_LIMIT);
        }
        // Each request gets a waiting record; one whose key matches an existing record replaces it
        // and inherits its creation time and the metadata it leaves empty.
        synchronized (RECORDS_LOCK) {
            ArrayList<DownloadRecord> records = loadRecords(context);
            for (int i = 0; i < batch.requests.size(); i++) {
                DownloadCallback track = batch.requests.get(i);
                if (track != null) {
                    upsertRecord(records, createRecord(track, "waiting", "等待下载"));
                }
            }
            persistRecords(context, records);
        }
        return batch;
    }

    /**
     * Returns null with the file untouched when readFileText gives empty text, the parsed batch
     * with defaults reapplied to each request, or null after deleting a file that fails to parse.
     */
    public static DownloadBatch loadBatch(Context context) {
        if (context == null) return null;
        File file = new File(getDownloadDir(context), "episode_download_task.json");
        String raw = readFileText(file, DOWNLOAD_TASK_STATE_LIMIT);
        // Empty text also comes from an over-limit or unreadable file, which returns null here
        // but, unlike a parse failure, leaves the file in place.
        if (raw.length() == 0) return null;
        try {
            DownloadBatch batch = DownloadBatch.fromJson(new JSONObject(raw));
            if (batch != null) {
                for (DownloadCallback track : batch.requests) {
                    DownloadPaths.applyDefaults(context, track);
                }
                return batch;
            }
        } catch (Exception ignored) {
        }
        // Unreadable task state is discarded.
        try {
            // AtomicFile.delete removes the file and its backup; plain File.delete is the fallback
            // if that throws.
            new AtomicFile(file).delete();
        } catch (Exception deleteError) {
            try {
                file.delete();
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Expects a non-null batch. Stamps updatedAt and overwrites the task file; unlike
     * persistRecords, a write failure such as an over-limit batch reaches the caller as the
     * original IOException without being declared.
     */
    public static void saveDownloadBatch(Context context, DownloadBatch batch) {
        if (context == null || batch.batchId.length() == 0) return;
        batch.updatedAt = System.currentTimeMillis();
        synchronized (TASK_LOCK) {
            writeFileAtomic(new File(getDownloadDir(context), "episode_download_task.json"),
                    batch.toJson().toString(), DOWNLOAD_TASK_STATE_LIMIT);
        }
    }

    /**
     * Writes the batch plus cancelled and finishedAt keys to a separate result file, swallowing
     * every failure; the task file is left as it is.
     */
    public static void saveBatchResult(Context context, DownloadBatch batch, boolean cancelled) {
        if (context == null || batch == null) return;
        try {
            JSONObject object = batch.toJson();
            object.put("cancelled", cancelled);
            object.put("finishedAt", System.currentTimeMillis());
            synchronized (TASK_LOCK) {
                writeFileAtomic(new File(getDownloadDir(context), "episode_download_result.json"),
                        object.toString(), DOWNLOAD_TASK_STATE_LIMIT);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Never returns null; keeps at most DOWNLOAD_RECORD_LIMIT records with non-empty ids in file
     * order, and any parse error yields an empty list rather than a partial one.
     */
    public static ArrayList<DownloadRecord> loadRecords(Context context) {
        ArrayList<DownloadRecord> records = new ArrayList<DownloadRecord>();
        if (context == null) return records;
        File file = new File(getDownloadDir(context), "download_records.json");
        String raw = readFileText(file, DOWNLOAD_RECORD_STATE_LIMIT);
        try {
            // A missing, empty or over-limit file reads as an empty array.
            JSONArray array = new JSONArray(raw.length() == 0 ? "[]" : raw);
            for (int i = 0; i < array.length() && records.size() < DOWNLOAD_RECORD_LIMIT; i++) {
                DownloadRecord record = DownloadRecord.fromJson(array.optJSONObject(i));
                String key = record == null ? "" : record.id;
                if (key == null) key = "";
                if (record != null && key.length() > 0) {
                    records.add(record);
                }
            }
        } catch (Exception ignored) {
            records.clear();
        }
        return records;
    }

    /**
     * Stores a strictly increasing cancelled_before mark, which createBatch reads so new batches
     * are newer than it. With previous 9000 and now 8000 it stores 9001; static synchronized makes
     * concurrent calls run one at a time.
     */
    public static synchronized void recordCancellation(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("download_lifecycle", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long previous = prefs.getLong("cancelled_before", 0L);
        // commit writes synchronously and returns false on failure, which becomes
        // IllegalStateException so the caller learns the mark was not saved.
        if (!prefs.edit().putLong("cancelled_before", Math.max(now, previous + 1L)).commit()) {
            throw new IllegalStateException("无法保存下载终止状态，请重试。");
        }
    }

    // Replaces every record with the same id, carrying over fields the new record leaves empty.
    public static void upsertRecord(ArrayList<DownloadRecord> records, DownloadRecord record) {
        // A record with a null or empty id is neither merged nor inserted.
        String key = record.id == null ? "" : record.id;
        if (key.length() == 0) return;
        // Only settled statuses (anything but waiting or running) inherit the old streamUrl and
        // saveDir, and only success inherits filePath, so a waiting or running record that leaves
        // these empty drops them.
        boolean settledStatus = !"waiting".equals(record.status) && !"running".equals(record.status);
        boolean successStatus = "success".equals(record.status);
        // Walks backwards so removals do not shift indices still to be visited; null entries are
        // dropped along the way.
        for (int i = records.size() - 1; i >= 0; i--) {
            DownloadRecord old = records.get(i);
            if (old == null) {
                records.remove(i);
                continue;
            }
            // record.id is non-null here because key was non-empty; a match may be the very object
            // passed in, in which case the merge steps copy fields onto themselves.
            if (!record.id.equals(old.id)) continue;
            if (record.createdAt <= 0L) record.createdAt = old.createdAt;
            if (settledStatus && (record.streamUrl == null ? "" : record.streamUrl).length() == 0) {
                record.streamUrl = old.streamUrl;
            }
            if (successStatus && (record.filePath == null ? "" : record.filePath).length() == 0) {
                record.filePath = old.filePath;
            }
            if (settledStatus && (record.saveDir == null ? "" : record.saveDir).length() == 0) {
                record.saveDir = old.saveDir;
            }
            if ((record.source == null ? "" : record.source).length() == 0) {
                record.source = old.source;
            }
            if ((record.mediaType == null ? "" : record.mediaType).length() == 0) {
                record.mediaType = old.mediaType;
            }
            if ((record.artist == null ? "" : record.artist).length() == 0) {
                record.artist = old.artist;
            }
            if ((record.albumTitle == null ? "" : record.albumTitle).length() == 0) {
                record.albumTitle = old.albumTitle;
            }
            if ((record.trackKey == null ? "" : record.trackKey).length() == 0) {
                record.trackKey = old.trackKey;
            }
            // A priority of zero or below counts as unset; createdAt below one counts as unset
            // too.
            if (record.priority <= 0) record.priority = old.priority;
            // Each match is removed; when several share the id, the one nearest the end is visited
            // first, so its values fill the empty fields before earlier matches can.
            records.remove(i);
        }
        if (record.createdAt <= 0L) record.createdAt = System.currentTimeMillis();
        if (record.updatedAt <= 0L) record.updatedAt = System.currentTimeMillis();
        // The merged record goes to the front, so the list runs newest first, and entries past
        // DOWNLOAD_RECORD_LIMIT are cut from the tail.
        records.add(0, record);
        while (records.size() > DOWNLOAD_RECORD_LIMIT) records.remove(records.size() - 1);
    }

    /**
     * Returns the list's own record object when one has the episode key, so callers mutate it in
     * place before upsertRecord moves it to the front; otherwise a new record with the given
     * status and message, not yet in the list.
     */
    public static DownloadRecord findOrCreateRecord(ArrayList<DownloadRecord> records, DownloadCallback track, String status, String message) {
        String key = episodeKey(track);
        for (int i = 0; i < records.size(); i++) {
            DownloadRecord record = records.get(i);
            if (record != null && key.equals(record.id)) return record;
        }
        return createRecord(track, status, message);
    }

    /**
     * Copies request fields into a new record keyed by episodeKey, turning null text into empty
     * text or defaults and clamping priority and episodeIndex to at least 0 and batchSize to at
     * least 1. saveDir comes from resolveSaveDir, so the request must meet that method's
     * preconditions.
     */
    public static DownloadRecord createRecord(DownloadCallback track, String status, String message) {
        DownloadRecord record = new DownloadRecord();
        long now = System.currentTimeMillis();
        record.id = episodeKey(track);
        record.title = orDefault(track.title, GENERIC_DOWNLOAD_TITLE);
        record.series = orDefault(track.series, "剧集");
        record.playUrl = track.playUrl == null ? "" : track.playUrl;
        record.source = track.source == null ? "" : track.source;
        record.fileName = track.fileName;
        record.position = track.position;
        record.mediaType = track.mediaType == null ? "" : track.mediaType;
        record.artist = track.artist == null ? "" : track.artist;
        record.albumTitle = track.albumTitle == null ? "" : track.albumTitle;
        record.trackKey = track.trackKey == null ? "" : track.trackKey;
        record.saveRoot = track.saveRoot;
        record.saveSource = track.saveSource;
        record.folderMode = track.folderMode;
        record.audioAlbum = track.audioAlbum;
        record.priority = Math.max(0, track.priority);
        record.episodeIndex = Math.max(0, track.episodeIndex);
        record.batchSize = Math.max(1, track.batchSize);
        record.saveDir = resolveSaveDir(track).getAbsolutePath();
        // A null or empty status becomes waiting.
        record.status = orDefault(status, "waiting");
        record.message = message;
        record.createdAt = now;
        record.updatedAt = now;
        return record;
    }

    /**
     * Audio requests pass priority, mediaType (falling back to audiobook for xmla or qt sources,
     * song otherwise), series and trackKey to FileUtils.buildFileName. Video requests pass 0,
     * video, the title and series joined by " - " with defaults, and a media key built from
     * playUrl and that title.
     */
    public static String buildDisplayTitle(DownloadCallback track) {
        boolean audioRequest = isAudioRequest(track);
        String series = track.series;
        if (audioRequest) {
            String mediaType = track.mediaType == null ? "" : track.mediaType;
            if (mediaType.length() == 0) {
                mediaType = isAudiobookSource(track.source) ? "audiobook" : "song";
            }
            return FileUtils.buildFileName(track.priority, mediaType, series, track.trackKey);
        }
        String displayTitle = orDefault(track.title, "视频")
                + " - " + orDefault(series, "正片");
        return FileUtils.buildFileName(
                0,
                "video",
                displayTitle,
                FileUtils.buildMediaKey(
                        "video",
                        track.playUrl,
                        "",
                        displayTitle,
                        "",
                        ""));
    }

    /**
     * True for mediaType song or audiobook; false for any other non-empty type; for an empty type,
     * the result of ApiClient.isLiveUrl on playUrl.
     */
    public static boolean isAudioRequest(DownloadCallback track) {
        if (track == null) return false;
        String type = track.mediaType == null ? "" : track.mediaType;
        if ("song".equals(type) || "audiobook".equals(type)) return true;
        return type.length() == 0 && MainActivity.ApiClient.isLiveUrl(track.playUrl);
    }

    public static boolean isAudiobookSource(String source) {
        // Trims and lowercases with Locale.US so the match ignores surrounding spaces, case and
        // the device locale; " QT " matches.
        String normalized = (source == null ? "" : source).trim().toLowerCase(Locale.US);
        return "xmla".equals(normalized) || "qt".equals(normalized);
    }

    /**
     * When this is true, the mark methods store an empty streamUrl instead of the source they are
     * given.
     */
    public static boolean hasPlayableUrl(DownloadCallback track) {
        return track != null && (VoiceUrlCodec.isProgramUri(track.playUrl)
                || VoiceUrlCodec.normalizeSourceUrl(track.playUrl).length() > 0);
    }

    /**
     * Expects non-null saveRoot, saveSource, source and albumTitle, since isEmpty is called on
     * them. The result is root/folder, plus an album subfolder when audioAlbum is set, with root
     * taken from saveRoot or a folder under external storage.
     */
    public static File resolveSaveDir(DownloadCallback track) {
        File root;
        if (track.saveRoot.isEmpty()) {
            root = new File(Environment.getExternalStorageDirectory(), "好追");
        } else {
            root = new File(track.saveRoot);
        }
        String folderSource = track.saveSource;
        String source = track.source;
        // This branch covers an empty source or any folder mode other than artist; an explicit
        // saveSource is kept, else the source name, else a third-party label from playUrl.
        if (source.isEmpty() || !"artist".equals(track.folderMode)) {
            if (folderSource.isEmpty()) {
                if (source.isEmpty()) {
                    folderSource = DownloadPaths.thirdPartyLabel("", track.playUrl);
                } else {
                    folderSource = DownloadPaths.sourceName(source);
                }
            }
        } else {
            String artist = track.artist;
            String folderMode = track.folderMode;
            // In the artist branch, sources in this set still get the source name as the folder:
            // source xmla gives sourceName("xmla"), while another source with artist "  " gets the
            // default artist label.
            boolean needArtistFolder = "xmla".equals(source)
                    || "qt".equals(source)
                    || "fanqie".equals(source)
                    || "tuu".equals(source)
                    || "lanren".equals(source)
                    || "vbus".equals(source);
            folderSource = "artist".equals(folderMode) && !needArtistFolder
                    ? DownloadPaths.shortLabel(artist == null || artist.trim().isEmpty() ? "未知歌手" : artist.trim())
                    : DownloadPaths.sourceName(source);
        }
        // The chosen folder label passes through shortLabel again even when it already came from
        // shortLabel.
        File target = new File(root, DownloadPaths.shortLabel(folderSource));
        // Album folders use the album title, or a default label when it is empty.
        if (track.audioAlbum) {
            String albumTitle = track.albumTitle.isEmpty() ? "未命名专辑" : track.albumTitle;
            target = new File(target, DownloadPaths.shortLabel(albumTitle));
        }
        return target;
    }

    /**
     * error may be null only when cancelled is true, since its message is read otherwise.
     */
    public static void markFailed(Context appContext, DownloadCallback track, String source, Throwable error, boolean cancelled) {
        if (appContext == null) return;
        String message = cancelled ? "下载已取消" : orDefault(error.getMessage(), "下载失败");
        synchronized (RECORDS_LOCK) {
            ArrayList<DownloadRecord> records = loadRecords(appContext);
            updateFailedRecord(records, track, source, message, cancelled);
            persistRecords(appContext, records);
        }
    }

    /**
     * Clears the error and the resolving flag, and stores source as streamUrl only when the
     * request has no playable URL of its own.
     */
    public static void markRunning(Context appContext, DownloadCallback track, String source) {
        if (appContext == null) return;
        synchronized (RECORDS_LOCK) {
            ArrayList<DownloadRecord> records = loadRecords(appContext);
            DownloadRecord record = findOrCreateRecord(records, track, "running", "正在下载");
            record.status = "running";
            record.streamUrl = hasPlayableUrl(track) ? "" : source == null ? "" : source;
            record.message = "正在下载";
            record.error = "";
            record.resolving = false;
            record.updatedAt = System.currentTimeMillis();
            upsertRecord(records, record);
            persistRecords(appContext, records);
        }
    }

    /**
     * Like markRunning but sets resolving and resets downloadedAt to 0; streamUrl is left as it
     * was.
     */
    public static void markParsing(Context appContext, DownloadCallback track) {
        if (appContext == null) return;
        synchronized (RECORDS_LOCK) {
            ArrayList<DownloadRecord> records = loadRecords(appContext);
            DownloadRecord record = findOrCreateRecord(records, track, "running", "正在解析");
            record.status = "running";
            record.message = orDefault("正在解析", "正在下载");
            record.error = "";
            record.resolving = true;
            record.updatedAt = System.currentTimeMillis();
            record.downloadedAt = 0L;
            upsertRecord(records, record);
            persistRecords(appContext, records);
        }
    }

    public static void markSuccess(Context appContext, DownloadCallback track, String source, File file) {
        if (appContext == null) return;
        synchronized (RECORDS_LOCK) {
            ArrayList<DownloadRecord> records = loadRecords(appContext);
            DownloadRecord record = findOrCreateRecord(records, track, "success", "下载成功");
            long now = System.currentTimeMillis();
            // Size comes from the file when it exists as a regular file, otherwise from the
            // record's earlier size, and is never below 0.
            long fileSize = Math.max(0L, file != null && file.isFile() ? file.length() : record.fileSize);
            record.status = "success";
            // An .mp4 name, in any case, gets the plain success message; any other name, or a null
            // file, gets the longer message.
            boolean directMedia = file != null && (file.getName() == null ? "" : file.getName())
                    .toLowerCase(Locale.US).endsWith(".mp4");
            record.message = directMedia ? "下载成功" : "下载成功，已保存为可播放文件";
            record.error = "";
            record.percent = 100;
            record.fileSize = fileSize;
            record.downloadedBytes = fileSize;
            record.speed = 0L;
            record.eta = 0L;
            record.streamUrl = hasPlayableUrl(track) ? "" : orDefault(source, record.streamUrl);
            record.filePath = file == null ? "" : file.getAbsolutePath();
            // saveDir follows the file's parent directory when there is one, else keeps the
            // record's value.
            record.saveDir = file == null || file.getParentFile() == null
                    ? record.saveDir : file.getParentFile().getAbsolutePath();
            record.resolving = false;
            record.updatedAt = now;
            record.downloadedAt = now;
            upsertRecord(records, record);
            persistRecords(appContext, records);
        }
    }

    /**
     * Marks each non-null request from index from (negatives treated as 0) to the end as failed
     * with the same message, in one load and one persist.
     */
    public static void failFrom(Context appContext, ArrayList<DownloadCallback> tracks, int from, String message) {
        if (appContext == null || tracks == null) return;
        synchronized (RECORDS_LOCK) {
            ArrayList<DownloadRecord> records = loadRecords(appContext);
            for (int i = Math.max(0, from); i < tracks.size(); i++) {
                DownloadCallback track = tracks.get(i);
                if (track == null) continue;
                updateFailedRecord(records, track, "", message, false);
            }
            persistRecords(appContext, records);
        }
    }

    /**
     * Every non-null element must be a DownloadCallback, or the cast throws ClassCastException.
     */
    public static void cancelFrom(int from, Context appContext, ArrayList tracks) {
        // Like failFrom but with the cancelled flag and message; a from beyond the list size
        // changes no record yet still rewrites the file.
        if (appContext == null || tracks == null) return;
        synchronized (RECORDS_LOCK) {
            ArrayList<DownloadRecord> records = loadRecords(appContext);
            for (int i = Math.max(0, from); i < tracks.size(); i++) {
                DownloadCallback track = (DownloadCallback) tracks.get(i);
                if (track == null) continue;
                updateFailedRecord(records, track, "", "下载已取消", true);
            }
            persistRecords(appContext, records);
        }
    }

    public static java.io.File getDownloadDir(Context context) {
        // Prefers the application context so the path is the same whatever context is passed;
        // context must be non-null, and a failed mkdirs is left for writeFileAtomic to report.
        Context app = context == null ? null : context.getApplicationContext();
        Context base = app != null ? app : context;
        java.io.File dir = new java.io.File(base.getFilesDir(), "好追");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * Does not persist; callers write the list afterwards while holding RECORDS_LOCK. error holds
     * the given message or, when empty, the status message, and downloadedAt is set to now even
     * for a failure.
     */
    public static void updateFailedRecord(ArrayList<DownloadRecord> records, DownloadCallback track, String source, String message, boolean canceled) {
        DownloadRecord record = findOrCreateRecord(records, track, "failed", "下载失败");
        long now = System.currentTimeMillis();
        record.status = "failed";
        record.message = canceled ? "下载已取消" : "下载失败";
        record.error = orDefault(message, record.message);
        record.streamUrl = hasPlayableUrl(track) ? "" : orDefault(source, record.streamUrl);
        record.resolving = false;
        record.speed = 0L;
        record.eta = 0L;
        record.updatedAt = now;
        record.downloadedAt = now;
        upsertRecord(records, record);
    }

    /**
     * Null and empty both count as missing, and a null fallback gives empty text, so the result is
     * never null.
     */
    public static String orDefault(String value, String fallback) {
        String text = value == null ? "" : value;
        return text.length() == 0 ? (fallback == null ? "" : fallback) : text;
    }

    // Returns "" when the file is missing, unreadable or larger than the limit.
    public static String readFileText(File file, int limit) {
        FileInputStream stream = null;
        try {
            // AtomicFile.openRead first restores a backup left by an interrupted write, so a
            // half-written file is not read.
            stream = new AtomicFile(file).openRead();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            while (true) {
                int read = stream.read(chunk);
                // read returns -1 at end of stream; 0 is also treated as the end because the chunk
                // buffer is never empty.
                if (read <= 0) {
                    return buffer.toString("UTF-8");
                }
                // A limit of 0 or less disables the check; against a 10000 limit, a second
                // 8192-byte chunk makes 16384 and returns empty text.
                if (limit > 0 && buffer.size() + read > limit) {
                    return "";
                }
                buffer.write(chunk, 0, read);
            }
        } catch (Exception ignored) {
            return "";
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Throws IOException, undeclared through sneakyThrow, when the UTF-8 bytes exceed limit,
     * before the file is touched, and IllegalStateException when the parent directory cannot be
     * created.
     */
    public static void writeFileAtomic(File file, String text, int limit) {
        try {
            byte[] bytes = (text == null ? "" : text).getBytes("UTF-8");
            if (bytes.length > limit) {
                throw new IOException("下载状态过大，请减少本次数量或分批下载后重试。");
            }
            File parent = file.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IllegalStateException("cannot create download state directory");
            }
            AtomicFile atomicFile = new AtomicFile(file);
            FileOutputStream stream = null;
            try {
                stream = atomicFile.startWrite();
                stream.write(bytes);
                stream.flush();
                // finishWrite syncs and commits the new content; on any error failWrite discards
                // the partial write so the previous content remains, and the error is rethrown.
                atomicFile.finishWrite(stream);
            } catch (Exception e) {
                if (stream != null) {
                    atomicFile.failWrite(stream);
                }
                throw e;
            }
        } catch (IOException ioException) {
            throw sneakyThrow(ioException);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original exception propagates as it is,
        // and the declared RuntimeException is never actually returned.
        throw (T) thrown;
    }
}
