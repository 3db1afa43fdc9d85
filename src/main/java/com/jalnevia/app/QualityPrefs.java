/*
 * Stores one playback quality choice per music source in private preferences and maps it back to a
 * concrete option for a song. saveQuality writes a small JSON object with a qn code and a
 * normalized kind, and loadSavedQuality reads and validates it. matchQuality compares that object
 * with a list of options. Default options are never matched, and saving one clears the preference.
 */
package com.jalnevia.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Quality preference storage + playback quality resolution.
 */
public final class QualityPrefs {

    /**
     * The key is built from normalizeSource, so source ids that normalize alike share one
     * preference.
     */
    public static String prefKey(String sourceId) {
        return "music_quality_source_" + MainActivity.normalizeSource(sourceId);
    }

    public static String normalizeKind(String raw) {
        // Null gives an empty string. Otherwise the text is trimmed, a trailing size part and a
        // case-sensitive " VIP" are removed, and the result is lowercased: " FLAC 25.1MB " becomes
        // "flac".
        String value = raw == null ? "" : raw.trim()
                .replaceAll("\\s+(?:VIP\\s*)?[0-9.]+[KMGkmg].*$", "")
                .replace(" VIP", "")
                .toLowerCase(Locale.ROOT);
        return value;
    }

    public static JSONObject loadSavedQuality(ContextWrapper act, String sourceId) throws QualityUnavailableException {
        try {
            SharedPreferences sp = act.getSharedPreferences("jalnevia_settings", Context.MODE_PRIVATE);
            // A missing key means no preference. A stored but unreadable or invalid entry throws
            // instead of being treated as absent.
            if (!sp.contains(prefKey(sourceId))) return null;
            JSONObject o = new JSONObject(sp.getString(prefKey(sourceId), ""));
            // qn may be empty (0 to 40 word characters), because saveQuality stores an empty code
            // for kg or for an unusable URL code. kind must be non-blank and at most 160
            // characters.
            if (!(o.opt("qn") instanceof String) || !(o.opt("kind") instanceof String)
                    || !o.getString("qn").matches("[a-zA-Z0-9_]{0,40}")
                    || o.getString("kind").trim().isEmpty()
                    || o.getString("kind").length() > 160) throw new QualityUnavailableException();
            return o;
        } catch (Exception e) {
            throw new QualityUnavailableException();
        }
    }

    public static MainActivity.QualityOption matchQuality(JSONObject saved, ArrayList<MainActivity.QualityOption> qualities) {
        String wantedCode = saved.optString("qn");
        String wantedKind = saved.optString("kind");
        for (MainActivity.QualityOption quality : qualities) {
            if (isDefaultQuality(quality)) continue;
            // A saved code takes precedence over the kind. Both codes pass through
            // expandBitrateCode, so a saved "1" matches an option whose URL has qn=320.
            if (!wantedCode.isEmpty()) {
                if (!expandBitrateCode(wantedCode).equals(expandBitrateCode(MainActivity.ApiClient.queryParam(quality.url, "qn")))) continue;
            } else {
                // When neither code nor kind is saved, nothing matches. Kinds are compared after
                // normalizeKind, with hifi read as hi-res on both sides.
                if (wantedKind.isEmpty()) continue;
                String savedName = normalizeKind(wantedKind);
                if ("hifi".equals(savedName)) savedName = "hi-res";
                String actualName = normalizeKind(quality.label);
                if ("hifi".equals(actualName)) actualName = "hi-res";
                if (!savedName.equals(actualName)) continue;
            }
            // The first matching non-default option in list order is returned.
            return quality;
        }
        return null;
    }

    /** Source whose saved preference keeps no qn code, only the quality kind. */
    private static final String QUALITY_SOURCE_KG = "kg";

    public static final class QualityUnavailableException extends IOException {
        public QualityUnavailableException() { super("已记住的播放音质暂不可用，请重新选择音质。"); }
    }

