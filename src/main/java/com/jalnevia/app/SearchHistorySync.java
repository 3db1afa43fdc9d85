/*
 * Keeps search history per account for the video, live and music scopes as one JSON state in
 * SharedPreferences: server items plus a queue of local operations numbered by seq. Edits append
 * operations, and the visible list is rebuilt by replaying the queue over the items.
 * takePendingOperations builds the request body, and applySyncResponse installs the server's items
 * and drops acknowledged operations.
 */
package com.jalnevia.app;

import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SearchHistorySync {
    /**
     * Static, so it serialises every instance and account in the process.
     */
    public static final Object lock = new Object();
    public final SharedPreferences prefs; public final String key;
    /**
     * The key is the SHA-256 hex of the account id. The legacy owner marker is one global key, so
     * the old lists are imported only into the first account constructed, committed together with
     * the marker.
     */
    public SearchHistorySync(SharedPreferences p, String accountId) { prefs = p; try { StringBuilder h = new StringBuilder(); for (byte b : MessageDigest.getInstance("SHA-256").digest(accountId.getBytes(StandardCharsets.UTF_8))) h.append(String.format(Locale.ROOT, "%02x", b & 0xff)); key = "search_sync_v1_" + h; synchronized (lock) { if (!p.contains(key)) writeState(newState()); if (!p.contains("search_history_legacy_owner_v1")) { JSONObject s = readState(); importLegacy("video", p.getString("search_history_json", "[]"), s); importLegacy("music", p.getString("music_search_history_json", "[]"), s); if (!p.edit().putString(key, s.toString()).putString("search_history_legacy_owner_v1", accountId).commit()) throw new IllegalStateException("搜索记录保存失败"); } } } catch (Exception ex) { throw failure(ex); } }
    /**
     * Blank keywords are dropped unless the kind is clear. With seq 5 and revision 12, the new
     * operation gets seq 6 and base 12.
     */
    public static void appendOperation(String scope, String type, String rawKeyword, JSONObject state) throws JSONException {
        if (!scope.equals("video") && !scope.equals("live") && !scope.equals("music")) throw new IllegalArgumentException("scope");
        String keyword = rawKeyword == null ? "" : rawKeyword.trim(); if (!type.equals("clear") && keyword.isEmpty()) return;
        if (keyword.getBytes(StandardCharsets.UTF_8).length > 4096) throw new IllegalArgumentException("搜索内容过长");
        long seq = state.getLong("seq") + 1;
        state.getJSONArray("pending").put(new JSONObject().put("seq", seq).put("base", state.getLong("revision")).put("scope", scope).put("kind", type).put("keyword", keyword)); state.put("seq", seq);
    }
    /**
     * Compares through normalize, so surrounding spaces and ASCII case are ignored.
     */
    public static boolean contains(String expected, ArrayList<String> rows) { for (String row : rows) if (normalize(row).equals(normalize(expected))) return true; return false; }
    public static JSONObject newState() throws JSONException { return new JSONObject().put("client", UUID.randomUUID().toString()).put("epoch", "").put("revision", 0).put("seq", 0).put("items", new JSONArray()).put("pending", new JSONArray()); }
    public static IllegalStateException failure(Exception cause) { return new IllegalStateException("搜索记录暂时无法保存或读取", cause); }
    /**
     * Only A to Z are lowered, so " Abc " becomes "abc".
     */
    public static String normalize(String value) { StringBuilder out = new StringBuilder(); for (char ch : value.trim().toCharArray()) out.append(ch >= 'A' && ch <= 'Z' ? (char) (ch + 32) : ch); return out.toString(); }
    /**
     * clear empties the list. Every other kind first removes normalize-equal entries, and add then
     * puts the keyword on top: items [a, b] with a pending add of "B" give [B, a].
     */
    public static ArrayList<String> loadKeywords(String scope, JSONObject local) throws JSONException { ArrayList<String> rows = new ArrayList<>(); JSONArray items = local.getJSONArray("items"); for (int i = 0; i < items.length(); i++) { JSONObject item = items.getJSONObject(i); if (scope.equals(item.getString("scope"))) rows.add(item.getString("keyword")); } JSONArray pending = local.getJSONArray("pending"); for (int i = 0; i < pending.length(); i++) { JSONObject op = pending.getJSONObject(i); if (!scope.equals(op.getString("scope"))) continue; String type = op.getString("kind"); String value = op.getString("keyword"); if (type.equals("clear")) rows.clear(); else { for (int j = rows.size(); --j >= 0;) if (normalize(rows.get(j)).equals(normalize(value))) rows.remove(j); if (type.equals("add")) rows.add(0, value); } } return rows; }
    public final JSONObject readState() throws JSONException { return new JSONObject(prefs.getString(key, "")); }
    /**
     * Walks the array from the end because each add replays on top, so [x, y] is rebuilt as [x,
     * y].
     */
    public static void importLegacy(String scope, String legacy, JSONObject target) throws JSONException { if (legacy == null || legacy.trim().isEmpty()) return; JSONArray values = new JSONArray(legacy); for (int i = values.length(); --i >= 0;) { String keyword = values.optString(i, "").trim(); if (!keyword.isEmpty()) appendOperation(scope, "add", keyword, target); } }
    // Merges a server sync response into the local state; returns whether the visible history changed.
    public final boolean applySyncResponse(JSONObject body, JSONObject response, BooleanSupplier shouldClose) {
        // Rejects the response unless ok is true, epoch is 32 lowercase hex digits, revision and
        // ack are not negative, ack is no higher than the local seq, and the client matches. An
        // older revision in the same epoch is ignored. ack must cover the last sent seq. Sent
        // operations with seq 3 to 5 and ack 7 keep only pending seq 6 onward. shouldClose is
        // checked again before the write.
        synchronized (lock) { try { if (!shouldClose.getAsBoolean()) return false; JSONObject local = readState(); String old = snapshot(local); String epoch = response.getString("epoch"); long rev = response.getLong("revision"), ack = response.getLong("ack"); if (!response.getBoolean("ok") || !epoch.matches("[a-f0-9]{32}") || rev < 0 || ack < 0 || ack > local.getLong("seq") || !body.getString("client").equals(local.getString("client"))) throw new IllegalStateException("搜索记录同步响应无效"); if (epoch.equals(local.getString("epoch")) && rev < local.getLong("revision")) return false; JSONArray items = response.getJSONArray("items"), pending = local.getJSONArray("pending"), kept = new JSONArray(); for (int i = 0; i < items.length(); i++) { JSONObject item = items.getJSONObject(i); String scope = item.getString("scope"); if (!scope.equals("video") && !scope.equals("live") && !scope.equals("music") || item.getString("keyword").trim().isEmpty()) throw new IllegalStateException("搜索记录同步内容无效"); } JSONArray sent = body.getJSONArray("operations"); long last = sent.length() == 0 ? 0 : sent.getJSONObject(sent.length() - 1).getLong("seq"); if (ack < last) throw new IllegalStateException("搜索记录尚未确认保存"); for (int i = 0; i < pending.length(); i++) if (pending.getJSONObject(i).getLong("seq") > Math.min(ack, last)) kept.put(pending.getJSONObject(i)); local.put("epoch", epoch).put("revision", rev).put("items", items).put("pending", kept); boolean changed = !old.equals(snapshot(local)); if (!shouldClose.getAsBoolean()) return false; writeState(local); return changed; } catch (Exception ex) { throw failure(ex); } }
    }
    /**
     * Fixed scope order, so equal strings mean identical visible histories.
     */
    public static String snapshot(JSONObject state) throws JSONException { return new JSONArray().put(new JSONArray(loadKeywords("video", state))).put(new JSONArray(loadKeywords("live", state))).put(new JSONArray(loadKeywords("music", state))).toString(); }
    /**
     * commit is synchronous, and a false result becomes an exception.
     */
    public final void writeState(JSONObject value) { if (!prefs.edit().putString(key, value.toString()).commit()) throw new IllegalStateException("搜索记录保存失败"); }
    /**
     * An empty target queues one clear. Otherwise it queues deletes for entries missing from next,
     * then adds walked from the end so new entries replay on top in next's order. Entries already
     * present keep their position, so a pure reorder queues nothing.
     */
    public final void replaceKeywords(String scope, ArrayList<String> next) { synchronized (lock) { try { JSONObject local = readState(); ArrayList<String> current = loadKeywords(scope, local); if (next.isEmpty()) appendOperation(scope, "clear", "", local); else { for (String item : current) if (!contains(item, next)) appendOperation(scope, "delete", item, local); for (int i = next.size(); --i >= 0;) if (!contains(next.get(i), current)) appendOperation(scope, "add", next.get(i), local); } writeState(local); } catch (Exception ex) { throw failure(ex); } } }
    public final void deleteMusicKeywords(ArrayList<String> values) { synchronized (lock) { try { JSONObject local = readState(); for (String value : values) appendOperation("music", "delete", value, local); writeState(local); } catch (Exception ex) { throw failure(ex); } } }
    /**
     * Copies at most the first 100 pending operations and leaves them queued until
     * applySyncResponse sees them acknowledged.
     */
    public final JSONObject takePendingOperations() { synchronized (lock) { try { JSONObject local = readState(); JSONArray values = new JSONArray(), pending = local.getJSONArray("pending"); for (int i = 0; i < Math.min(100, pending.length()); i++) values.put(pending.getJSONObject(i)); return new JSONObject().put("client", local.getString("client")).put("epoch", local.getString("epoch")).put("operations", values); } catch (Exception ex) { throw failure(ex); } } }
}
