/*
 * parseManifest turns JSON text with a non-blank version and a non-empty files array into a list
 * of entries. It rejects the whole manifest at the first malformed, invalid or duplicate entry by
 * throwing IllegalArgumentException. isValidPath limits paths to the hour clips, the minute clips
 * and the fixed cue set, and isComplete checks that exactly that full set is present.
 */
package com.jalnevia.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Validated manifest of the time-announcement sound files (hour, minute and cue clips). */
public final class SoundManifest {
    /**
     * Fixed cue and time-of-day clips; isComplete requires every one of them.
     */
    public static final Set<String> SOUND_FILES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "音效/信息提示音3.mp3", "音效/现在.mp3", "音效/凌晨.mp3", "音效/清晨.mp3",
            "音效/早上.mp3", "音效/上午.mp3", "音效/中午.mp3", "音效/下午.mp3",
            "音效/晚上.mp3")));

    public final List<MaterialFile> entries;

    public SoundManifest(ArrayList<MaterialFile> entries) {
        this.entries = Collections.unmodifiableList(entries);
    }

    public static SoundManifest parseManifest(String text)
            throws JSONException {
        // A null text becomes an empty string, which JSONObject rejects with JSONException.
        JSONObject json = new JSONObject(text == null ? "" : text);
        if (json.optString("version", "").trim().isEmpty()) {
            throw new IllegalArgumentException("missing material version");
        }
        JSONArray array = json.optJSONArray("files");
        if (array == null || array.length() == 0) {
            throw new IllegalArgumentException("missing material files");
        }
        ArrayList<MaterialFile> entries = new ArrayList<>();
        HashSet<String> paths = new HashSet<>();
        for (int index = 0; index < array.length(); index++) {
            JSONObject object = array.optJSONObject(index);
            if (object == null) {
                throw new IllegalArgumentException("invalid material entry");
            }
            // A missing size becomes -1 and missing strings become empty, so isValid rejects the
            // entry rather than a lookup throwing.
            MaterialFile entry = new MaterialFile(
                    object.optLong("size", -1),
                    object.optString("path", ""),
                    object.optString("sha256", ""));
            if (!entry.isValid()) {
                throw new IllegalArgumentException(
                        ai.onnxruntime.a_2.g("invalid material entry: ", entry.path));
            }
            // Duplicates are compared after trimming, because MaterialFile trims the path on
            // construction.
            if (!paths.add(entry.path)) {
                throw new IllegalArgumentException("duplicate material path");
            }
            entries.add(entry);
        }
        return new SoundManifest(entries);
    }

    public static boolean isValidPath(String path) {
        // Absolute paths, backslashes and parent segments are refused before any pattern check.
        if (path == null || path.startsWith("/")
                || path.contains("\\") || path.contains("..")) {
            return false;
        }
        // Hour clips take 0 to 23 without padding, so 时/7.mp3 passes but 时/07.mp3 does not; minute
        // clips need two digits from 01 to 59, so 分/00.mp3 and 分/60.mp3 fail.
        if (path.matches("(?:整点|时)/(?:[0-9]|1[0-9]|2[0-3])\\.mp3")
                || path.matches("分/(?:0[1-9]|[1-5][0-9])\\.mp3")) {
            return true;
        }
        return SOUND_FILES.contains(path);
    }

    public boolean isComplete() {
        // 116 is 24 whole-hour clips, 24 hour clips, 59 minute clips and 9 fixed cues, one for
        // each path checked below.
        if (entries.size() != 116) {
            return false;
        }
        HashSet<String> paths = new HashSet<>();
        for (MaterialFile entry : entries) {
            paths.add(entry.path);
        }
        for (int hour = 0; hour <= 23; hour++) {
            if (!paths.contains("整点/" + hour + ".mp3")
                    || !paths.contains("时/" + hour + ".mp3")) {
                return false;
            }
        }
        for (int minute = 1; minute <= 59; minute++) {
            if (!paths.contains(String.format(Locale.US, "分/%02d.mp3", minute))) {
                return false;
            }
        }
        return paths.containsAll(SOUND_FILES);
    }

    public static final class MaterialFile {
        public final String path;
        public final long size;
        public final String sha256;

        public MaterialFile(long size, String path, String sha256) {
            this.path = path == null ? "" : path.trim();
            this.size = size;
            // The hash is uppercased, so lowercase hex still passes the uppercase-only check in
            // isValid.
            this.sha256 = sha256 == null ? "" : sha256.trim().toUpperCase(Locale.US);
        }

        public boolean isValid() {
            return isValidPath(path) && size > 0 && sha256.matches("[0-9A-F]{64}");
        }

    }
}
