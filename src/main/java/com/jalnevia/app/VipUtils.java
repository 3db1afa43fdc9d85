/*
 * Derives a per-user key for an active VIP account and uses it to look up whether an announcement
 * was acknowledged. The key is the lowercase hex SHA-256 of the trimmed, lowercased stored
 * username. It is empty when the user is logged out, not flagged VIP, past the expiry or without a
 * username, or when hashing fails. An empty key always means not acknowledged.
 */
package com.jalnevia.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

public final class VipUtils {

    public static String computeVipHash(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("jalnevia_settings", Context.MODE_PRIVATE);
        if (!AppUtils.isLoggedIn(context)
                || !preferences.getBoolean("user_is_vip", false)
                || preferences.getLong("user_vip_expires_at", 0L) <= System.currentTimeMillis() / 1000L) {
            return "";
        }
        String username = preferences.getString("username", "").trim().toLowerCase(Locale.ROOT);
        if (username.isEmpty()) return "";
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(username.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    public static boolean isAnnouncementAcknowledged(Context context) {
        String hash = computeVipHash(context);
        if (hash.isEmpty()) return false;
        SharedPreferences preferences =
                context.getSharedPreferences("jalnevia_announcement_preferences", Context.MODE_PRIVATE);
        // The 32-byte digest gives a 64-character key, read under the all_ prefix and defaulting
        // to false when absent.
        return preferences.getBoolean("all_" + hash, false);
    }
}
