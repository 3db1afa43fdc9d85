/*
 * Decides whether two SongInfo records are the same song by comparing their sources and then a
 * per-source identity key.
 */
package com.jalnevia.app;

public final class SongMatcher {

    public static boolean isSameSong(MainActivity.SongInfo first, MainActivity.SongInfo second) {
        if (!MediaMatchUtils.nullToEmpty(first.source).equals(MediaMatchUtils.nullToEmpty(second.source))) {
            return false;
        }
        // For source qq the key prefers mid over id; any other source prefers id, then mid, then
        // hash.
        String firstKey = "qq".equals(first.source)
                ? MainActivity.ApiClient.firstNonBlank(first.mid, first.id)
                : MainActivity.ApiClient.firstNonBlank(first.id, first.mid, first.hash);
        String secondKey = "qq".equals(second.source)
                ? MainActivity.ApiClient.firstNonBlank(second.mid, second.id)
                : MainActivity.ApiClient.firstNonBlank(second.id, second.mid, second.hash);
        // An empty key never matches, even when both keys are empty.
        if (firstKey.isEmpty()) {
            return false;
        }
        // Only kg keys compare ignoring case.
        return "kg".equals(first.source) ? firstKey.equalsIgnoreCase(secondKey) : firstKey.equals(secondKey);
    }

}
