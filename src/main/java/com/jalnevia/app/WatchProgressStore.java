/*
 * Stores one owner's watch records, meaning live-channel items capped at 50, as JSON in an
 * AtomicFile. Local edits are also kept as a queue of pending put and delete operations, numbered
 * by an increasing seq, for syncing with a server. saveItems compares the desired list with the
 * stored items and queues the differences. create builds an upload payload of up to 100 queued
 * operations. matches applies the server's reply: it drops operations the server acknowledged,
 * takes the server's items, and lays unacknowledged local edits over them. Every public entry
 * point works under LOCK, and writes that change the item list raise an in-memory revision counter
 * kept per file.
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
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WatchProgressStore implements ReadingRecordSaver.JsonCheck {
    /**
     * Caps both the stored item list and the number of items accepted from a server reply.
     */
    private static final int MAXIMUM_RECORDS = 50;
    /**
     * Operations beyond this count stay queued and go out in later payloads.
     */
    private static final int MAXIMUM_PENDING_OPERATIONS = 100;
    /**
     * Shared with PlaybackProgressStore, so both stores are serialized on one monitor.
     */
    public static final Object LOCK = PlaybackProgressStore.LOCK;
    /**
     * Counts item-list changes per absolute file path within this process only. The counter starts
     * at zero and is never read from disk.
     */
    public static final HashMap<String, Long> revisions = new HashMap<>();

    /**
     * The state object holds client, epoch, revision, seq, items, pending, synced, and after the
     * first migration the legacyUploadV1 flag.
     */
    public final AtomicFile file;

    /**
     * Each owner gets a separate file named by the SHA-256 hex of the owner string. An empty owner
     * is rejected.
     */
    public WatchProgressStore(Context context, String owner) {
        if (owner.isEmpty()) {
            throw new IllegalArgumentException("owner");
        }
        File directory = new File(context.getFilesDir(), "好追");
        File history = new File(directory, "play_history.json");
        File root = history.getParentFile();
        // The isDirectory check after mkdirs covers the case where the directory appeared between
        // the first check and mkdirs.
        if (!root.isDirectory() && !root.mkdirs() && !root.isDirectory()) {
            throw new IllegalStateException("观看记录目录不可用");
        }
        file = new AtomicFile(new File(root, "watch_progress_" + sha256Hex(owner) + ".json"));
        synchronized (LOCK) {
            try {
                // Either the file or its .bak copy counts as an existing store, and only a missing
                // store is initialized.
                if (file.getBaseFile().exists() || new File(file.getBaseFile() + ".bak").exists()) {
                    return;
                }
                // A new store gets a random client id, an empty epoch and zero revision and seq.
                JSONObject state = new JSONObject()
                        .put("client", UUID.randomUUID().toString())
                        .put("epoch", "")
                        .put("revision", 0)
                        .put("seq", 0)
                        .put("items", new JSONArray())
                        .put("pending", new JSONArray())
                        .put("synced", new JSONArray());
                // The first owner to create a store is written to preferences with a synchronous
                // commit, and a failed commit aborts creation.
                SharedPreferences preferences = context.getSharedPreferences("jalnevia_settings", Context.MODE_PRIVATE);
                String legacyOwner = preferences.getString("watch_legacy_owner_v1", "");
                if (legacyOwner.isEmpty()) {
                    if (!preferences.edit().putString("watch_legacy_owner_v1", sha256Hex(owner)).commit()) {
                        throw new IOException("记录归属保存失败");
                    }
                    legacyOwner = sha256Hex(owner);
                }
                // Only the first owner inherits the legacy play history.
                if (legacyOwner.equals(sha256Hex(owner))) {
                    // Legacy history is read from the history file when it or its backup exists,
                    // otherwise from a preferences string that defaults to "[]". A null or empty
                    // text is treated as an empty array.
                    String text = history.exists() || new File(history + ".bak").exists()
                            ? readAll(new AtomicFile(history))
                            : preferences.getString("play_history_json", "[]");
                    JSONArray legacy = new JSONArray(text == null || text.isEmpty() ? "[]" : text);
                    JSONArray items = new JSONArray();
                    for (int index = 0; index < legacy.length(); index++) {
                        MainActivity.ListenItem item = MainActivity.ListenItem.fromJson(legacy.optJSONObject(index));
                        // Only live-channel items that produce a non-empty key are carried over.
                        // They go into items but not into pending, and migrateLegacyUpload queues
                        // them later.
                        if (PlaybackTextUtils.isLiveChannel(item)) {
                            JSONObject operation = toOperation(item);
                            if (operation != null) {
                                items.put(operation);
                            }
                        }
                    }
                    state.put("items", limitItems(items));
                }
                // Initialization counts as a change, so the revision counter for this file becomes
                // 1.
                writeState(state, true);
            } catch (Exception failure) {
                throw new IllegalStateException("观看记录暂时无法保存或读取", failure);
            }
        }
    }

    /**
     * Finds the file by the same path rule as the constructor, without creating a store. It
     * returns true only when some queued put carries an item with a playable URL. A missing store
     * or any read or parse error gives false.
     */
    public static boolean hasPendingPut(Context context, String owner) {
        synchronized (LOCK) {
            try {
                File root = new File(context.getFilesDir(), "好追");
                File history = new File(root, "play_history.json");
                File store = new File(history.getParentFile(), "watch_progress_" + sha256Hex(owner) + ".json");
                if (!store.exists() && !new File(store + ".bak").exists()) {
                    return false;
                }
                JSONObject state = new JSONObject(readAll(new AtomicFile(store)));
                JSONArray pending = state.getJSONArray("pending");
                for (int index = 0; index < pending.length(); index++) {
                    JSONObject operation = pending.getJSONObject(index);
                    if ("put".equals(operation.optString("kind"))
                            && PlaybackTextUtils.hasPlayableUrl(MainActivity.ListenItem.fromJson(operation.optJSONObject("item")))) {
                        return true;
                    }
                }
                return false;
            } catch (Exception ignored) {
                return false;
            }
        }
    }

    /**
     * Every record's stored key must equal the key rebuilt from its item, and one mismatch fails
     * the whole load. Items that are not live channels are skipped without error.
     */
    public ArrayList<MainActivity.ListenItem> loadItems() {
        synchronized (LOCK) {
            try {
                ArrayList<MainActivity.ListenItem> result = new ArrayList<>();
                JSONArray items = readState().getJSONArray("items");
                for (int index = 0; index < items.length(); index++) {
                    JSONObject record = items.getJSONObject(index);
                    MainActivity.ListenItem item = MainActivity.ListenItem.fromJson(record.getJSONObject("item"));
                    if (item == null || !buildKey(item).equals(record.getString("key"))) {
                        throw new IOException("观看记录内容无效");
                    }
                    if (PlaybackTextUtils.isLiveChannel(item)) {
                        result.add(item);
                    }
                }
                return result;
            } catch (Exception failure) {
                throw new IllegalStateException("观看记录暂时无法保存或读取", failure);
            }
        }
    }

    /**
     * Replaces the stored list with the live-channel items of the given list, capped at the first
     * 50 distinct keys. It queues a delete for each key that disappeared and a put for each record
     * that is new or whose compared fields changed.
     */
    public void saveItems(ArrayList<MainActivity.ListenItem> items) {
        synchronized (LOCK) {
            try {
                JSONObject state = readState();
                LinkedHashMap<String, JSONObject> current = indexByKey(state.getJSONArray("items"));
                LinkedHashMap<String, JSONObject> desired = new LinkedHashMap<>();
                for (MainActivity.ListenItem item : items) {
                    if (!PlaybackTextUtils.isLiveChannel(item)) {
                        continue;
                    }
                    JSONObject record = toOperation(item);
                    // A repeated key overwrites the earlier record but keeps its first position.
                    // Once 50 keys are held, later items are dropped, even updates to keys already
                    // held.
                    if (record != null && desired.size() < MAXIMUM_RECORDS) {
                        desired.put(record.getString("key"), record);
                    }
                }
                for (String key : current.keySet()) {
                    if (!desired.containsKey(key)) {
                        appendOperation(state, key, "delete", null);
                    }
                }
                for (JSONObject record : desired.values()) {
                    JSONObject previous = current.get(record.getString("key"));
                    if (!sameContent(previous, record)) {
                        appendOperation(state, record.getString("key"), "put", record.getJSONObject("item"));
                    }
                }
                state.put("items", toJsonArray(desired.values()));
                writeState(state, true);
            } catch (Exception failure) {
                throw new IllegalStateException("观看记录暂时无法保存或读取", failure);
            }
        }
    }

    /**
     * Runs the one-time legacy migration first, so that old items are queued before the payload is
     * built. The payload contains client, epoch and the oldest 100 queued operations.
     */
    @Override
    public JSONObject create() {
        synchronized (LOCK) {
            try {
                JSONObject state = readState();
                migrateLegacyUpload(state);
                JSONArray pending = state.getJSONArray("pending");
                JSONArray operations = new JSONArray();
                for (int index = 0; index < Math.min(MAXIMUM_PENDING_OPERATIONS, pending.length()); index++) {
                    operations.put(pending.getJSONObject(index));
                }
                return new JSONObject()
                        .put("client", state.getString("client"))
                        .put("epoch", state.getString("epoch"))
                        .put("operations", operations);
            } catch (Exception failure) {
                throw new IllegalStateException("观看记录暂时无法保存或读取", failure);
            }
        }
    }

    /**
     * Validates a server reply to a payload from create and rebuilds the item list. It returns
     * true only when the stored item list actually changed.
     */
    @Override
    public boolean matches(JSONObject payload, JSONObject response) {
        synchronized (LOCK) {
            try {
                JSONObject state = readState();
                String epoch = response.getString("epoch");
                long revision = response.getLong("revision");
                long ack = response.getLong("ack");
                JSONArray operations = payload.getJSONArray("operations");
                // This is the highest seq sent in the payload, or 0 for an empty payload.
                long maximumOperation = 0;
                for (int index = 0; index < operations.length(); index++) {
                    maximumOperation = Math.max(maximumOperation,
                            operations.getJSONObject(index).getLong("seq"));
                }
                // The reply is rejected if it is not ok, the epoch is not 32 lowercase hex digits,
                // revision or ack is negative, ack exceeds the local seq, or the payload came from
                // another client.
                if (!response.getBoolean("ok")
                        || !epoch.matches("[a-f0-9]{32}")
                        || revision < 0
                        || ack < 0
                        || ack > state.getLong("seq")
                        || !payload.getString("client").equals(state.getString("client"))) {
                    throw new IOException("观看同步响应无效");
                }
                // A reply with the same epoch and an older revision is stale, so nothing is
                // written and false is returned.
                if (epoch.equals(state.getString("epoch")) && revision < state.getLong("revision")) {
                    return false;
                }
                JSONArray incomingItems = response.getJSONArray("items");
                if (incomingItems.length() > MAXIMUM_RECORDS) {
                    throw new IOException("观看同步响应过长");
                }
                LinkedHashMap<String, JSONObject> incoming = indexByKey(incomingItems);
                LinkedHashMap<String, JSONObject> local = indexByKey(state.getJSONArray("items"));
                // indexByKey collapses duplicate keys, so a smaller map means the server sent the
                // same key twice.
                if (incoming.size() != incomingItems.length()) {
                    throw new IOException("观看同步身份重复");
                }
                for (JSONObject record : incoming.values()) {
                    MainActivity.ListenItem item = MainActivity.ListenItem.fromJson(record.getJSONObject("item"));
                    if (item == null || !buildKey(item).equals(record.getString("key"))) {
                        throw new IOException("观看同步身份无效");
                    }
                }
                // Keys the server listed last time, and keys of sent operations it acknowledged,
                // are dropped from the local list. If the server no longer returns them, they
                // count as removed on the server.
                JSONArray synced = state.getJSONArray("synced");
                for (int index = 0; index < synced.length(); index++) {
                    local.remove(synced.getString(index));
                }
                for (int index = 0; index < operations.length(); index++) {
                    if (operations.getJSONObject(index).getLong("seq") <= ack) {
                        local.remove(operations.getJSONObject(index).getString("key"));
                    }
                }
                // The server copy wins for every key it sent. Local records left over are appended
                // after the server's items.
                for (String key : incoming.keySet()) {
                    local.remove(key);
                }
                incoming.putAll(local);

                // Operations the server has not acknowledged stay pending and override the server state.
                JSONArray oldPending = state.getJSONArray("pending");
                JSONArray pending = new JSONArray();
                // Example: the payload carried seq 3 to 7 and ack is 5, so the baseline is 5 and
                // operations 6 and 7 stay queued. If ack were 9, the baseline would still be 7,
                // which keeps operations 8 and 9 that were queued after the payload was built.
                long baseline = Math.min(ack, maximumOperation);
                for (int index = 0; index < oldPending.length(); index++) {
                    JSONObject operation = oldPending.getJSONObject(index);
                    if (operation.getLong("seq") > baseline) {
                        pending.put(operation);
                        String key = operation.getString("key");
                        // A queued delete keeps its key out of the list. A queued put moves its
                        // item to the front, so later operations end up nearer the top.
                        incoming.remove(key);
                        if ("put".equals(operation.getString("kind"))) {
                            LinkedHashMap<String, JSONObject> merged = new LinkedHashMap<>();
                            merged.put(key, new JSONObject()
                                    .put("key", key)
                                    .put("item", operation.getJSONObject("item")));
                            merged.putAll(incoming);
                            incoming = merged;
                        }
                    }
                }
                String before = state.getJSONArray("items").toString();
                // The keys returned in this reply become the synced list used by the next call.
                JSONArray synchronizedKeys = new JSONArray();
                for (int index = 0; index < incomingItems.length(); index++) {
                    synchronizedKeys.put(incomingItems.getJSONObject(index).getString("key"));
                }
                state.put("items", limitItems(toJsonArray(incoming.values())))
                        .put("pending", pending)
                        .put("synced", synchronizedKeys)
                        .put("epoch", epoch)
                        .put("revision", revision);
                // The state is always written, because pending, epoch and revision may have moved.
                // The revision counter rises only when the item list differs.
                boolean changed = !before.equals(state.getJSONArray("items").toString());
                writeState(state, changed);
                return changed;
            } catch (Exception failure) {
                throw new IllegalStateException("观看记录暂时无法保存或读取", failure);
            }
        }
    }

    /**
     * Runs once per state. It queues a put, with base 0, for every stored item whose key is
     * neither synced nor already queued.
     */
    public void migrateLegacyUpload(JSONObject state) throws IOException, JSONException {
        if (state.optBoolean("legacyUploadV1")) {
            return;
        }
        HashSet<String> identities = new HashSet<>();
        JSONArray synced = state.getJSONArray("synced");
        JSONArray pending = state.getJSONArray("pending");
        JSONArray items = state.getJSONArray("items");
        for (int index = 0; index < synced.length(); index++) {
            identities.add(synced.getString(index));
        }
        for (int index = 0; index < pending.length(); index++) {
            identities.add(pending.getJSONObject(index).getString("key"));
        }
        // Walking the items from last to first queues the puts in reverse order. matches prepends
        // queued puts in queue order, so the rebuilt list comes back in stored order: items A, B,
        // C queue as C, B, A and rebuild as A, B, C.
        for (int index = items.length() - 1; index >= 0; index--) {
            JSONObject item = items.getJSONObject(index);
            String key = item.getString("key");
            if (identities.add(key)) {
                appendOperation(state, key, "put", item.getJSONObject("item"));
                JSONArray operations = state.getJSONArray("pending");
                operations.getJSONObject(operations.length() - 1).put("base", 0);
            }
        }
        state.put("legacyUploadV1", true);
        // This write does not count as a change, so the revision counter is not raised.
        writeState(state, false);
    }

    /**
     * The getters throw if a required field is missing or has the wrong type, which rejects a
     * malformed state before it is used.
     */
    public JSONObject readState() throws IOException, JSONException {
        JSONObject state = new JSONObject(readAll(file));
        state.getJSONArray("items");
        state.getJSONArray("pending");
        state.getJSONArray("synced");
        state.getLong("seq");
        state.getLong("revision");
        return state;
    }

    /**
     * Every caller in this class holds LOCK. The serialized text is parsed again before writing,
     * so invalid JSON never replaces the file.
     */
    public void writeState(JSONObject state, boolean changed) throws IOException, JSONException {
        byte[] bytes = state.toString().getBytes(StandardCharsets.UTF_8);
        new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(bytes);
            file.finishWrite(output);
        } catch (Exception failure) {
            if (output != null) {
                // failWrite discards the partial write and leaves the previous file in place, and
                // the failure is rethrown.
                file.failWrite(output);
            }
            throw failure;
        }
        // The revision is raised only after a successful write.
        if (changed) {
            revisions.put(file.getBaseFile().getAbsolutePath(), getRevision() + 1);
        }
    }

    /**
     * Returns 0 when no change has been recorded in this process.
     */
    public long getRevision() {
        synchronized (LOCK) {
            return revisions.getOrDefault(file.getBaseFile().getAbsolutePath(), 0L);
        }
    }

    /**
     * Drops any queued operation for the same key, so each key has at most one pending operation:
     * the latest. Example: seq is 4 and a put for key K is queued at seq 2. Deleting K removes
     * that put and queues a delete with seq 5, based on the current revision.
     */
    public static void appendOperation(JSONObject state, String key, String kind, JSONObject item)
            throws JSONException {
        JSONArray pending = new JSONArray();
        JSONArray oldPending = state.getJSONArray("pending");
        for (int index = 0; index < oldPending.length(); index++) {
            if (!key.equals(oldPending.getJSONObject(index).getString("key"))) {
                pending.put(oldPending.getJSONObject(index));
            }
        }
        long sequence = state.getLong("seq") + 1;
        JSONObject operation = new JSONObject()
                .put("seq", sequence)
                .put("base", state.getLong("revision"))
                .put("key", key)
                .put("kind", kind);
        if (item != null) {
            operation.put("item", item);
        }
        pending.put(operation);
        state.put("pending", pending).put("seq", sequence);
    }

    public static JSONArray toJsonArray(Collection<JSONObject> values) {
        JSONArray result = new JSONArray();
        for (JSONObject value : values) {
            result.put(value);
        }
        return result;
    }

    /**
     * The mask with 0xff keeps negative bytes from being sign-extended, so each byte gives exactly
     * two lowercase hex digits.
     */
    public static String sha256Hex(String value) {
        try {
            StringBuilder result = new StringBuilder();
            for (byte current : MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8))) {
                result.append(String.format(Locale.ROOT, "%02x", current & 0xff));
            }
            return result.toString();
        } catch (Exception failure) {
            throw new IllegalStateException(failure);
        }
    }

    /**
     * When a key repeats, the later value replaces the earlier one but keeps the first position.
     */
    public static LinkedHashMap<String, JSONObject> indexByKey(JSONArray values) throws JSONException {
        LinkedHashMap<String, JSONObject> result = new LinkedHashMap<>();
        for (int index = 0; index < values.length(); index++) {
            JSONObject value = values.getJSONObject(index);
            result.put(value.getString("key"), value);
        }
        return result;
    }

    public static String buildKey(MainActivity.ListenItem item) {
        if (item == null) {
            return "";
        }
        String id = item.primaryUrl.trim();
        if (id.isEmpty()) {
            id = item.secondaryUrl.trim();
        }
        if (id.isEmpty()) {
            id = item.fallbackUrl.trim();
        }
        if (id.isEmpty() || id.toLowerCase(Locale.ROOT).startsWith("music://")) {
            return "";
        }
        String title = item.title.trim();
        StringBuilder titleKey = new StringBuilder();
        for (char value : title.toCharArray()) {
            // Only ASCII A to Z are lowercased; every other character is kept as it is.
            if (value >= 'A' && value <= 'Z') {
                value += 'a' - 'A';
            }
            titleKey.append(value);
        }
        return "video|" + sha256Hex(titleKey + "\n" + id);
    }

    public static JSONObject toOperation(MainActivity.ListenItem item) throws JSONException {
        String key = buildKey(item);
        return key.isEmpty() ? null : new JSONObject().put("key", key).put("item", item.toJson());
    }

    /**
     * A null previous record counts as different, so new keys are always queued. Fields are
     * compared through String.valueOf, so 5 and "5" match, and a field missing from both sides
     * matches.
     */
    public static boolean sameContent(JSONObject previous, JSONObject next) throws JSONException {
        if (previous == null) {
            return false;
        }
        JSONObject left = previous.getJSONObject("item");
        JSONObject right = next.getJSONObject("item");
        String[] fields = {"key", "videoTitle", "episodeTitle", "detailUrl", "playUrl",
                "mediaUrl", "videoContextJson", "sourceTitle", "positionMs", "durationMs"};
        for (String field : fields) {
            if (!String.valueOf(left.opt(field)).equals(String.valueOf(right.opt(field)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Duplicate keys are merged first, then only the first 50 are kept.
     */
    public static JSONArray limitItems(JSONArray values) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject value : indexByKey(values).values()) {
            if (result.length() >= MAXIMUM_RECORDS) {
                break;
            }
            result.put(value);
        }
        return result;
    }

    /**
     * Reads the whole file into memory and decodes it as UTF-8.
     */
    public static String readAll(AtomicFile source) throws IOException {
        try (InputStream input = source.openRead();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            return output.toString("UTF-8");
        }
    }
}
