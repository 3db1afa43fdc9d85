/*
 * Stores per-album or per-track opening and ending skip lengths in the "jalnevia_settings"
 * preferences. buildSkipKey makes a hashed key, and the load and save methods read and write the
 * "_opening" and "_ending" ints under it. An empty key means nothing can be identified.
 */
package com.jalnevia.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存音乐首尾跳过的时长；优先按专辑识别，没有专辑时按单曲识别。
 */
public final class SkipSettings {
    /**
     * Inclusive upper bound on both lengths; load treats larger stored values as unset, and save
     * rejects them.
     */
    private static final int LIMIT = 3600000;

    public static String buildSkipKey(MainActivity.SongInfo song, String identity) {
        if (song == null) return "";
        String album = MainActivity.ApiClient.firstNonBlank(song.albumId, song.albumName);
        // Album id or album name is preferred; only if both are blank does the key fall back to
        // the track id, track name or artist.
        String album_hash = album.isEmpty() ? MainActivity.ApiClient.firstNonBlank(song.trackId, song.trackName, song.artist) : album;
        if (album_hash.isEmpty()) return "";
        StringBuilder raw = new StringBuilder();
        // The identity, normalized provider and a kind prefix are joined with newlines, so album
        // and track keys with the same text stay distinct.
        raw.append(identity == null ? "" : identity)
                .append('\n').append(MainActivity.normalizeSource(song.provider))
                .append('\n').append(album.isEmpty() ? "track:" : "album:").append(album_hash);
        // Hashing gives a fixed-length key whatever the raw text length.
        return "music_skip_" + ListenProgressStore.sha256Hex(raw.toString());
    }

    public static int[] loadSkipRange(Context context, String key) {
        if (key.isEmpty()) return new int[]{0, 0};
        try {
            SharedPreferences preferences = context.getSharedPreferences("jalnevia_settings", Context.MODE_PRIVATE);
            int start = preferences.getInt(key + "_opening", 0);
            int end = preferences.getInt(key + "_ending", 0);
            // If either value is negative or over LIMIT, both are reset, so a stored pair of 5000
            // and 4000000 loads as {0, 0}.
            boolean ready = start >= 0 && end >= 0 && start <= LIMIT && end <= LIMIT;
            return ready ? new int[]{start, end} : new int[]{0, 0};
        } catch (RuntimeException ignored) {
            return new int[]{0, 0};
        }
    }

    public static void saveSkipRange(MainActivity activity, String key, int start, int end) {
        boolean ready = !key.isEmpty() && start >= 0 && end >= 0 && start <= LIMIT && end <= LIMIT;
        // Unlike load, bad input throws here instead of being clamped, so callers must check it or
        // catch it.
        if (!ready) throw new IllegalArgumentException("跳过时长无效");
        SharedPreferences preferences = activity.getSharedPreferences("jalnevia_settings", Context.MODE_PRIVATE);
        preferences.edit()
                .putInt(key + "_opening", start)
                .putInt(key + "_ending", end)
                .apply();
    }
}
