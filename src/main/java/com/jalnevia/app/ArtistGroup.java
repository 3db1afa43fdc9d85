/*
 * Groups listening records into per-artist buckets for a list view. groupByArtist walks the
 * records in order, derives a key for each, and appends the record to the group for that key;
 * summary then renders one row per group. Records with no usable artist get a key built from their
 * own recordId, so each of them stays a single entry.
 */
package com.jalnevia.app;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

public final class ArtistGroup {
    public final String key, artistName;
    public final ArrayList<MainActivity.ListenRecord> songs = new ArrayList<>();
    public ArtistGroup(String key, String artistName) { this.key = key; this.artistName = artistName; }

    public static ArrayList<ArtistGroup> groupByArtist(ArrayList<MainActivity.ListenRecord> records) {
        LinkedHashMap<String, ArtistGroup> groupsByKey = new LinkedHashMap<>();
        for (MainActivity.ListenRecord item : records) {
            boolean unsupported = item == null || PlaybackProgressStore.isSupportedSource(item.source) || "vbus".equals(item.source)
                || item.recordId.startsWith("playlist|") || PlaylistKey.fromJson(item.json) != null || item.tag.contains("_mv");
            String artistName = unsupported || item.artist == null ? "" : item.artist.trim();
            if (artistName.equals("未知歌手") || artistName.equals("未知")) artistName = "";
            // Artist keys are NFKC-normalized, trimmed and lowercased, so "ＡＢＣ " and "abc" fall
            // into one group. The group keeps the trimmed name of the first record seen.
            String key = artistName.isEmpty() ? "record|" + item.recordId : "artist|" + Normalizer.normalize(artistName, Normalizer.Form.NFKC).trim().toLowerCase(Locale.ROOT);
            ArtistGroup group = groupsByKey.get(key);
            if (group == null) {
                group = new ArtistGroup(key, artistName);
                groupsByKey.put(key, group);
            }
            group.songs.add(item);
        }
        return new ArrayList<>(groupsByKey.values());
    }

    public final String summary() {
        // songs is never empty for groups built by groupByArtist, so get(0) always has a record to
        // describe.
        return artistName.isEmpty() ? PlaybackTextUtils.describeEntry(songs.get(0)) : artistName + "，" + songs.size() + " 首歌曲，进入查看";
    }
}
