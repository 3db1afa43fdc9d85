package com.jalnevia.app;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在线播单源解析器，处理播放列表JSON格式
 */
public final class PlaylistSourceParser {

    /**
     * 判断播单源是否为HTTP/HTTPS URL
     * @param source 播单源
     * @return 是否为HTTP(S) URL
     */
    public static boolean isHttpUrl(PlaylistSource source) {
        String url = source.url;
        String normalized = (url == null ? "" : url).trim().toLowerCase(Locale.ROOT);
        return normalized.startsWith("http://") || normalized.startsWith("https://");
    }

    /**
     * 解析播单源（可能是单个源或数组）
     * @param jsonString JSON字符串
     * @return 播单源列表
     * @throws JSONException 解析错误
     */
    public static ArrayList<PlaylistSource> parseSources(String jsonString) throws JSONException {
        ArrayList<PlaylistSource> sources = new ArrayList();
        // A null string becomes "", which org.json rejects with a JSONException, so a null input
        // throws just like malformed JSON.
        JSONObject root = new JSONObject(jsonString == null ? "" : jsonString);

        // 检查是否启用
        if (!root.optBoolean("enabled", true)) return sources;

        // Without a "sources" array the root is read as a single source; a root that does have the
        // array contributes nothing of its own.
        JSONArray array = root.optJSONArray("sources");
        if (array == null) {
            // 单个源
            PlaylistSource source = parseSource(root, true);
            // A source with no usable URL is dropped, so the result can be empty without any
            // error.
            if (isHttpUrl(source)) sources.add(source);
            return sources;
        }

        // 多个源
        for (int i = 0; i < array.length(); i++) {
            JSONObject candidate = array.optJSONObject(i);
            // Entries that are not objects, or whose "enabled" is false, are skipped quietly; a
            // missing "enabled" counts as true.
            if (candidate != null && candidate.optBoolean("enabled", true)) {
                PlaylistSource source = parseSource(candidate, false);
                if (isHttpUrl(source)) sources.add(source);
            }
        }
        return sources;
    }

    /**
     * 解析单个播单源
     * @param jsonObject JSON对象
     * @param optional 是否为根对象中的单个源
     * @return 播单源对象
     */
    public static PlaylistSource parseSource(JSONObject jsonObject, boolean optional) {
        PlaylistSource source = new PlaylistSource();

        // Each field may also come from a nested "headers" object, but only after every alias on
        // the source object itself has been tried.
        JSONObject headers = jsonObject.optJSONObject("headers");
        source.name = firstNonEmpty(jsonObject, headers, "name", "title", "label");
        source.url = firstNonEmpty(jsonObject, headers,
                "url", "playlistUrl", "playlist_url", "m3u", "m3uUrl", "m3u_url");
        source.referer = firstNonEmpty(jsonObject, headers, "referer", "referrer", "Referer");
        source.origin = firstNonEmpty(jsonObject, headers, "origin", "Origin");
        source.userAgent = firstNonEmpty(jsonObject, headers,
                "userAgent", "user_agent", "User-Agent", "user-agent");
        source.cookie = firstNonEmpty(jsonObject, headers, "cookie", "Cookie");

        // 数组中的源没有name时使用URL
        if (source.name.length() == 0 && !optional) {
            // Only sources from the array get this fallback; the root source (optional is true)
            // keeps an empty name.
            source.name = source.url;
        }
        return source;
    }

    /**
     * 在多个字段中查找第一个非空值，先查对象本身，再查请求头对象
     * @param object 目标对象
     * @param extra 请求头对象
     * @param keys 键列表
     * @return 第一个非空值
     */
    public static String firstNonEmpty(JSONObject object, JSONObject extra, String... keys) {
        for (String key : keys) {
            String value = object.optString(key, "");
            value = (value == null ? "" : value).trim();
            // The literal text "null" in any case counts as empty, so {"url":"null"} moves on to
            // the next key.
            if ("null".equalsIgnoreCase(value)) value = "";
            // 如果值不为空，则立即返回
            if (value.length() > 0) return value;
        }
        // Headers are searched only after every key has failed on the object itself, so for
        // example a top-level "m3u" wins over headers.url.
        for (String key : keys) {
            String value = "";
            if (extra != null) {
                value = extra.optString(key, "");
                value = (value == null ? "" : value).trim();
                if ("null".equalsIgnoreCase(value)) value = "";
            }
            if (value.length() > 0) return value;
        }
        // An empty string rather than null means callers such as isHttpUrl and the name fallback
        // can use the result directly.
        return "";
    }

    /**
     * 播单源对象
     */
    public static final class PlaylistSource {
        public String name = ""; // 播单名称
        public String url = ""; // 播单URL
        public String referer = ""; // Referer请求头
        public String origin = ""; // Origin请求头
        public String userAgent = ""; // User-Agent请求头
        public String cookie = ""; // Cookie请求头
    }
}
