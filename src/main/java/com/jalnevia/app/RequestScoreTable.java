/*
 * Keeps per-request speed and failure history under SHA-256 hex keys and turns it into a ranking
 * score where lower is better. Each entry is four longs: time of last success, time of last
 * failure, smoothed success duration, and a failure run capped at 10. record updates an entry,
 * score reads it, and toJson and loadFrom save and restore the table. prune runs before saving and
 * around each record, removes entries StaleEntryFilter selects, then caps the table at 512.
 */
package com.jalnevia.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RequestScoreTable {
    /**
     * Joins kind, id and query with '|' and hashes the UTF-8 bytes; the result is always 64
     * lowercase hex characters, the only key form record and loadFrom accept.
     */
    public static String digestKey(String kind, String id, String normalizedQuery) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            final byte[] bytes = digest.digest(
                    (kind + '|' + id + '|' + normalizedQuery)
                            .getBytes(StandardCharsets.UTF_8));
            final StringBuilder hex = new StringBuilder();
            // & 0xff treats each byte as unsigned, so -1 prints as ff rather than as a
            // sign-extended value.
            for (byte item : bytes) hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return hex.toString();
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }
    public final HashMap scores = new HashMap<>();

    public final JSONObject toJson(long nowMs) {
        prune(nowMs);
        final JSONObject result = new JSONObject();
        for (Map.Entry entry : (Set<Map.Entry>) scores.entrySet()) {
            try {
                final JSONArray values = new JSONArray();
                for (long value : (long[]) entry.getValue()) values.put(value);
                result.put((String) entry.getKey(), values);
            } catch (JSONException exception) {
                throw new IllegalStateException(exception);
            }
        }
        return result;
    }

    public final void prune(long nowMs) {
        scores.entrySet().removeIf(new StaleEntryFilter(nowMs));
        // Above 512 entries, the key with the lowest MaxScoreFunction value is removed one at a
        // time until 512 remain.
        while (scores.size() > 512) {
            scores.remove(Collections.min(
                    scores.keySet(), Comparator.comparingLong(new MaxScoreFunction(this))));
        }
    }

    public final void loadFrom(long nowMs, JSONObject root) {
        // The table is cleared first, so a null root leaves it empty.
        scores.clear();
        if (root == null) return;
        final Iterator keys = root.keys();
        // Loading stops at 512 entries; which keys are kept depends on the JSON key order.
        while (keys.hasNext() && scores.size() < 512) {
            final String key = (String) keys.next();
            final JSONArray parts = root.optJSONArray(key);
            // Keys that are not 64 hex characters, and values that are not 4-element arrays, are
            // skipped.
            if (!key.matches("[a-f0-9]{64}") || parts == null || parts.length() != 4) continue;
            final long firstSeen = parts.optLong(0);
            final long lastSeen = parts.optLong(1);
            final long failureCost = parts.optLong(2);
            final long failureRun = parts.optLong(3);
            // An entry survives only if both times are non-negative, its later time is neither in
            // the future nor over 14 days (1,209,600,000 ms) old, its duration is 0..120,000 ms
            // and its run is 0..10; a later time 15 days old drops it.
            if (firstSeen >= 0 && lastSeen >= 0 && Math.max(firstSeen, lastSeen) <= nowMs
                    && nowMs - Math.max(firstSeen, lastSeen) <= 14L * 24 * 60 * 60 * 1_000L
                    && failureCost >= 0 && failureCost <= 120_000 && failureRun >= 0 && failureRun <= 10) {
                scores.put(key, new long[]{firstSeen, lastSeen, failureCost, failureRun});
            }
        }
    }

    public final void record(long elapsedMs, long nowMs, String key, boolean success) {
        // Malformed keys are ignored without error.
        if (!key.matches("[a-f0-9]{64}")) return;
        prune(nowMs);
        long[] stats = (long[]) scores.get(key);
        // An unknown key starts as all zeros.
        if (stats == null) stats = new long[4];
        if (success) {
            // The duration is clamped to 1..120,000 ms.
            final long elapsed = Math.max(1, Math.min(120_000, elapsedMs));
            // The first success takes the duration as is; later ones weight the old average 2:1,
            // so an old 900 and a new 300 give (1800 + 300) / 3 = 700.
            stats[2] = stats[0] == 0 ? elapsed : (stats[2] * 2 + elapsed) / 3;
            stats[0] = nowMs;
            // Each success lowers the run by one, not to zero.
            stats[3] = Math.max(0, stats[3] - 1);
        } else {
            stats[1] = nowMs;
            // A failure stamps its time and raises the run, with 10 as the limit.
            stats[3] = Math.min(10, stats[3] + 1);
        }
        scores.put(key, stats);
        prune(nowMs);
    }

    /** Lower is better; unknown or expired keys get a neutral score. */
    public final double score(long nowMs, String key) {
        final long[] stats = (long[]) scores.get(key);
        // Unknown keys, keys whose latest event is over 14 days old, and keys timestamped in the
        // future all get the neutral 1,000,000.
        if (stats == null || nowMs - Math.max(stats[0], stats[1]) > 14L * 24 * 60 * 60 * 1_000L
                || Math.max(stats[0], stats[1]) > nowMs) {
            return 1_000_000;
        }
        // When the latest event is a failure, the score is 3,000,000 within 10 minutes of it and
        // 2,000,000 after, plus 10,000 per run; either is above any success-based score, whose
        // maximum is 10 × 130,000 + 120,000 = 1,420,000.
        final boolean recentFailure = stats[1] >= stats[0] && stats[1] > 0;
        if (recentFailure) {
            final long health = nowMs - stats[1] < 10L * 60 * 1_000 ? 3_000_000L : 2_000_000L;
            return health + stats[3] * 10_000L;
        }
        // A run of 2 with a 700 ms average gives 260,700; with a run of 8 or more (1,040,000) a
        // key ranks behind the neutral 1,000,000.
        return stats[3] * 130_000L + stats[2];
    }

    /**
     * Watches a counter sampled over time and fires once it keeps rising while paused, not stalled
     * and not active, across 15 s of samples taken at most 5 s apart.
     */
    public static final class BurstDetector {
        public final long startMs;
        public long windowStartMs = -1;
        public long sustainStartMs = -1;
        public long lastMs = -1;
        public long lastValue = -1;
        public boolean tripped;

        public BurstDetector(long startMs) { this.startMs = startMs; }

        /** Returns true once, after the value keeps advancing for 15 s under the given conditions. */
        public final boolean observe(long nowMs, long received, boolean paused, boolean stalled, boolean active) {
            if (tripped) return false;
            // Records the first paused moment relative to startMs, at least 1 so it never reads as
            // unset.
            if (paused && windowStartMs < 0) windowStartMs = Math.max(1, nowMs - startMs);
            // The first sample, or any negative reading, never counts as advancing because there
            // is no valid value to compare.
            final boolean advancing = received >= 0 && lastValue >= 0 && received > lastValue;
            final boolean inWindow = paused && !stalled && !active && advancing
                    && lastMs >= 0 && nowMs - lastMs <= 5_000L;
            // Any break, such as a gap over 5 s or an unchanged value, restarts the 15 s count.
            if (!inWindow) sustainStartMs = -1;
            else if (sustainStartMs < 0) sustainStartMs = nowMs;
            lastMs = nowMs;
            lastValue = received;
            // With samples every 4 s from 0, the streak starts at 4 s, because the first sample
            // has no previous value, and the detector fires at 20 s (20 − 4 = 16 ≥ 15).
            if (inWindow && nowMs - sustainStartMs >= 15_000L) {
                // Once tripped, every later call returns false.
                tripped = true;
                return true;
            }
            return false;
        }
    }

}
