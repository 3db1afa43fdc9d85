/*
 * Keeps a short log of failed update-manifest checks in private shared preferences, tied to a hash
 * of a startup key. recordEvent classifies and sanitizes each failure and rewrites the stored list
 * under lock, keeping only the newest events. recentEvents reads them back filtered by time, and
 * DiagnosticsSnapshot turns them into report text plus the set of sent ids. removeReportedEvents
 * later deletes exactly those ids. Events stored under a different owner are dropped the next time
 * a new owner records.
 */
package com.jalnevia.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

/** Stores only bounded, redacted update failure diagnostics during startup. */
public final class StartupDiagnostics {
    /**
     * Seven days in milliseconds; events older than this relative to now are neither reported nor
     * kept by recordEvent.
     */
    static final long REPORT_WINDOW_MS = 7L * 24 * 60 * 60 * 1000;
    /**
     * Events up to one minute in the future are still accepted to tolerate clock differences;
     * later ones are skipped.
     */
    static final long CLOCK_SKEW_LIMIT_MS = 60L * 1000;
    static final int RECORD_CAPACITY = 20;
    public static final Object lock = new Object();

    public final SharedPreferences prefs;

    public StartupDiagnostics(Context context) {
        prefs = context.getSharedPreferences("startup_diagnostics_v1", Context.MODE_PRIVATE);
    }

    public final void removeReportedEvents(String ownerKey, DiagnosticsSnapshot sent) {
        // The owner is re-hashed from the caller's key and checked again against the stored owner
        // inside the lock, so ids sent under one key never remove events of another.
        if (sent == null || !sent.owner.equals(hashStartupKey(ownerKey))) return;
        synchronized (lock) {
            if (!sent.owner.equals(prefs.getString("owner", ""))) return;
            try {
                JSONArray all = new JSONArray(prefs.getString("events", "[]"));
                JSONArray remaining = new JSONArray();
                for (int index = 0; index < all.length(); index++) {
                    JSONObject event = all.optJSONObject(index);
                    if (event != null && !sent.reportedIds.contains(event.optString("id"))) remaining.put(event);
                }
                prefs.edit().putString("events", remaining.toString()).commit();
            } catch (Exception ignored) {}
        }
    }

    /** Returns the newest stored events of the owner that lie within the report window around now. */
    public final JSONArray recentEvents(long now, String owner) {
        JSONArray recent = new JSONArray();
        if (!owner.equals(prefs.getString("owner", ""))) return recent;
        try {
            JSONArray all = new JSONArray(prefs.getString("events", "[]"));
            // Only the last RECORD_CAPACITY entries are examined, e.g. indices 5 to 24 of a
            // 25-entry array.
            for (int index = Math.max(0, all.length() - RECORD_CAPACITY); index < all.length(); index++) {
                JSONObject event = all.optJSONObject(index);
                if (event == null) continue;
                long time = event.optLong("occurredAtMs", 0);
                if (time > 0 && time >= now - REPORT_WINDOW_MS && time <= now + CLOCK_SKEW_LIMIT_MS) recent.put(event);
            }
        } catch (Exception ignored) {}
        return recent;
    }

    public final void recordEvent(String startupKey, String version, String network,
                                  String failureCategory, Exception error, long elapsedMs, long now) {
        if (startupKey == null || startupKey.trim().isEmpty()) return;
        synchronized (lock) {
            try {
                String owner = hashStartupKey(startupKey);
                JSONArray recent = recentEvents(now, owner);
                JSONArray current = new JSONArray();
                // Keeps at most RECORD_CAPACITY - 1 older events so that, with the new one, the
                // list holds 20: from 20 recent events, indices 1 to 19 survive.
                for (int index = Math.max(0, recent.length() - RECORD_CAPACITY + 1);
                     index < recent.length(); index++) current.put(recent.get(index));
                JSONObject event = new JSONObject();
                event.put("id", UUID.randomUUID().toString());
                event.put("occurredAtMs", now);
                event.put("target", "hongkong_update_manifest");
                // Version and network are stored only when they match a fixed pattern, otherwise
                // as unknown, so free text never reaches storage.
                event.put("version", version != null && version.matches("[0-9.]+/[0-9]+")
                        ? version : "unknown");
                event.put("network", network != null && network.matches("wifi|cellular|ethernet|vpn|none|other")
                        ? network : "unknown");
                // An explicit timeout or invalid_config category wins; otherwise the exception
                // chain decides.
                event.put("reason", "timeout".equals(failureCategory) ? "timeout"
                        : "invalid_config".equals(failureCategory) ? "invalid_config" : classifyFailure(error));
                // Clamped to 0..120000 ms: -5 becomes 0 and 300000 becomes 120000.
                event.put("elapsedMs", Math.max(0, Math.min(elapsedMs, 120_000)));
                current.put(event);
                prefs.edit().putString("owner", owner).putString("events", current.toString()).commit();
            } catch (Exception ignored) {}
        }
    }

    public static String hashStartupKey(String startupKey) {
        if (startupKey == null || startupKey.trim().isEmpty()) return "";
        try {
            // Hashes a fixed prefix plus the trimmed key with SHA-256 and returns 64 lowercase hex
            // characters, so the raw key is not stored.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(("mainland-startup|" + startupKey.trim()).getBytes(StandardCharsets.UTF_8));
            StringBuilder value = new StringBuilder();
            for (byte b : digest) value.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return value.toString();
        } catch (Exception impossible) { throw new IllegalStateException(impossible); }
    }

    public static String classifyFailure(Exception error) {
        Throwable current = error;
        // Walks at most eight levels of the cause chain and returns the first match; at each level
        // the type checks come before the message check.
        for (int depth = 0; current != null && depth < 8; depth++, current = current.getCause()) {
            if (current instanceof UnknownHostException) return "dns";
            if (current instanceof SSLException
                    || current instanceof CertificateException) return "tls";
            if (current instanceof SocketTimeoutException) return "timeout";
            if (current instanceof ConnectException) return "connect";
            String message = String.valueOf(current.getMessage());
            // Matches HTTP and a three-digit code in any case, e.g. "HTTP 503 unavailable" gives
            // http_503; a null message becomes the text null and never matches.
            Matcher status = Pattern.compile("(?i)\\bHTTP\\s+(\\d{3})\\b").matcher(message);
            if (status.find()) return "http_" + status.group(1);
        }
        return "request_failed";
    }

    public static final class DiagnosticsSnapshot {
        public final String owner;
        /**
         * Ids of every event rendered into text, used later by removeReportedEvents.
         */
        public final HashSet<String> reportedIds = new HashSet<>();
        public final String text;
        public DiagnosticsSnapshot(String owner, JSONArray events) {
            this.owner = owner;
            StringBuilder lines = new StringBuilder();
            for (int index = 0; index < events.length(); index++) {
                JSONObject event = events.optJSONObject(index);
                if (event == null) continue;
                reportedIds.add(event.optString("id"));
                lines.append("[startup_update_failed] ").append(event).append('\n');
            }
            text = lines.toString();
        }
    }
}
