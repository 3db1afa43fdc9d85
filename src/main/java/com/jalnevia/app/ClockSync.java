/*
 * Syncs the clock page's settings, timer projects and records with a server as a flat map of keys
 * to values. The shared sync object carries client, epoch, cursor, seq, entries and pending.
 * applySyncResponse checks a server reply, merges its entries by revision and drops acknowledged
 * operations. On the final batch it rebuilds ClockTimerData from the entries, overlaid with any
 * unsent local values. toJsonState flattens the data into that same key layout, and
 * mergePendingOps diffs two such maps into queued operations that buildPushRequest sends.
 */
package com.jalnevia.app;

import java.util.Arrays;

import lombok.SneakyThrows;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 时钟页远程集合同步。
 */
public final class ClockSync {

    /** 服务端指出还有后续批次（more）时只更新同步状态，不重建本地数据。 */
    public static void applySyncResponse(ClockTimerData state, JSONObject request, JSONObject response) throws JSONException {
        // The sync object is changed in place, and its epoch, cursor, entries and pending are
        // stored before the more flag is read.
        JSONObject sync = state.sync;
        String epoch = response.getString("epoch");
        long cursor = response.getLong("cursor");
        long revision = response.getLong("revision");
        long ack = response.getLong("ack");
        JSONArray requestOperations = request.getJSONArray("operations");
        // lastSent is the seq of the last operation sent, for example 7 for operations 5, 6 and 7,
        // or 0 when none were sent.
        long lastSent = requestOperations.length() == 0 ? 0L : requestOperations.getJSONObject(requestOperations.length() - 1).getLong("seq");
        // The ack must cover every operation sent but may not pass the local seq counter. The
        // cursor must lie between 0 and revision, and the reply must belong to the same client.
        if (!response.getBoolean("ok") || !epoch.matches("[a-f0-9]{32}") || cursor < 0
                || cursor > revision || ack < lastSent || ack > sync.getLong("seq")
                || !request.getString("client").equals(sync.getString("client"))) {
            throw new IllegalArgumentException("时钟同步响应无效");
        }
        // 同一空间内游标回退的响应已过期。
        if (epoch.equals(sync.getString("epoch")) && cursor < sync.getLong("cursor")) {
            throw new IllegalArgumentException("时钟同步响应已过期");
        }
        // A new epoch discards all local entries, while the same epoch merges into them.
        JSONObject entries = epoch.equals(sync.getString("epoch")) ? sync.getJSONObject("entries") : new JSONObject();
        JSONObject responseEntries = response.getJSONObject("entries");
        for (java.util.Iterator<String> ks = responseEntries.keys(); ks.hasNext(); ) {
            String k = ks.next();
            JSONObject e = responseEntries.getJSONObject(k);
            long rv = e.getLong("revision");
            // Each entry's revision must lie between 1 and the response revision.
            if (rv <= 0 || rv > revision || !e.has("value")) {
                throw new IllegalArgumentException("时钟同步条目无效");
            }
            Object v = e.get("value");
            boolean ok;
            // A NULL value marks a deleted project; otherwise the key must equal "project." plus
            // the parsed id.
            if (k.matches("project\\.[a-f0-9-]{32,36}")) {
                ok = v == JSONObject.NULL || k.equals("project." + ClockTimerData.TimerProject.fromJson((JSONObject) v).id);
            } else if (k.matches("record\\.[a-f0-9-]{32,36}")) {
                JSONObject record = (JSONObject) v;
                ClockTimerData.TimerProject project = ClockTimerData.TimerProject.fromJson(record.getJSONObject("project"));
                // 9007199254740991 is 2^53−1. Elapsed time is capped at the project's target in
                // milliseconds, for example 1,500,000 for a 1,500-second target.
                ok = k.equals("record." + record.getString("id"))
                        && project.id.matches("[a-f0-9-]{32,36}")
                        && isNumberInRange(record.get("started"), 9007199254740991L)
                        && isNumberInRange(record.get("ended"), 9007199254740991L)
                        && isNumberInRange(record.get("elapsed"), project.targetSeconds * 1000L)
                        && (record.get("down") instanceof Boolean)
                        && Arrays.asList("完成", "停止", "中断").contains(record.getString("status"));
            } else {
                // Scheme accepts 0 to 2 and start/end hours accept 0 to 23. Sound values are empty
                // or 64 hex characters.
                ok = k.equals("clock.scheme") ? isNumberInRange(v, 2)
                    : (k.equals("clock.start") || k.equals("clock.end")) ? isNumberInRange(v, 23)
                    : (k.equals("clock.twelve") || k.equals("timer.down")) ? v instanceof Boolean
                    : k.equals("timer.selected") ? v instanceof String && (((String) v).isEmpty() || ((String) v).matches("[a-f0-9-]{32,36}"))
                    : k.matches("sound\\.[012]") && v instanceof String && (((String) v).isEmpty() || ((String) v).matches("[a-f0-9]{64}"));
            }
            if (!ok) throw new IllegalArgumentException("时钟同步内容无效");
            JSONObject old = entries.optJSONObject(k);
            // Keeps the newer entry, so with a stored revision of 8, an incoming 7 is ignored
            // while an incoming 8 replaces it.
            if (old == null || rv >= old.getLong("revision")) entries.put(k, e);
        }
        JSONArray retained = new JSONArray();
        JSONArray pending = sync.getJSONArray("pending");
        for (int i = 0; i < pending.length(); i++) {
            // Validation ensures ack is at least lastSent, so the minimum is lastSent. With
            // pending 5 to 9 and 5 to 7 sent, only 8 and 9 remain.
            if (pending.getJSONObject(i).getLong("seq") > Math.min(lastSent, ack)) retained.put(pending.getJSONObject(i));
        }
        sync.put("epoch", epoch).put("cursor", cursor).put("entries", entries).put("pending", retained);
        // While more batches follow, only the sync state is updated and the data is left
        // unchanged.
        if (response.getBoolean("more")) {
            return;
        }
        // state2 is the effective view: server values first, then overwritten by pending local
        // values.
        JSONObject state2 = new JSONObject();
        for (java.util.Iterator<String> ks = entries.keys(); ks.hasNext(); ) {
            String k = ks.next();
            Object v = entries.getJSONObject(k).get("value");
            // A non-empty sound hash becomes the file name "timer-sound-<hash>.audio".
            if (k.startsWith("sound.") && v instanceof String && !((String) v).isEmpty()) {
                v = "timer-sound-" + v + ".audio";
            }
            state2.put(k, v);
        }
        // Unsent local edits win over server values, so the user's pending changes stay visible.
        for (int i = 0; i < retained.length(); i++) {
            JSONObject operation = retained.getJSONObject(i);
            state2.put(operation.getString("key"), operation.get("value"));
        }
        // The projects list is cleared in place and history is replaced with a new array.
        java.util.ArrayList<ClockTimerData.TimerProject> projects = state.projects;
        projects.clear();
        state.history = new JSONArray();
        // Sorted keys give a fixed order, so projects end up ordered by id.
        java.util.TreeSet<String> sortedKeys = new java.util.TreeSet<>();
        state2.keys().forEachRemaining(sortedKeys::add);
        java.util.ArrayList<JSONObject> records = new java.util.ArrayList<>();
        for (String k : sortedKeys) {
            Object value = state2.get(k);
            // NULL values are deletions and are skipped.
            if (value == JSONObject.NULL) {
                continue;
            }
            if (k.startsWith("project.")) {
                ClockTimerData.TimerProject project = ClockTimerData.TimerProject.fromJson((JSONObject) value);
                if (!k.equals("project." + project.id)) throw new IllegalArgumentException("项目标识无效");
                projects.add(project);
            } else if (k.startsWith("record.")) {
                JSONObject record = (JSONObject) value;
                // The project is parsed only to reject a malformed record.
                ClockTimerData.TimerProject.fromJson(record.getJSONObject("project"));
                if (!k.equals("record." + record.getString("id"))) throw new IllegalArgumentException("记录标识无效");
                records.add(record);
            } else if (k.equals("timer.selected")) {
                state.selected = (String) value;
            } else if (k.equals("timer.down")) {
                state.down = (Boolean) value;
            } else if (k.matches("sound\\.[012]")) {
                // charAt(6) is the digit after "sound.", selecting slot 0 to 2.
                state.sounds[k.charAt(6) - '0'] = (String) value;
            } else if (k.startsWith("clock.")) {
                // Clock fields are stored without their prefix, so "clock.start" becomes "start".
                state.clock.put(k.substring(6), value);
            } else {
                throw new IllegalArgumentException("未知时钟同步字段");
            }
        }
        // Records are sorted by ended time in ascending order, and a record with no ended value
        // sorts as 0.
        records.sort(java.util.Comparator.comparingLong(x -> x.optLong("ended")));
        for (JSONObject r : records) {
            state.history.put(r);
        }
        // If the selected project no longer exists, the first project is chosen, or the selection
        // becomes empty when none remain.
        if (!state.selected.isEmpty() && projects.stream().noneMatch(p -> p.id.equals(state.selected))) {
            state.selected = projects.isEmpty() ? "" : projects.get(0).id;
        }
    }

