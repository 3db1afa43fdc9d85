package com.jalnevia.app;

import android.app.Activity;

import java.util.Locale;

/**
 * The names downloaded files get (DownloadStore.buildDisplayTitle): a readable title that is
 * safe on every file system, and a short key that tells apart items with the same title; and two
 * small checks its other callers use.
 */
public final class FileUtils {
    /**
     * A stable key for one media item: the same type, address, id, title, artist and album always
     * give the same key, so a repeated download of the item finds the file it wrote before.
     */
    public static String buildMediaKey(String type, String url, String id, String title, String artist, String album) {
        String kind = type == null ? "" : type.trim().toLowerCase(Locale.US);
        StringBuilder text = new StringBuilder(kind);
        for (String part : new String[]{url, id, title, artist, album}) {
            text.append('\n').append(part == null ? "" : part.trim());
        }
        return (kind.isEmpty() ? "media" : kind) + "_" + ListenProgressStore.sha256Hex(text.toString()).substring(0, 16);
    }

    /**
     * The file name (without extension) for a download: the title with the characters file
     * systems refuse replaced, at most 80 characters, prefixed by its position in the batch
     * ("003 ") when it has one, and followed by 8 characters of the item's key when there is a
     * key, so two items with the same title never share a file. An empty title falls back to the
     * kind of media.
     */
    public static String buildFileName(int index, String mediaType, String title, String key) {
        String name = (title == null ? "" : title).replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", " ")
                .replaceAll("\\s+", " ").trim();
        // A leading dot would hide the file; trailing dots are dropped by some file systems.
        name = name.replaceAll("^\\.+", "").replaceAll("\\.+$", "").trim();
        if (name.isEmpty()) {
            name = "video".equals(mediaType) ? "视频" : "audiobook".equals(mediaType) ? "有声书" : "音频";
        }
        if (name.length() > 80) name = name.substring(0, 80).trim();
        if (index > 0) name = String.format(Locale.US, "%03d ", index) + name;
        String tag = key == null ? "" : key.trim();
        if (!tag.isEmpty()) name = name + " " + ListenProgressStore.sha256Hex(tag).substring(0, 8);
        return name;
    }

    /** A position inside a media of durationMs: never before 0 nor past the end. */
    public static int clamp(int positionMs, int durationMs) {
        return Math.max(0, Math.min(positionMs, Math.max(0, durationMs)));
    }

    /** True once the activity is closing or gone, so a late answer must not touch its views. */
    public static boolean isActivityGone(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }
}
