/*
 * Parses search responses as JSON pages, either one whole body or a newline-delimited stream.
 * readSearchStream splits the stream into lines and hands each line to parseSearchPage. Each
 * parsed page goes to the listener in order. Size, page-count and item-count limits are enforced
 * as data arrives, by throwing IOException.
 */
package com.jalnevia.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class SearchResponseParser {

    public interface PageListener { void onResult(SearchPage page); }

    public static SearchPage parseSearchPage(int pageNo, String raw, boolean allowPartial) throws IOException, JSONException {
        // Whitespace is trimmed first and then a single leading byte-order mark is removed, so a
        // body starting with that mark still parses.
        JSONObject response = new JSONObject(raw.trim().replaceFirst("^\ufeff", ""));
        if (allowPartial) {
            // A streaming page must carry the "resource-search-v1" protocol tag and a "done" key.
            if (!"resource-search-v1".equals(response.optString("protocol")) || !response.has("done")) {
                throw new IOException("搜索返回格式不正确");
            }
        }
        // Only an explicit ok:false fails with status 502, using the server's error and message or
        // the fallbacks given here. A missing "ok" passes.
        if (response.has("ok") && !response.optBoolean("ok")) {
            throw new MainActivity.ApiClient.ApiException(502, response.optString("error", "search_proxy_failed"),
                    response.optString("message", "搜索失败"));
        }
        // An "items" array is required and may hold at most 80 entries.
        if (response.optJSONArray("items") == null
                || response.optJSONArray("items").length() > 80) {
            throw new IOException("搜索返回格式不正确");
        }
        // A non-streaming body is always treated as both done and complete.
        boolean done = !allowPartial || response.optBoolean("done");
        boolean complete = !allowPartial || response.optBoolean("complete");
        ArrayList<MainActivity.SongInfo> songs = MainActivity.ApiClient.parseItems(response);
        return new SearchPage(songs, done, complete, pageNo);
    }

    /**
     * In streaming mode every non-blank line is one JSON page and reading stops at the
     * page marked done; otherwise the whole body is parsed as a single page.
     */
    public static void readSearchStream(InputStream stream, boolean allowPartial, PageListener onPage,
            MainActivity.ReaderHost owner) throws IOException, JSONException {
        Reader in = new InputStreamReader(stream, "UTF-8");
        StringBuilder pending = new StringBuilder();
        char[] chunk = new char[4096];
        int total = 0; int pages = 0;
        int read;
        // Limits: 4,194,304 characters across the whole stream, 512K characters in one unfinished
        // line, and 32 non-blank pages.
        while ((read = in.read(chunk)) != -1) {
            if (owner != null) owner.markActive();
            total += read;
            if (total > 4194304) throw new IOException("搜索返回内容过大");
            for (int i = 0; i < read; i++) {
                char ch = chunk[i];
                if (allowPartial && ch == '\n') {
                    // Blank lines are dropped without counting as a page.
                    if (pending.toString().trim().isEmpty()) { pending.setLength(0); continue; }
                    if (++pages > 32) throw new IOException("搜索返回次数过多");
                    SearchPage page = parseSearchPage(pages, pending.toString(), true);
                    pending.setLength(0);
                    onPage.onResult(page);
                    // Reading stops at the first page marked done, and whatever follows in the
                    // stream is never read.
                    if (page.done) return;
                } else {
                    pending.append(ch);
                    if (pending.length() > 512 * 1024) throw new IOException("搜索返回内容过大");
                }
            }
        }
        if (owner != null) owner.markActive();
        // In streaming mode, reaching the end without a done page is an error, and an unterminated
        // last line is discarded.
        if (allowPartial) throw new IOException("部分来源暂未返回，请重试");
        SearchPage complete = parseSearchPage(1, pending.toString(), false);
        onPage.onResult(complete);
    }

    public static final class SearchPage {
        public final ArrayList<MainActivity.SongInfo> items;
        public final boolean done, complete;
        public final int page;
        public SearchPage(ArrayList<MainActivity.SongInfo> i, boolean d, boolean c, int p) { items = i; done = d; complete = c; page = p; }
    }

}