    /**
     * For each key whose value differs between before and after, earlier pending operations for
     * that key are dropped and a new one is appended. It gets the next seq, the stored entry's
     * revision as base (0 if none), and NULL when the key was removed. For example, at seq 4 with
     * keys a and b changed, a gets 5, b gets 6, and seq ends at 6.
     */
    @SneakyThrows
    public static void mergePendingOps(JSONObject originalState, JSONObject before, JSONObject after) {
        try {
            java.util.TreeSet<String> keys = new java.util.TreeSet<>();
            before.keys().forEachRemaining(keys::add);
            after.keys().forEachRemaining(keys::add);
            JSONArray pending = originalState.getJSONArray("pending");
            for (String key : keys) {
                // Missing keys and NULL compare equal, so a key absent on one side and NULL on the
                // other is not queued.
                if (jsonEqual(before.opt(key), after.opt(key))) continue;
                JSONArray retained = new JSONArray();
                for (int i = 0; i < pending.length(); i++) {
                    if (!key.equals(pending.getJSONObject(i).getString("key")))
                        retained.put(pending.getJSONObject(i));
                }
                JSONObject entry = originalState.getJSONObject("entries").optJSONObject(key);
                long seq = originalState.getLong("seq") + 1;
                retained.put(new JSONObject().put("key", key).put("seq", seq).put("base", entry == null ? 0L : entry.getLong("revision")).put("value", after.has(key) ? after.get(key) : JSONObject.NULL));
                originalState.put("seq", seq);
                pending = retained;
            }
            originalState.put("pending", pending);
        } catch (JSONException e) {
            // Rethrown unchanged and undeclared, as @SneakyThrows does where lombok's processor runs.
            throw sneakyThrow(e);
        }
    }