    /**
     * Returns null when no preference is saved. Otherwise it tries the song's own options, then
     * options found again from the source. It throws rather than returns null when a saved
     * preference cannot be matched; a failed request while finding the options again is passed on.
     */
    public static MainActivity.QualityOption resolveQuality(ContextWrapper act, MainActivity.SongInfo song, String cookie) throws IOException {
        JSONObject saved = loadSavedQuality(act, song.source);
        if (saved == null) return null;
        MainActivity.QualityOption currentMatch = matchQuality(saved, song.qualities);
        if (currentMatch != null) return currentMatch;
        ArrayList<MainActivity.QualityOption> discovered = new ArrayList<>();
        if (CryptoUtil.isSupportedSource(song.source)) {
            // For qq the key comes from pickQualityKey with the media id and song id; other
            // supported sources use the song id.
            String targetQuality = "qq".equals(song.source) ? MainActivity.ApiClient.pickQualityKey(song.mediaId, song.id) : song.id;
            String qualityQuery = CryptoUtil.buildSongQualityQuery(song.source, targetQuality);
            // An empty query leaves discovered empty, which ends in QualityUnavailableException
            // below.
            if (!qualityQuery.isEmpty()) {
                for (CryptoUtil.TrackEntry quality : CryptoUtil.parseQualityList(song.source,
                        MainActivity.ApiClient.buildQualityUrl(qualityQuery, cookie, null))) {
                    // Each fetched entry becomes an option on the song's base URL with its qn
                    // value, plus its hash when one is present.
                    String qualityUrl = MainActivity.ApiClient.baseRequestUrl(song);
                    qualityUrl = MainActivity.ApiClient.withParam(qualityUrl, "qn", quality.value);
                    if (!quality.hash.isEmpty()) {
                        qualityUrl = MainActivity.ApiClient.withParam(qualityUrl, "hash", quality.hash);
                    }
                    discovered.add(new MainActivity.QualityOption(quality.label, qualityUrl,
                            ai.onnxruntime.a_2.g("preference:", quality.value)));
                }
            }
        } else if (MainActivity.ApiClient.isSourceOf(song.source, "song")) {
            // Takes the qualities of the first search result that isSameSong accepts. Sources
            // outside both branches leave the list empty.
            for (MainActivity.SongInfo match : MainActivity.ApiClient.searchSongs(song.title, song.source, "song", 1, 30).songs) if (SongMatcher.isSameSong(song, match)) { discovered.addAll(match.qualities); break; }
        }
        MainActivity.QualityOption rediscovered = matchQuality(saved, discovered);
        if (rediscovered == null) throw new QualityUnavailableException();
        return rediscovered;
    }

    public static void saveQuality(MainActivity activity, String sourceId, MainActivity.QualityOption quality) throws IOException, JSONException {
        SharedPreferences.Editor editor = activity.getSharedPreferences("jalnevia_settings", Context.MODE_PRIVATE).edit();
        // Saving a default option removes the key, so resolveQuality then returns null for this
        // source.
        if (isDefaultQuality(quality)) { editor.remove(prefKey(sourceId)); }
        else {
            String code = MainActivity.ApiClient.queryParam(quality.url, "qn");
            // A code outside 1 to 40 word characters is stored as empty, which leaves the kind as
            // the only match key, as for kg.
            if (!code.matches("[a-zA-Z0-9_]{1,40}")) code = "";
            String kind = normalizeKind(quality.label);
            if (kind.isEmpty() || kind.length() > 160) throw new IllegalArgumentException("音质名称无效。");
            editor.putString(prefKey(sourceId), new JSONObject()
                    .put("qn", QUALITY_SOURCE_KG.equals(sourceId) ? "" : code)
                    .put("kind", kind).toString());
        }
        // commit writes synchronously and returns false on failure, which becomes an IOException.
        if (!editor.commit()) throw new IOException("音质设置保存失败，请重试。");
    }

    /**
     * Maps the codes 0 to 3 to named codes and returns any other code unchanged. It is applied to
     * both sides of a comparison.
     */
    public static String expandBitrateCode(String code) {
        if ("0".equals(code)) return "128";
        if ("1".equals(code)) return "320";
        if ("2".equals(code)) return "flac";
        if ("3".equals(code)) return "high";
        return code;
    }

    /**
     * An option is default when its URL has neither a qn nor a hash parameter, or when its
     * normalized label starts with a fixed marker string.
     */
    public static boolean isDefaultQuality(MainActivity.QualityOption quality) {
        String code = MainActivity.ApiClient.queryParam(quality.url, "qn");
        String hash = MainActivity.ApiClient.queryParam(quality.url, "hash");
        return (code.isEmpty() && hash.isEmpty())
                || normalizeKind(quality.label).startsWith("默认");
    }
}
