package com.jalnevia.app;

import org.json.JSONObject;

/**
 * The listening-history key of a personal playlist ("playlist|<id>"): a playlist is resumed as one
 * record, whatever song of it played, as an album is under "album|source|id".
 */
public final class PlaylistKey {
    public static final String PREFIX = "playlist|";

    public final String id;
    public final String name;
    public final String key;

    public PlaylistKey(String id, String name) {
        this.id = id;
        this.name = name == null ? "" : name;
        this.key = PREFIX + id;
    }

    /** The key of a queue opened from a personal playlist; null for any other queue. */
    public static PlaylistKey fromPlaylistEntry(MainActivity.PlaybackCallback state) {
        if (state == null) return null;
        return of(state.personalPlaylistId, state.personalPlaylistName);
    }

    /**
     * The key of a saved search state / play context (the JSON text a record keeps); null when it
     * names no personal playlist or does not parse.
     */
    public static PlaylistKey fromJson(String json) {
        if (json == null || json.trim().isEmpty()) return null;
        try {
            JSONObject context = new JSONObject(json);
            return of(context.optString("personalPlaylistId", ""), context.optString("personalPlaylistName", ""));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Gives a record its playlist key when its saved context names a personal playlist; true when
     * the key was set (the record is then keyed by the playlist, not by album or track).
     */
    public static boolean fillFromSearch(MainActivity.ListenRecord record) {
        if (record == null) return false;
        PlaylistKey found = fromJson(record.searchState);
        if (found == null) found = fromJson(record.contextJson);
        if (found == null) found = fromJson(record.json);
        if (found == null) return false;
        record.key = found.key;
        return true;
    }

    public static PlaylistKey of(String id, String name) {
        String trimmed = id == null ? "" : id.trim();
        return trimmed.isEmpty() ? null : new PlaylistKey(trimmed, name);
    }
}