    /**
     * Only Integer or Long values pass, so 3.0 fails; the range is 0 to maximum inclusive.
     */
    public static boolean isNumberInRange(Object value, long maximum) {
        return (value instanceof Integer || value instanceof Long)
                && ((Number) value).longValue() >= 0L && ((Number) value).longValue() <= maximum;
    }

    /** 每次最多复制 100 条待发送操作。 */
    public static JSONObject buildPushRequest(JSONObject state) throws JSONException {
        JSONArray operations = new JSONArray();
        JSONArray source = state.getJSONArray("pending");
        // Operations are re-parsed from their text, so the request holds its own objects separate
        // from pending; anything past the first 100 waits for a later push.
        for (int i = 0; i < Math.min(100, source.length()); i++) {
            operations.put(new JSONObject(source.getJSONObject(i).toString()));
        }
        return new JSONObject()
                .put("client", state.getString("client"))
                .put("epoch", state.getString("epoch"))
                .put("after", state.getLong("cursor"))
                .put("operations", operations);
    }

    /**
     * Objects are compared key by key, recursing into values. Other values use equals, so Integer
     * 1 and Long 1 count as different.
     */
    public static boolean jsonEqual(Object left, Object right) throws JSONException {
        if (left == null) left = JSONObject.NULL;
        if (right == null) right = JSONObject.NULL;
        if (left instanceof JSONObject && right instanceof JSONObject) {
            JSONObject a = (JSONObject) left;
            JSONObject b = (JSONObject) right;
            if (a.length() != b.length()) return false;
            for (java.util.Iterator<String> keys = a.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!b.has(key) || !jsonEqual(a.get(key), b.get(key))) return false;
            }
            return true;
        }
        return left.equals(right);
    }

    @SneakyThrows
    public static JSONObject toJsonState(ClockTimerData data) {
        try {
            JSONObject state = new JSONObject();
            for (ClockTimerData.TimerProject project : data.projects) state.put("project." + project.id, project.toJson());
            for (int i = 0; i < data.history.length(); i++) {
                JSONObject record = data.history.getJSONObject(i);
                state.put("record." + record.getString("id"), record);
            }
            state.put("timer.selected", data.selected).put("timer.down", data.down);
            // Three sound slots, matching the indices of data.sounds.
            for (int i = 0; i < 3; ++i) {
                state.put(ai.onnxruntime.providers.b_2.a("sound.", i), data.sounds[i]);
            }
            // These four fields are the clock settings that applySyncResponse validates.
            for (String field : Arrays.asList("scheme", "start", "end", "twelve")) {
                state.put(ai.onnxruntime.a_2.g("clock.", field), data.clock.get(field));
            }
            return state;
        } catch (JSONException e) {
            // Rethrown unchanged and undeclared, as @SneakyThrows does where lombok's processor runs.
            throw sneakyThrow(e);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // The unchecked cast is erased at runtime, so the original throwable propagates. The
        // RuntimeException return type only lets callers write throw.
        throw (E) thrown;
    }
}
