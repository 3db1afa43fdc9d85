/*
 * Keeps one owner's reading positions in a JSON file and syncs them with a server. The file holds
 * a client id, the server epoch and revision, a local sequence counter, the items, and pending
 * operations ordered by sequence. saveProgress records a local change as a pending operation, and
 * create builds a request from the first pending ones. matches takes that request with the
 * server's reply, drops the sent operations, merges the server items with those still pending, and
 * stores the new epoch and revision.
 */
package com.jalnevia.app;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReadProgressStore implements ReadingRecordSaver.JsonCheck {
        /**
         * Static, so instances for every owner share it. readStore and writeStore take no lock
         * themselves; the other methods hold this lock around each read-modify-write.
         */
        public static final Object lock = new Object();
        public final File file;

        public ReadProgressStore(Context context, String owner) {
            // Hashing the owner gives each owner a separate file with a fixed-length name.
            file = new File(context.getFilesDir(),
                    "read-progress-" + ListenProgressStore.sha256Hex(owner) + ".json");
        }

        /**
         * Items and pending operations are matched on this hash of source and book, so one book
         * from one source keeps at most one item.
         */
        public static String progressKey(JSONObject item) throws JSONException {
            return ListenProgressStore.sha256Hex(item.getString("source")
                    + "\n" + item.getString("book"));
        }

        public static String currentUserId(MainActivity activity) {
            String owner = ListenProgressStore.readOwner(activity);
            return owner.isEmpty() ? "guest" : owner;
        }

        /**
         * A missing field makes a get call throw JSONException, so every listed field is required.
         */
        public static void validateProgress(JSONObject item) throws IOException, JSONException {
            List<String> sources = Arrays.asList("fanqie", "tianyashuku", "gutenberg");
            if (!sources.contains(item.getString("source"))) {
                throw new IOException("阅读来源无效");
            }
            String[] keys = {"book", "title", "author", "chapter", "chapterTitle"};
            for (String key : keys) {
                String value = item.getString(key);
                // Limits count UTF-8 bytes, not characters: a 201-character book id of three-byte
                // characters is 603 bytes and fails.
                int limit = key.equals("book") || key.equals("chapter") ? 600 : 1000;
                // Only author may be blank, and any character from U+0000 to U+001F, newline
                // included, fails every field.
                if (((!key.equals("author") && value.trim().isEmpty())
                        || value.getBytes(StandardCharsets.UTF_8).length > limit)
                        || value.matches("(?s).*[\\x00-\\x1f].*")) {
                    throw new IOException("阅读身份无效");
                }
            }
            Object offset = item.get("offset");
            Object updatedAt = item.get("updatedAt");
            // offset and updatedAt must be stored as integers, so 12.0 fails the type check. The
            // bound 9007199254740991 is 2^53 − 1, the largest integer a double holds exactly.
            if ((!(offset instanceof Integer) && !(offset instanceof Long))
                    || item.getLong("offset") < 0 || item.getLong("offset") > 8_000_000
                    || !(item.get("completed") instanceof Boolean)
                    || (!(updatedAt instanceof Integer) && !(updatedAt instanceof Long))
                    || item.getLong("updatedAt") < 0 || item.getLong("updatedAt") > 9_007_199_254_740_991L) {
                throw new IOException("阅读位置无效");
            }
        }

        @Override
        public final JSONObject create() {
            synchronized (lock) {
                try {
                    JSONObject store = readStore();
                    // Writing back what was just read persists the random client id that a missing
                    // file would otherwise produce anew on every read.
                    writeStore(store);
                    JSONArray operations = store.getJSONArray("pending");
                    JSONArray selected = new JSONArray();
                    // At most 100 operations go out; the rest wait for a later request.
                    for (int index = 0; index < Math.min(100, operations.length()); index++) {
                        selected.put(operations.getJSONObject(index));
                    }
                    return new JSONObject()
                            .put("client", store.getString("client"))
                            .put("epoch", store.getString("epoch"))
                            .put("operations", selected);
                } catch (Exception error) {
                    throw new IllegalStateException("阅读记录保存或读取失败，请重试。", error);
                }
            }
        }

        @Override
        public final boolean matches(JSONObject request, JSONObject response) {
            synchronized (lock) {
                try {
                    JSONObject store = readStore();
                    JSONArray operations = request.getJSONArray("operations");
                    long maxSequence = 0;
                    for (int index = 0; index < operations.length(); index++) {
                        maxSequence = Math.max(maxSequence,
                                operations.getJSONObject(index).getLong("seq"));
                    }
                    String epoch = response.getString("epoch");
                    long revision = response.getLong("revision");
                    long acknowledged = response.getLong("ack");
                    // The whole reply is rejected unless ok is true, epoch is 32 lowercase hex
                    // characters, revision is not negative, ack covers every sent seq without
                    // passing the local counter, and the request came from this store's client.
                    if (!response.getBoolean("ok") || !epoch.matches("[a-f0-9]{32}")
                            || revision < 0 || acknowledged < maxSequence
                            || acknowledged > store.getLong("seq")
                            || !request.getString("client").equals(store.getString("client"))) {
                        throw new IOException("阅读同步响应无效");
                    }
                    // An older revision within the same epoch is ignored without writing; after an
                    // epoch change, any revision is taken.
                    if (epoch.equals(store.getString("epoch"))
                            && revision < store.getLong("revision")) {
                        return false;
                    }
                    // Server items keep the reply's order, and each must pass validation, carry
                    // the key computed from its content, appear once, and have a revision from 1
                    // to the reply's revision.
                    LinkedHashMap<String, JSONObject> items = new LinkedHashMap<>();
                    JSONArray remote = response.getJSONArray("items");
                    for (int index = 0; index < remote.length(); index++) {
                        JSONObject entry = remote.getJSONObject(index);
                        JSONObject item = entry.getJSONObject("item");
                        validateProgress(item);
                        String key = progressKey(item);
                        long itemRevision = entry.getLong("revision");
                        if (!key.equals(entry.getString("key")) || items.containsKey(key)
                                || itemRevision < 1 || itemRevision > revision) {
                            throw new IOException("阅读同步条目无效");
                        }
                        items.put(key, entry);
                    }
                    JSONArray stillPending = new JSONArray();
                    JSONArray accepted = store.getJSONArray("pending");
                    // Because ack is at least maxSequence after the check above, this equals
                    // maxSequence. Sent operations are dropped and later ones stay: with pending
                    // seqs 5, 6 and 7 and a request holding 5 and 6, only 7 remains.
                    long acceptedThroughRemote = Math.min(maxSequence, acknowledged);
                    for (int index = 0; index < accepted.length(); index++) {
                        JSONObject operation = accepted.getJSONObject(index);
                        if (operation.getLong("seq") <= acceptedThroughRemote) continue;
                        stillPending.put(operation);
                        items.remove(operation.getString("key"));
                        // An unacknowledged local change replaces the server's copy and moves to the front.
                        LinkedHashMap<String, JSONObject> withLocalPending = new LinkedHashMap<>();
                        withLocalPending.put(operation.getString("key"), new JSONObject()
                                .put("key", operation.getString("key"))
                                .put("item", operation.getJSONObject("item")));
                        // Rebuilt for each surviving operation, so with survivors 7 and 8 the
                        // order becomes 8, 7, then the server's items.
                        withLocalPending.putAll(items);
                        items = withLocalPending;
                    }
                    JSONArray merged = new JSONArray();
                    for (JSONObject entry : items.values()) merged.put(entry);
                    // Change is judged on serialized items, so a reordering counts as a change,
                    // while a new epoch or revision alone does not.
                    boolean changed = !merged.toString()
                            .equals(store.getJSONArray("items").toString());
                    writeStore(store.put("items", merged)
                            .put("pending", stillPending)
                            .put("epoch", epoch)
                            .put("revision", revision));
                    return changed;
                } catch (Exception error) {
                    throw new IllegalStateException("阅读记录保存或读取失败，请重试。", error);
                }
            }
        }

        public final ArrayList<JSONObject> listFanqieItems() {
            synchronized (lock) {
                try {
                    // Every stored item is validated, so one invalid item fails the whole call
                    // instead of being skipped.
                    JSONArray items = readStore().getJSONArray("items");
                    ArrayList<JSONObject> result = new ArrayList<>();
                    for (int index = 0; index < items.length(); index++) {
                        JSONObject item = items.getJSONObject(index).getJSONObject("item");
                        validateProgress(item);
                        if ("fanqie".equals(item.getString("source"))) result.add(item);
                    }
                    return result;
                } catch (Exception error) {
                    throw new IllegalStateException("阅读记录保存或读取失败，请重试。", error);
                }
            }
        }

        public final void saveProgress(JSONObject item) {
            synchronized (lock) {
                try {
                    validateProgress(item);
                    JSONObject store = readStore();
                    String key = progressKey(item);
                    // Each save takes the next sequence number, even when it replaces an earlier
                    // pending change for the same key.
                    long sequence = store.getLong("seq") + 1;
                    JSONArray items = new JSONArray();
                    JSONArray pending = new JSONArray();
                    // The item is copied through its JSON text, so later edits to the caller's
                    // object do not reach the store, and it goes first in items.
                    items.put(new JSONObject().put("key", key)
                            .put("item", new JSONObject(item.toString())));
                    JSONArray oldItems = store.getJSONArray("items");
                    JSONArray oldPending = store.getJSONArray("pending");
                    // Older entries with this key leave both items and pending, so only the newest
                    // change for a book waits to be sent.
                    for (int index = 0; index < oldItems.length(); index++) {
                        if (!key.equals(oldItems.getJSONObject(index).getString("key"))) {
                            items.put(oldItems.getJSONObject(index));
                        }
                    }
                    for (int index = 0; index < oldPending.length(); index++) {
                        if (!key.equals(oldPending.getJSONObject(index).getString("key"))) {
                            pending.put(oldPending.getJSONObject(index));
                        }
                    }
                    pending.put(new JSONObject().put("key", key).put("seq", sequence)
                            .put("base", store.getLong("revision"))
                            .put("item", new JSONObject(item.toString())));
                    writeStore(store.put("items", items)
                            .put("pending", pending)
                            .put("seq", sequence));
                } catch (Exception error) {
                    throw new IllegalStateException("阅读记录保存或读取失败，请重试。", error);
                }
            }
        }

        public final JSONObject readStore() throws IOException, JSONException {
            if (!file.exists()) {
                // Nothing is written here, so two reads of a missing file return different client
                // ids.
                return new JSONObject().put("client", UUID.randomUUID().toString())
                        .put("epoch", "").put("revision", 0).put("seq", 0)
                        .put("items", new JSONArray()).put("pending", new JSONArray());
            }
            return new JSONObject(new String(Files.readAllBytes(file.toPath()),
                    StandardCharsets.UTF_8));
        }

        public final void writeStore(JSONObject store) throws IOException {
            byte[] bytes = store.toString().getBytes(StandardCharsets.UTF_8);
            // The bytes go to a side file, are synced, and are then moved over the real file in
            // one atomic step, so readers see either the old content or the new.
            File temporary = new File(file.getPath() + ".tmp");
            boolean ok;
            try {
                try (FileOutputStream output = new FileOutputStream(temporary)) {
                    output.write(bytes);
                    output.getFD().sync();
                }
                Files.move(temporary.toPath(), file.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
                // The file is read back and compared byte for byte; a mismatch raises IOException.
                ok = Arrays.equals(bytes, Files.readAllBytes(file.toPath()));
            } finally {
                // Removes the side file when the move did not happen, including when writing or
                // syncing threw.
                if (temporary.exists()) //noinspection ResultOfMethodCallIgnored
                    temporary.delete();
            }
            if (!ok) throw new IOException("阅读记录保存校验失败。");
        }
    }
