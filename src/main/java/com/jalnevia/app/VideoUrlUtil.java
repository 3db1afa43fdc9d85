/*
 * Validates a saved video entry's title and URL and rewrites the URL into a detail request for the
 * app's media API; it can also map such URLs back to display labels. buildDetailInfo accepts
 * either a page URL on a listed source domain or a URL that already points at the detail API, in
 * which case the source, url and extra query values are carried over. Any rejected input yields
 * null rather than an exception. requireDetailInfo turns that null into an IOException, and
 * sourceLabel reads the source and url query values of a built detailUrl.
 */
package com.jalnevia.app;

import android.net.Uri;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class VideoUrlUtil {
    /**
     * These seven keys are copied only from URLs that already point at the detail API, and the
     * copying loop in buildDetailInfo is written for exactly seven.
     */
    public static final String[] EXTRA_QUERY_KEYS = {"album", "keyword", "searchPage", "title", "expected", "contentType", "program"};
    /**
     * Insertion order matters: if a host ever matched domains of several sources, the last one in
     * this order would win, because the matching loop keeps overwriting its result.
     */
    public static final LinkedHashMap SOURCE_DOMAINS = new LinkedHashMap();

    static {
        SOURCE_DOMAINS.put("hhkan", new String[]{"hhkan0.com"});
        SOURCE_DOMAINS.put("hongguo", new String[]{"hongguoduanju.com"});
        SOURCE_DOMAINS.put("txvideo", new String[]{"qq.com"});
        SOURCE_DOMAINS.put("iqiyi", new String[]{"iqiyi.com", "iq.com"});
        SOURCE_DOMAINS.put("pptv", new String[]{"pptv.com"});
        SOURCE_DOMAINS.put("sohu", new String[]{"sohu.com"});
        SOURCE_DOMAINS.put("bili", new String[]{"bilibili.com", "b23.tv"});
        SOURCE_DOMAINS.put("mgtv", new String[]{"mgtv.com"});
        SOURCE_DOMAINS.put("youku", new String[]{"youku.com"});
    }

    public static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    public static JSONObject buildDetailInfo(String cover, String playUrl) {
        String str;
        String url1;
        String url;
        Uri uri;
        String host;
        boolean sameApiSource;
        String newSource;
        try {
            str = trimOrEmpty(cover);
            url1 = trimOrEmpty(playUrl);
            // The title must be non-empty and at most 240 code points, the URL at most 12000
            // chars, and neither may contain ASCII control characters; a title containing a tab is
            // rejected.
            if (str.isEmpty() || str.codePointCount(0, str.length()) > 240 || url1.length() > 12000 || Pattern.compile("[\\x00-\\x1f\\x7f]").matcher(str.concat(url1)).find()) {
                return null;
            }
            uri = Uri.parse(url1);
            host = trimOrEmpty(uri.getHost()).toLowerCase(Locale.ROOT);
            String path = trimOrEmpty(uri.getPath());
            // Only plain http or https URLs with no user info and no explicit port are accepted.
            if (!isHttpUrl(uri) || uri.getUserInfo() != null) {
                return null;
            }
            if (uri.getPort() != -1) {
                return null;
            }
            // The input counts as an existing detail API URL only when its host is one of the
            // listed API hosts and its path matches the video or tvbox detail route; the real
            // source and target url are then taken from its query.
            sameApiSource = Arrays.asList("203.0.113.10", "203.0.113.11", "service.example", "www.service.example").contains(host) && path.matches("/media_(?:tvbox_)?api/public/index\\.php/api/(?:video|tvbox)/detail");
            newSource = sameApiSource ? trimOrEmpty(uri.getQueryParameter("source")).toLowerCase(Locale.ROOT) : "";
            url = sameApiSource ? trimOrEmpty(uri.getQueryParameter("url")) : url1;
        } catch (Exception e) {
            return null;
        }
        LinkedHashMap sourceDomains = SOURCE_DOMAINS;
        try {
            if (!sameApiSource) {
                for (Map.Entry entry : (Set<Map.Entry>) sourceDomains.entrySet()) {
                    String[] domains = (String[]) entry.getValue();
                    int length = domains.length;
                    for (int i = 0; i < length; i++) {
                        if (hostMatches(host, domains[i])) {
                            newSource = (String) entry.getKey();
                        }
                    }
                }
            }
            // Anything after the first # is dropped, and the target is parsed again for its own
            // user info and port checks, since it may differ from the outer URL.
            url1 = url.split("#", 2)[0];
            Uri uri2 = Uri.parse(url1);
            if (uri2.getUserInfo() != null) {
                return null;
            }
            if (uri2.getPort() != -1) {
                return null;
            }
            if ("all".equals(newSource)) {
                if (!url1.matches("hzres://vod/(xigua|wsy|dytt|lzi|ffzy|bfzy|yzzy|ryzy)/[a-zA-Z0-9_-]{1,180}")) {
                    return null;
                }
            } else {
                // Any other source must be a known key whose domains match the target's host over
                // http or https. An unknown or empty source gets null from the map, so the entry
                // is rejected.
                String[] allowedDomains = (String[]) sourceDomains.get(newSource);
                boolean isDomain = false;
                if (allowedDomains != null && isHttpUrl(uri2)) {
                    int length = allowedDomains.length;
                    boolean matched = false;
                    for (int i = 0; i < length; i++) {
                        matched |= hostMatches(trimOrEmpty(uri2.getHost()).toLowerCase(Locale.ROOT), allowedDomains[i]);
                    }
                    isDomain = matched;
                }
                // Direct media links, such as a path ending in .mp4 or .m3u8?x=1, and targets over
                // 3000 chars are rejected, so only page URLs are kept.
                if (!isDomain || url1.length() > 3000 || url1.matches("(?i).*\\.(m3u8|mp4|mpd|flv|mp3|aac)(?:$|\\?.*)")) {
                    return null;
                }
                // Two sources also require a specific path shape: either a numeric detail page or
                // a numeric player path with an optional trailing slash.
                if ("hhkan".equals(newSource) && !trimOrEmpty(uri2.getPath()).matches("/detail/[0-9]+\\.html")) {
                    return null;
                }
                if ("hongguo".equals(newSource) && !trimOrEmpty(uri2.getPath()).matches("/player/[0-9]+/?")) {
                    return null;
                }
            }
            // appendQueryParameter encodes the target, so the nested URL survives as a single
            // query value.
            Uri.Builder builder = Uri.parse("https://203.0.113.10/media_api/public/index.php/api/video/detail").buildUpon().appendQueryParameter("source", newSource).appendQueryParameter("url", url1);
            if (sameApiSource) {
                String[] extraKeys = EXTRA_QUERY_KEYS;
                for (int i = 0; i < 7; i++) {
                    String key = extraKeys[i];
                    String queryParameter = uri.getQueryParameter(key);
                    if (queryParameter != null && !queryParameter.trim().isEmpty()) {
                        // Each extra value is limited to 1024 UTF-8 bytes and may not hold control
                        // characters, and one bad value rejects the whole entry. Blank values are
                        // skipped and the rest are trimmed.
                        if (queryParameter.getBytes("UTF-8").length > 1024) {
                            return null;
                        }
                        if (Pattern.compile("[\\x00-\\x1f\\x7f]").matcher(queryParameter).find()) {
                            return null;
                        }
                        builder.appendQueryParameter(key, queryParameter.trim());
                    }
                }
            }
            return new JSONObject().put("title", str).put("detailUrl", builder.build().toString());
        } catch (Exception e2) {
            return null;
        }
    }

    public static boolean hostMatches(String host, String domain) {
        // The leading dot rules out lookalike hosts: domain d.com matches d.com and a.d.com but
        // not notd.com.
        return host.equals(domain) || host.endsWith("." + domain);
    }

    public static String sourceLabel(JSONObject item) {
        // Falls back in three steps: a resource label for source all, then a source label, then
        // the generic label, which also covers a missing or unknown source.
        Uri uri = Uri.parse(item.optString("detailUrl"));
        String queryParameter = uri.getQueryParameter("source");
        if ("all".equals(queryParameter)) {
            String url = uri.getQueryParameter("url");
            String[] resourceKeys = {"xigua", "wsy", "dytt", "lzi", "ffzy", "bfzy", "yzzy", "ryzy"};
            String[] resourceLabels = {"西瓜", "无水印", "电影天堂", "量子", "非凡", "暴风", "优质", "如意"};
            for (int i = 0; i < 8; i++) {
                if (url != null && url.startsWith("hzres://vod/" + resourceKeys[i] + "/")) {
                    return resourceLabels[i];
                }
            }
        }
        String[] sourceKeys = {"hhkan", "hongguo", "txvideo", "iqiyi", "pptv", "sohu", "bili", "mgtv", "youku"};
        String[] sourceLabels = {"好好看", "红果短剧", "腾讯视频", "爱奇艺", "PPTV", "搜狐视频", "哔哩哔哩", "芒果TV", "优酷"};
        for (int i = 0; i < 9; i++) {
            if (sourceKeys[i].equals(queryParameter)) {
                return sourceLabels[i];
            }
        }
        return "视频";
    }

    public static JSONObject requireDetailInfo(JSONObject item) throws IOException, JSONException {
        // getString throws JSONException when title or detailUrl is absent, while values that fail
        // validation raise IOException instead.
        JSONObject detailInfo = buildDetailInfo(item.getString("title"), item.getString("detailUrl"));
        if (detailInfo != null) {
            return detailInfo;
        }
        throw new IOException("视频收藏信息无效");
    }

    public static boolean isHttpUrl(Uri uri) {
        // The scheme comparison ignores case, and a URL with no scheme fails both checks.
        return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
    }
}
