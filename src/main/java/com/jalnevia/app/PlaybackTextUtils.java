/*
 * Static, stateless helpers that turn listen records and items into display text and playback
 * decisions. They trim text with null treated as empty, build two-line titles, format progress and
 * times, decide when a track counts as almost finished, and check links. describeEntry combines
 * buildTitle, formatListenProgress and formatDateTime. formatListenProgress and positionToSave
 * both use isNearlyFinished, hasPlayableUrl relies on findMusicMvUrl, and isLiveChannel relies on
 * isMddLink.
 */
package com.jalnevia.app;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class PlaybackTextUtils {
    /**
     * null becomes an empty string, so callers can trim and compare without their own null checks.
     */
    public static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    public static String describeEntry(MainActivity.ListenRecord entry) {
        String author = "";
        // A record whose source PlaybackProgressStore does not support, other than vbus, gets only
        // the two-line title, without progress or time.
        if (!PlaybackProgressStore.isSupportedSource(entry.sourceId) && !"vbus".equals(entry.sourceId)) {
            return buildTitle(entry.albumTitle, entry.sourceLabel);
        }
        String title = trimOrEmpty(entry.trackTitle);
        // A track title equal to the album title is dropped, so the same name is not shown twice.
        if (title.equals(trimOrEmpty(entry.albumTitle))) {
            title = "";
        }
        StringBuilder sb = new StringBuilder();
        String descriptor = buildTitle(entry.albumTitle, entry.sourceLabel);
        // Example: album A by B at 65000 of 200000 ms gives the title block, a comma, then 听到
        // 01:05，总时长 03:20, then the last-played time; a distinct track title goes before the
        // progress.
        sb.append(descriptor).append("，").append(!title.isEmpty() ? title.concat("，") : author)
                .append(formatListenProgress(entry.positionMs, entry.durationMs, true)).append("，上次收听：")
                .append(formatDateTime(entry.lastPlayedAt));
        return sb.toString();
    }

    public static String formatListenProgress(int positionMs, int durationMs, boolean listening) {
        // listening picks the verb and the almost-finished wording; a duration of zero or less
        // reads as unknown instead of 00:00.
        return new StringBuilder().append(listening ? "听到 " : "看到 ").append(formatDuration(positionMs))
                .append(durationMs > 0 ? "，总时长 " + formatDuration(durationMs) : "，总时长未知")
                .append(isNearlyFinished(positionMs, durationMs) ? listening ? "，接近听完" : "，接近看完" : "")
                .toString();
    }

    public static String formatDateTime(long timestamp) {
        // Zero or negative timestamps count as unknown; other times are formatted as month-day
        // hour:minute in the device's default time zone.
        if (timestamp <= 0L) {
            return "未知时间";
        }
        try {
            return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(timestamp));
        } catch (Exception e) {
            return "未知时间";
        }
    }

    /**
     * Returns title and artist on two lines; a blank title or blank artist is replaced by its own
     * fixed text.
     */
    public static String buildTitle(String title, String artist) {
        String alt;
        String t = trimOrEmpty(title);
        if (t.length() == 0) {
            t = "我听的";
        }
        alt = trimOrEmpty(artist);
        String a = alt.length() == 0 ? "好听" : alt;
        return (t + "\n" + a);
    }

    public static String formatDuration(int millis) {
        // Negative input becomes zero and seconds are truncated: 3725000 ms gives 1:02:05, and
        // 65000 ms gives 01:05 with no hour field.
        int s = java.lang.Math.max(0, millis / 1000);
        int h = s / 3600;
        int m = (s % 3600) / 60;
        int se = s % 60;
        if (h > 0) {
            return (String) String.format(java.util.Locale.US, "%d:%02d:%02d", h, m, se);
        } else {
            return (String) String.format(java.util.Locale.US, "%02d:%02d", m, se);
        }
    }

    public static boolean hasPlayableUrl(MainActivity.ListenItem item) {
        return findMusicMvUrl(item).length() > 0;
    }

    public static boolean isNearlyFinished(int positionMs, int durationMs) {
        boolean nearlyFinished = false;
        int pos = java.lang.Math.max(0, positionMs);
        int dur = java.lang.Math.max(0, durationMs);
        // Position zero or less, and any duration under one minute, never count as almost
        // finished.
        if (pos <= 0 || dur < 60000) {
            return false;
        }
        // Computed in long because 95 times an int duration overflows int for durations above
        // about 22.6 million ms.
        long num = 95L * (long) dur;
        long p95 = num / 100L;
        long maxRemain = java.lang.Math.max(0, dur - 60000);
        // The threshold is the earlier of 95% and one minute before the end, used only for
        // durations over two minutes. For 200000 ms, 95% is 190000 and end minus a minute is
        // 140000, so 140000 wins; for 3600000 ms, 95% (3420000) is earlier; 100000 ms uses 95000.
        long thr = (long) dur > 120000L ? Math.min(p95, maxRemain) : p95;
        if (pos >= thr) {
            nearlyFinished = true;
        }
        return nearlyFinished;
    }

    public static boolean isMddLink(String value) {
        // Markers are matched on lowercased text; a match is true at once, and each loop pass
        // removes one layer of percent-encoding, so a doubly encoded link matches after two
        // passes.
        String prev = trimOrEmpty(value).toLowerCase(Locale.ROOT);
        // Keep URL-decoding until a marker shows up or decoding no longer changes the text.
        while (!prev.equals("mdd") && !prev.contains("埋堆堆") && !prev.contains("mddcloud.com.cn")
                && !prev.contains("mdd://") && !prev.contains("com.tvbc.maiduidui")
                && !prev.matches("(?s).*[?&]source=mdd(?:[&#].*|$)")) {
            String cur;
            try {
                // A malformed escape makes URLDecoder throw, and the value then counts as not an
                // mdd link.
                cur = URLDecoder.decode(prev, "UTF-8").toLowerCase(Locale.ROOT);
            } catch (Exception ignored) {
                return false;
            }
            // Unchanged text means there is nothing left to decode, which also ends the loop for
            // ordinary text.
            if (cur.equals(prev)) {
                return false;
            }
            prev = cur;
        }
        return true;
    }

    public static String firstNonEmpty(String first, String second, String third, String fourth, String fifth,
            String sixth) {
        // Returns the first argument that is non-blank after trimming, already trimmed; returns
        // empty when all six are null or blank.
        String[] candidates = new String[]{first, second, third, fourth, fifth, sixth};
        for (String raw : candidates) {
            String cand = trimOrEmpty(raw);
            if (cand.length() > 0) {
                return cand;
            }
        }
        return "";
    }

    public static String findMusicMvUrl(MainActivity.ListenItem item) {
        if (item == null) {
            return "";
        }
        String[] candidates = new String[]{item.link, item.url};
        for (String raw : candidates) {
            String cand = trimOrEmpty(raw);
            if (cand.regionMatches(true, 0, "musicmv://", 0, "musicmv://".length())) {
                return cand;
            }
        }
        return "";
    }

    public static String stripTrackSuffix(String id) {
        String value = trimOrEmpty(id);
        if (!value.startsWith("album|")) {
            return value;
        }
        int markerIndex = value.indexOf("|track|");
        // Example: album|42|track|7 becomes album|42; album ids without the marker, and any other
        // ids, come back only trimmed.
        return markerIndex > 0 ? value.substring(0, markerIndex) : value;
    }

    public static int positionToSave(int positionMs, int durationMs) {
        // A position that counts as almost finished is saved as 0 instead; negative positions are
        // clamped to 0.
        if (isNearlyFinished(positionMs, durationMs)) {
            return 0;
        }
        return java.lang.Math.max(0, positionMs);
    }

    public static boolean isSameNonEmpty(String a, String b) {
        String first = trimOrEmpty(a);
        String second = trimOrEmpty(b);
        // Blank values never match, not even two blanks.
        return first.length() > 0 && first.equals(second);
    }

    public static boolean isLiveChannel(MainActivity.ListenItem item) {
        if (item == null || trimOrEmpty(item.url).isEmpty()) {
            return false;
        }
        // The group name is checked by isMddLink like the url and ids, and a group named exactly
        // mdd also matches.
        String name = trimOrEmpty(item.group);
        if (isMddLink(name) || isMddLink(item.url) || isMddLink(item.link) || isMddLink(item.playbackId)
                || isMddLink(item.resourceId)) {
            return false;
        }
        // TV live, radio station and replay groups, tv.cctv.com links and radio:-prefixed ids also
        // return false; any other item that has a url returns true.
        if (name.contains("电视直播") || name.contains("广播电台") || name.equals("回看")
                || trimOrEmpty(item.link).toLowerCase(Locale.ROOT).contains("tv.cctv.com")
                || trimOrEmpty(item.playbackId).toLowerCase(Locale.ROOT).startsWith("radio:")
                || trimOrEmpty(item.resourceId).toLowerCase(Locale.ROOT).startsWith("radio:")) {
            return false;
        }
        return true;
    }

}
