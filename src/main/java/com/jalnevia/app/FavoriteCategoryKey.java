/*
 * Derives a preference key for a category by trimming and lower-casing the name, hashing it with
 * SHA-256 and adding a prefix, so names that differ only in case or padding share one key.
 */
package com.jalnevia.app;

import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class FavoriteCategoryKey {
    public final SharedPreferences prefs;
    public final String categoryKey;

    public FavoriteCategoryKey(SharedPreferences prefs, String category) {
        this.prefs = prefs;
        String normalized = category == null ? "" : category.trim().toLowerCase(Locale.ROOT);
        // Null or blank categories get an empty key instead of a hash.
        if (normalized.isEmpty()) {
            this.categoryKey = "";
            return;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            StringBuilder hex = new StringBuilder();
            for (byte hash : digest.digest(normalized.getBytes(StandardCharsets.UTF_8))) {
                // Masking makes each signed byte two lowercase hex digits, giving a 64-character
                // suffix.
                hex.append(String.format(Locale.ROOT, "%02x", hash & 0xff));
            }
            this.categoryKey = "favorite_category_v1_" + hex;
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

}
