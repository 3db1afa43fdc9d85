/*
 * Turns the JSON body of a Bilibili search response into a small page object holding items, page
 * and hasNext. Malformed or inconsistent data is rejected with one shared IOException.
 * parseSearchResponse first checks the status code and page number and works out the page count.
 * It then walks the result groups, keeps only video and season entries, and builds a detail
 * request URL for each one, keyed by a program id. Duplicate ids are dropped, and first-seen order
 * is kept. Any JSONException along the way becomes the same incomplete-data error. CLIENT_CONFIG
 * is one HTTP client, built in the static block, that sends no cookies, follows no redirects and
 * does not retry.
 */
package com.jalnevia.app;

import android.text.Html;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BiliSearchParser {
    public static final okhttp3.OkHttpClient CLIENT_CONFIG;

    /**
     * Returns rather than throws, so callers write throw incompleteDataError() and each failure
     * gets its own stack trace.
     */
    public static IOException incompleteDataError() {
        return new IOException("B站官方搜索数据不完整，请稍后重试。");
    }

    public static JSONObject parseSearchResponse(int requestedPage, String responseBody) throws IOException {
        try {
            JSONArray results;
            JSONObject response = new JSONObject(responseBody);
            // A body without a code field is treated as incomplete rather than as success; a
            // nonzero code is reported with its value.
            if (!response.has("code")) {
                throw incompleteDataError();
            }
            if (response.getInt("code") != 0) {
                throw new IOException("B站官方搜索暂不可用，请稍后重试（代码 " + response.getInt("code") + "）。");
            }
            JSONObject data = response.getJSONObject("data");
            // The reply must be for the page that was asked for; a negative page count is also
            // rejected.
            if (data.getInt("page") != requestedPage || data.getInt("numPages") < 0) {
                throw incompleteDataError();
            }
            // numPages is only the fallback; when pageinfo exists, the largest per-type pages
            // value replaces it, e.g. video 5 and media_ft 2 give 5.
            int maxPages = data.getInt("numPages");
            JSONObject pageInfo = data.optJSONObject("pageinfo");
            // has is checked on its own because optJSONObject gives null both for a missing key
            // and for a non-object value; a pageinfo that is present must be an object holding at
            // least one of the three types.
            if (data.has("pageinfo")) {
                if (pageInfo == null || !(pageInfo.has("video") || pageInfo.has("media_bangumi") || pageInfo.has("media_ft"))) {
                    throw incompleteDataError();
                }
                maxPages = 0;
                for (String type : new String[]{"video", "media_bangumi", "media_ft"}) {
                    if (pageInfo.has(type)) {
                        int typePages = pageInfo.getJSONObject(type).getInt("pages");
                        if (typePages < 0) {
                            throw incompleteDataError();
                        }
                        maxPages = Math.max(maxPages, typePages);
                    }
                }
            }
            results = data.getJSONArray("result");
            // Keyed by program, so an entry repeated within a group or across groups keeps only
            // its first occurrence, in result order.
            LinkedHashMap items = new LinkedHashMap();
            boolean hasSupportedType = false;
            for (int i = 0; i < results.length(); i++) {
                JSONObject group = results.getJSONObject(i);
                String groupType = group.optString("result_type");
                boolean isVideoGroup = "video".equals(groupType);
                boolean isFilmGroup = "media_bangumi".equals(groupType) || "media_ft".equals(groupType);
                // Other group types are skipped and do not count toward hasSupportedType.
                if (!isVideoGroup && !isFilmGroup)
                    continue;
                hasSupportedType = true;
                JSONArray entries = group.getJSONArray("data");
                for (int j = 0; j < entries.length(); j++) {
                    JSONObject entry = entries.getJSONObject(j);
                    // An entry without its own type inherits the group type. User, live and
                    // article entries are skipped, and any other type that differs from its group
                    // fails the whole page.
                    String entryType = entry.optString("type", groupType);
                    if ("live_room".equals(entryType) || "live_user".equals(entryType) || "bili_user".equals(entryType)
                            || "article".equals(entryType))
                        continue;
                    if (!groupType.equals(entryType)) {
                        throw incompleteDataError();
                    }
                    // Strips HTML highlight tags and turns non-breaking spaces into plain ones
                    // before trimming; season_title is used when title is absent.
                    String title = Html.fromHtml(entry.optString("title", entry.optString("season_title", "")), 0)
                            .toString().replace('\u00A0', ' ').trim();
                    if (title.isEmpty()) {
                        throw incompleteDataError();
                    }
                    String bvid = "";
                    String seasonId = "";
                    String program;
                    String url;
                    String contentType;
                    int expected = 0;
                    if (isVideoGroup) {
                        bvid = entry.getString("bvid");
                        // Accepts only BV followed by 8 to 20 ASCII letters or digits.
                        if (!bvid.matches("BV[A-Za-z0-9]{8,20}")) {
                            throw incompleteDataError();
                        }
                        program = "ugc:" + bvid;
                        url = "https://www.bilibili.com/video/" + bvid;
                        contentType = "普通视频";
                        expected = 1;
                    } else {
                        seasonId = entry.optString("season_id", "");
                        // Accepts only a positive decimal id with no leading zero and at most 19
                        // digits.
                        if (!seasonId.matches("[1-9][0-9]{0,18}")) {
                            throw incompleteDataError();
                        }
                        program = "season:" + seasonId;
                        url = "https://www.bilibili.com/bangumi/play/ss" + seasonId;
                        contentType = Html.fromHtml(entry.optString("season_type_name", "番剧"), 0).toString()
                                .replace('\u00A0', ' ').trim();
                        // Clamped to 0..10000; a missing or zero ep_size gives 0, which leaves out
                        // the expected parameter below.
                        expected = Math.max(0, Math.min(10000, entry.optInt("ep_size", 0)));
                    }
                    // Trailing slashes are removed so the join with the path gives a single slash.
                    String base = "https://203.0.113.10/api_server/public/index.php".replaceAll("/+$", "");
                    // Every value is UTF-8 URL-encoded; the UnsupportedEncodingException that
                    // encode declares is an IOException and leaves the method unchanged.
                    String detailUrl = base + "/api/video/detail?source=bili&url="
                            + URLEncoder.encode(url, "UTF-8") + "&title=" + URLEncoder.encode(title, "UTF-8")
                            + (expected > 0 ? "&expected=" + expected : "") + "&contentType="
                            + URLEncoder.encode(contentType, "UTF-8") + "&program=" + URLEncoder.encode(program, "UTF-8");
                    if (!items.containsKey(program)) {
                        items.put(program, new JSONObject().put("title", title).put("url", detailUrl));
                    }
                }
            }
            // Rejects a page with no video or season group, and an empty item list while more
            // pages remain; an empty last page, e.g. page 3 of 3, is accepted.
            if (!hasSupportedType || (items.isEmpty() && requestedPage < maxPages)) {
                throw incompleteDataError();
            }

            results = new JSONArray();
            for (JSONObject item : (Collection<JSONObject>) items.values()) {
                results.put(item);
            }
            // hasNext compares against the derived count: page 2 of 5 gives true, page 5 of 5
            // gives false.
            return new JSONObject().put("items", results).put("page", requestedPage).put("hasNext",
                    requestedPage < maxPages);
        } catch (JSONException e) {
            throw incompleteDataError();
        }
    }

    static {
        okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();
        builder.cookieJar(okhttp3.CookieJar.NO_COOKIES);
        builder.followRedirects(false);
        builder.followSslRedirects(false);
        builder.retryOnConnectionFailure(false);
        TimeUnit seconds = TimeUnit.SECONDS;
        // callTimeout caps the whole call at 25 s, even though connect plus read alone could reach
        // 30 s.
        builder.connectTimeout(10L, seconds);
        builder.readTimeout(20L, seconds);
        builder.callTimeout(25L, seconds);
        CLIENT_CONFIG = builder.build();
    }
}
