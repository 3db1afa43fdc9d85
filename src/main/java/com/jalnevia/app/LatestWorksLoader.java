/*
 * Loads one page of an artist's or user's latest works and checks the reply against the request
 * before using it. loadLatestWorks fetches the section page and rejects replies whose flags,
 * source, kind, section, id or paging differ from what was asked. It then parses the songs and
 * cross-checks their count against both the raw array and the reported total.
 * isSupportedLatestSource is the allow-list of provider and kind pairs for the songs section.
 */
package com.jalnevia.app;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LatestWorksLoader {
    /**
     * A reply that doesn't match the request fails with an IllegalStateException carrying a
     * user-facing message. JSONException from parsing and the fetch's checked exceptions propagate
     * to the caller.
     */
    public static MainActivity.TrackListResult loadLatestWorks(
            MainActivity.SongInfo item, int page, int pageSize)
            throws UnsupportedEncodingException, JSONException {
        String responseText = MainActivity.ApiClient.fetchSectionPage(page, pageSize,
                item.kind, item.section, item.source, MainActivity.ApiClient.sectionId(item));
        JSONObject response = new JSONObject(responseText);
        JSONArray rawSongs = response.optJSONArray("data");
        // The response has to echo the requested identity and page and fit into one page.
        if (!isLatestWorksRequest(item)
                || !response.optBoolean("latestWorks")
                || !"latest".equals(response.optString("order"))
                || !MainActivity.normalizeSource(item.source).equals(response.optString("source"))
                || !item.kind.equals(response.optString("kind"))
                || !"songs".equals(response.optString("section"))
                || !MainActivity.ApiClient.sectionId(item).equals(response.optString("id"))
                || response.optInt("page") != page
                || response.optInt("pagesize") != pageSize
                || rawSongs == null || rawSongs.length() > pageSize) {
            throw new IllegalStateException("最新作品返回的身份或页码不正确，请重试。");
        }
        ArrayList<MainActivity.SongInfo> songs =
                MainActivity.ApiClient.parseItems(responseText, item.source, "song");
        // A parsed count that differs from the raw array's length means the parsed list does not
        // cover every entry, so the page is refused.
        if (songs.size() != rawSongs.length()) {
            throw new IllegalStateException("最新作品目录不完整，请重试。");
        }
        // The total check runs only when the reply includes a total. The expected count is what
        // remains after earlier pages, clamped to 0..pageSize. For example, total 45 with pageSize
        // 20 gives min(20, max(0, 45 - 40)) = 5 songs on page 3, and max(0, -15) = 0 on page 4.
        int reportedTotal = response.optInt("total", -1);
        if (reportedTotal >= 0
                && songs.size() != Math.min(pageSize,
                        Math.max(0, reportedTotal - (page - 1) * pageSize))) {
            throw new IllegalStateException("最新作品分页数量不正确，请重试。");
        }
        return MainActivity.ApiClient.toPageResult(responseText, songs, page, 0);
    }

    public static boolean isLatestWorksRequest(MainActivity.SongInfo item) {
        return item != null
                && isSupportedLatestSource(item.source, item.kind, item.section);
    }

    /**
     * The provider is normalized before comparison. Only the songs section qualifies, with kind
     * artist for wyy, qq or kg, or kind user for xmla or qmkg. Because && binds tighter than ||,
     * each kind is grouped with its own providers.
     */
    public static boolean isSupportedLatestSource(String provider, String kind,
            String section) {
        String normalizedProvider = MainActivity.normalizeSource(provider);
        return "songs".equals(section) && (
                "artist".equals(kind) && ("wyy".equals(normalizedProvider)
                        || "qq".equals(normalizedProvider)
                        || "kg".equals(normalizedProvider))
                || "user".equals(kind) && ("xmla".equals(normalizedProvider)
                        || "qmkg".equals(normalizedProvider)));
    }
}
