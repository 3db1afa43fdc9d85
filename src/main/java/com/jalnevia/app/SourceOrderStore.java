/*
 * Keeps per-owner orderings of source ids for the music and video scopes as one JSON state in
 * SharedPreferences and syncs them with a server. addPendingOrder queues one operation per scope
 * with a rising seq, and buildSyncRequest sends that queue. mergeServerReply then stores the
 * server's orders and revision and drops the operations the reply acknowledged. getSourceIds reads
 * the newest pending ids for a scope, or else the confirmed order, and caches the parsed arrays
 * until the stored string changes.
 */
package com.jalnevia.app;

import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SourceOrderStore {
    private static final String OPS_KEY = "source_order_v1";

    public static final Object lock = new Object();

    public final SharedPreferences prefs;

    public final String ownerId;

    public final String storageKey;

    public String cachedJson;

    public final HashMap<String, String[]> sourcesCache = new HashMap<>();

    public SourceOrderStore(SharedPreferences prefs, String ownerId) {
        this.prefs = prefs;
        this.ownerId = ownerId;
        // The storage key carries a SHA-256 hex digest of the owner id.
        StringBuilder key = new StringBuilder(OPS_KEY + "_");
        try {
            MessageDigest m = MessageDigest.getInstance("SHA-256");
            StringBuilder ownerHash = new StringBuilder();
            for (byte b : m.digest(ownerId.getBytes(StandardCharsets.UTF_8))) {
                ownerHash.append(String.format(Locale.ROOT, "%02x", b & 255));
            }
            key.append(ownerHash);
        } catch (Exception e) {
            throw storageError(e);
        }
        storageKey = key.toString();
        synchronized (lock) {
            try {
                // A first-time owner gets a fresh state: a random client id, an empty epoch,
                // revision and seq at 0, no confirmed orders and no pending operations.
                if (!prefs.contains(storageKey)) {
                    save(new JSONObject()
                        .put("client", UUID.randomUUID().toString())
                        .put("epoch", "").put("revision", 0L)
                        .put("seq", 0L).put("orders", new JSONObject())
                        .put("pending", new JSONArray()));
                }
                // One-time migration of the old comma-separated orders into pending operations.
                String keyPrefix = "source_order_legacy_owner_v1";
                // The marker key is written in the same commit as the migrated state, so neither
                // one is stored without the other and the migration runs only once.
                if (!prefs.contains(keyPrefix)) {
                    JSONObject state = load();
                    for (String scope : new String[]{"music", "video"}) {
                        String v = "";
                        // A non-string value under the old key is treated like an empty one.
                        try {
                            v = prefs.getString(scope + "_source_order", "");
                        } catch (ClassCastException ignored) {
                        }
                        if (v == null || v.isEmpty()) 
                            continue;
                        LinkedHashSet<String> sources = new LinkedHashSet<>();
                        // Malformed ids are dropped and duplicates collapse in first-seen order.
                        // For example, "a,B,a,c" yields [a, c].
                        for (String id : v.split(",")) 
                            if (id.matches("[a-z0-9_]{1,64}"))
                                sources.add(id);
                        addPendingOrder(state, scope, sources.toArray(new String[0]));
                    }
                    if (!prefs.edit().putString(storageKey, state.toString())
                        .putString(keyPrefix, ownerId).commit()) {
                        throw new IllegalStateException("站点排序保存失败");
                    }
                }
            } catch (Exception e) {
                throw storageError(e);
            }
        }
    }

    /**
     * Validates a JSON array of ids and returns them as strings. The array may hold at most 128
     * entries, and each entry must be a string of 1 to 64 lowercase letters, digits or underscores
     * with no repeats. Any breach throws IllegalArgumentException.
     */
    public static String[] parseSourceIds(JSONArray v) throws JSONException {
        if (v.length() > 128) {
            throw new IllegalArgumentException("too many sources");
        }
        String[] ids = new String[v.length()];
        HashSet<String> unique = new HashSet<>();
        for (int i = 0; i < ids.length; i++) {
            Object id = v.get(i);
            if (!(id instanceof String) || !((String) id).matches("[a-z0-9_]{1,64}")
                || !unique.add((String) id)) 
                throw new IllegalArgumentException("invalid source");
            ids[i] = (String) id;
        }
        return ids;
    }

    // Replaces any pending operation of the scope with a new one carrying the next sequence number.
    public static void addPendingOrder(JSONObject state, String scope, String[] sources)
        throws JSONException {
        if (!scope.equals("music") && !scope.equals("video"))
            throw new IllegalArgumentException("scope");
        JSONArray s = new JSONArray(Arrays.asList(sources));
        parseSourceIds(s);
        // base records the revision of the confirmed order the edit was made against, or 0 when
        // the scope has no confirmed order yet.
        JSONObject base = state.getJSONObject("orders").optJSONObject(scope);
        JSONArray old = state.getJSONArray("pending");
        JSONArray pending = new JSONArray();
        for (int i = 0; i < old.length(); i++)
            if (!scope.equals(old.getJSONObject(i).getString("scope"))) 
                pending.put(old.getJSONObject(i));
        // Example: with seq 4 and a pending video operation, a new music order becomes seq 5 next
        // to the kept video entry and replaces any older music entry.
        long seq = state.getLong("seq") + 1;
        pending.put(new JSONObject()
            .put("seq", seq)
            .put("base", base == null ? 0L : base.getLong("revision"))
            .put("scope", scope).put("ids", s));
        state.put("seq", seq).put("pending", pending);
    }

    public static IllegalStateException storageError(Exception e) {
        return new IllegalStateException("站点排序暂时无法读取或保存", e);
    }

    public final JSONObject load() throws JSONException {
        return new JSONObject(prefs.getString(storageKey, ""));
    }

    // Writes the state; on failure restores the previous value and throws.
    public final void save(JSONObject merged) {
        String old = prefs.getString(storageKey, null);
        if (!prefs.edit().putString(storageKey, merged.toString()).commit()) {
            SharedPreferences.Editor rollback = prefs.edit();
            (old == null ? rollback.remove(storageKey)
                : rollback.putString(storageKey, old)).commit();
            throw new IllegalStateException("站点排序保存失败");
        }
    }

    /**
     * Synchronized on the instance rather than on the static lock, guarding cachedJson and
     * sourcesCache. Each return is a clone, so callers can change the array without touching the
     * cache.
     */
    public final synchronized String[] getSourceIds(String scope) {
        try {
            String json = prefs.getString(storageKey, "");
            if (!Objects.equals(json, cachedJson)) {
                sourcesCache.clear();
                cachedJson = json;
            }
            if (sourcesCache.containsKey(scope))
                return sourcesCache.get(scope).clone();
            JSONObject state = new JSONObject(json);
            JSONArray pending = state.getJSONArray("pending");
            // Scanning from the end finds the latest pending operation for the scope, which
            // overrides the confirmed order.
            for (int i = pending.length(); --i >= 0;) {
                if (scope.equals(pending.getJSONObject(i).getString("scope"))) {
                    String[] v = parseSourceIds(pending.getJSONObject(i).getJSONArray("ids"));
                    sourcesCache.put(scope, v);
                    return v.clone();
                }
            }
            JSONObject record = state.getJSONObject("orders").optJSONObject(scope);
            String[] v = record == null ? new String[0]
                : parseSourceIds(record.getJSONArray("ids"));
            sourcesCache.put(scope, v);
            return v.clone();
        } catch (Exception e) {
            throw storageError(e);
        }
    }

    /**
     * The request echoes the client id and the last known epoch and carries the whole pending
     * queue. mergeServerReply later reads the last operation's seq from it.
     */
    public final JSONObject buildSyncRequest() {
        synchronized (lock) {
            try {
                JSONObject state = load();
                return new JSONObject()
                    .put("client", state.getString("client"))
                    .put("epoch", state.getString("epoch"))
                    .put("operations", state.getJSONArray("pending"));
            } catch (Exception e) {
                throw storageError(e);
            }
        }
    }

    // Applies a validated server reply; returns false when it is stale or the merge was called off.
    public final boolean mergeServerReply(JSONObject request,
                                          JSONObject reply,
                                          BooleanSupplier shouldMerge) {
        synchronized (lock) {
            try {
                // shouldMerge is checked before loading and again before saving, so a caller that
                // loses interest during validation gets false and nothing is written.
                if (!shouldMerge.getAsBoolean()) 
                    return false;
                JSONObject state = load();
                JSONArray sent = request.getJSONArray("operations");
                long accepted = sent.length() == 0
                    ? 0 : sent.getJSONObject(sent.length() - 1).getLong("seq");
                String epoch = reply.getString("epoch");
                long revision = reply.getLong("revision");
                long ack = reply.getLong("ack");
                // Any failed check throws and becomes storageError. ok must be true, epoch must be
                // 32 hex digits, revision must not be negative, ack must lie between accepted and
                // the local seq, and the client id must be unchanged.
                if (!reply.getBoolean("ok") ||
                    !epoch.matches("[a-f0-9]{32}") || revision < 0 ||
                    ack < accepted || ack > state.getLong("seq") ||
                    !request.getString("client").equals(state.getString("client"))) 
                    throw new IllegalArgumentException("invalid reply");
                JSONObject orders = reply.getJSONObject("orders");
                for (Iterator<String> keys = orders.keys(); keys.hasNext();) {
                    String scope = keys.next();
                    JSONObject order = orders.getJSONObject(scope);
                    if (!scope.equals("music") && !scope.equals("video") ||
                        order.getLong("revision") < 1 ||
                        order.getLong("revision") > revision) 
                        throw new IllegalArgumentException("invalid order");
                    parseSourceIds(order.getJSONArray("ids"));
                }
                // The same epoch with a lower revision than the stored one means the reply is
                // older than what is already saved.
                if (epoch.equals(state.getString("epoch")) &&
                    revision < state.getLong("revision")) 
                    return false;
                // If the stored epoch changed after the request was built, the reply is applied
                // only when it carries that current epoch.
                if (!state.getString("epoch").equals(request.getString("epoch")) &&
                    !epoch.equals(state.getString("epoch"))) 
                    return false;
                JSONArray old = state.getJSONArray("pending");
                JSONArray pending = new JSONArray();
                for (int i = 0; i < old.length(); i++) {
                    // Only operations queued after the acknowledged point survive. For example,
                    // with accepted 5 and ack 5, a seq 6 edit made during the round trip stays
                    // pending.
                    if (old.getJSONObject(i).getLong("seq") > Math.min(accepted, ack)) 
                        pending.put(old.getJSONObject(i));
                }
                // The server's orders replace the local map entirely, so a scope missing from the
                // reply loses its confirmed order.
                state.put("epoch", epoch).put("revision", revision)
                    .put("orders", orders).put("pending", pending);
                if (!shouldMerge.getAsBoolean()) 
                    return false;
                save(state);
                return true;
            } catch (Exception e) {
                throw storageError(e);
            }
        }
    }
}
