import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONObject;

    // ---- V1: 视频搜索 (the 好看 search). The words go to B站's official search one page at a
    // time (BiliSearchParser: CLIENT_CONFIG for the call, parseSearchResponse for the answer);
    // each result is the app's detail address of a video, 番剧 or 影视 and opens as a video page
    // (86-lists openVideoPage), whose episodes play through the video page (89-live). The words
    // searched are kept in 好看搜索记录: the "live" scope of SearchHistorySync, which
    // SearchHistoryLoader (MenuActionListener kind 2) shows and DialogItemClickListener searches
    // again through titleView + applyTitle().

    /** Screen number of the video search page. */
    public static final int VIDEO_SEARCH_SCREEN = 20;
    /** B站's search over all kinds (videos, 番剧, 影视), asked with ?keyword=&page= (1 is the first). */
    public static final String BILI_SEARCH_URL = "https://api.bilibili.com/x/web-interface/search/all/v2";

    /** The search box of the video search page; null until the page is first shown. */
    public EditText titleView;
    /** The results of videoSearchKeyword, all pages loaded so far, in the site's order. */
    public final ArrayList<PageEntry> videoSearchResults = new ArrayList<>();
    /** The words the shown results belong to ("" before the first search). */
    public String videoSearchKeyword = "";
    /** The last result page loaded (0 none yet) and whether the site has a page after it. */
    public int videoSearchPage;
    public boolean videoSearchHasMore;
    /** Set while a result page is being read. */
    public boolean videoSearchLoading;
    /** Raised for each search asked and when the page is left, so an older answer is dropped. */
    public int videoSearchSerial;
    /** The search call in flight; a newer search or leaving the page cancels it. */
    public okhttp3.Call videoSearchCall;
    /** The result last opened, put back in focus when its video page returns here. */
    public int videoSearchPosition;
    /** 加载更多 of the search page: enabled while the site has more pages and none is loading. */
    public Button videoSearchMoreButton;

    /**
     * Shows the video search page: the search box, 搜索, 加载更多, 搜索记录 (好看搜索记录) and 返回
     * under the results. Results already found stay, so coming back from a video shows them again.
     */
    public void showVideoSearch() {
        LinearLayout buttons = showListScreen(VIDEO_SEARCH_SCREEN, "视频搜索");
        currentSection = 0;
        LinearLayout page = (LinearLayout) buttons.getParent();
        EditText input = new EditText(this);
        input.setHint("输入视频、番剧或影视的名称");
        input.setContentDescription("视频搜索关键词");
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(videoSearchKeyword);
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH && actionId != EditorInfo.IME_ACTION_DONE) return false;
            applyTitle();
            return true;
        });
        page.addView(input, 1);
        styleView(input);
        titleView = input;
        addListButton(buttons, "搜索", v -> applyTitle());
        videoSearchMoreButton = addListButton(buttons, "加载更多", v -> loadMoreVideoResults());
        addListButton(buttons, "搜索记录", new MenuActionListener(this, 2));
        addListButton(buttons, "返回", v -> leaveVideoSearch());
        renderVideoResults();
        if (videoSearchLoading) {
            showStatus("正在搜索“" + videoSearchKeyword + "”", false);
        } else if (videoSearchResults.isEmpty()) {
            showStatus("输入关键词后点搜索，搜索B站的视频、番剧和影视。", false);
            requestFocusFor(input);
        } else {
            showStatus("“" + videoSearchKeyword + "”的结果，共" + videoSearchResults.size() + "项"
                    + (videoSearchHasMore ? "，还有更多" : ""), false);
        }
    }

    /** Fills the result list of the search page (when it is shown) and sets 加载更多. */
    public void renderVideoResults() {
        ListView list = contentList;
        if (currentScreen != VIDEO_SEARCH_SCREEN || list == null) return;
        ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < videoSearchResults.size(); i++) labels.add((i + 1) + ". " + videoSearchResults.get(i).title);
        if (labels.isEmpty()) labels.add(videoSearchLoading ? "正在搜索" : videoSearchKeyword.isEmpty() ? "还没有搜索" : "没有搜索结果");
        list.setAdapter(new ListRowAdapter(this, this, labels, false));
        list.setEnabled(!videoSearchResults.isEmpty());
        list.setOnItemClickListener((parent, view, position, id) -> openVideoSearchResult(position));
        if (!videoSearchResults.isEmpty()) {
            list.setSelection(Math.max(0, Math.min(videoSearchPosition, videoSearchResults.size() - 1)));
        }
        if (videoSearchMoreButton != null) videoSearchMoreButton.setEnabled(videoSearchHasMore && !videoSearchLoading);
    }

    /**
     * Searches videos for the words in the search box (搜索, the keyboard's search key, a record
     * picked in 好看搜索记录). The words become the newest search record. When the search page is
     * not on screen (a record picked after it was left), it is shown first with those words.
     */
    public void applyTitle() {
        String keyword = titleView == null ? "" : titleView.getText().toString().trim();
        if (currentScreen != VIDEO_SEARCH_SCREEN || titleView == null || !titleView.isAttachedToWindow()) {
            showVideoSearch();
            titleView.setText(keyword);
        }
        if (keyword.isEmpty()) {
            showStatus("请输入搜索关键词。", true);
            requestFocusFor(titleView);
            return;
        }
        if (editHistory("live", "add", keyword)) {
            refreshSearchRecords();
            syncSearchHistory(false);
        }
        hideVideoSearchKeyboard();
        searchVideos(keyword, 1);
    }

    /** The keyboard goes away once a search starts, so the results it would cover can be read. */
    public void hideVideoSearchKeyboard() {
        android.view.inputmethod.InputMethodManager keyboard =
                (android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (keyboard != null && titleView != null) keyboard.hideSoftInputFromWindow(titleView.getWindowToken(), 0);
    }

    /** 加载更多: the page after the last one loaded, while the site says there is one. */
    public void loadMoreVideoResults() {
        if (videoSearchLoading) return;
        if (videoSearchKeyword.isEmpty() || !videoSearchHasMore) {
            showStatus(videoSearchKeyword.isEmpty() ? "请先搜索。" : "已经没有更多结果。", true);
            return;
        }
        searchVideos(videoSearchKeyword, videoSearchPage + 1);
    }

    /**
     * Reads result page `page` of keyword from B站's search (page 1 starts a new search and drops
     * the results shown). The answer is checked and reduced by BiliSearchParser off the main
     * thread; an older search still in flight is cancelled.
     */
    public void searchVideos(final String keyword, final int page) {
        okhttp3.Call previous = videoSearchCall;
        videoSearchCall = null;
        if (previous != null) previous.cancel();
        final int serial = ++videoSearchSerial;
        if (page <= 1) {
            videoSearchResults.clear();
            videoSearchKeyword = keyword;
            videoSearchPage = 0;
            videoSearchHasMore = false;
            videoSearchPosition = 0;
        }
        videoSearchLoading = true;
        renderVideoResults();
        setBusy(true);
        String address;
        try {
            address = BILI_SEARCH_URL + "?keyword=" + java.net.URLEncoder.encode(keyword, "UTF-8") + "&page=" + page;
        } catch (java.io.UnsupportedEncodingException e) {
            onVideoSearchResult(serial, page, null, new java.io.IOException("无法编码搜索关键词"));
            return;
        }
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(Nat64MirrorUtils.map(address))
                // The site answers a search only to a browser coming from its search page.
                .header("User-Agent", "Mozilla/5.0 (Linux; Android " + android.os.Build.VERSION.RELEASE
                        + ") AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36")
                .header("Referer", "https://search.bilibili.com/")
                .header("Accept", "application/json")
                .get()
                .build();
        final okhttp3.Call call = BiliSearchParser.CLIENT_CONFIG.newCall(request);
        videoSearchCall = call;
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call failed, java.io.IOException e) {
                mainHandler.post(() -> onVideoSearchResult(serial, page, null, e));
            }

            @Override
            public void onResponse(okhttp3.Call done, okhttp3.Response response) {
                JSONObject result = null;
                java.io.IOException failure = null;
                try {
                    okhttp3.ResponseBody body = response.body();
                    // Redirects are not followed (CLIENT_CONFIG): a moved or refused search is an error.
                    if (!response.isSuccessful() || body == null) {
                        throw new java.io.IOException("B站官方搜索暂不可用，请稍后重试（HTTP " + response.code() + "）。");
                    }
                    result = BiliSearchParser.parseSearchResponse(page, body.string());
                } catch (java.io.IOException e) {
                    failure = e;
                } finally {
                    response.close();
                }
                final JSONObject answer = result;
                final java.io.IOException error = failure;
                mainHandler.post(() -> onVideoSearchResult(serial, page, answer, error));
            }
        });
    }

    /**
     * A result page has been read (result: BiliSearchParser's {items:[{title,url}], page,
     * hasNext}) or failed. Dropped when a newer search was asked or the search page was left.
     * Results already shown keep their place; an address shown already is not added twice.
     */
    public void onVideoSearchResult(int serial, int page, JSONObject result, Exception error) {
        if (isFinishing() || isDestroyed() || serial != videoSearchSerial) return;
        videoSearchCall = null;
        videoSearchLoading = false;
        setBusy(false);
        if (error != null || result == null) {
            renderVideoResults();
            if (currentScreen == VIDEO_SEARCH_SCREEN) {
                showStatus("搜索失败：" + describeError(this, error, "请稍后重试。"), true);
            }
            return;
        }
        JSONArray items = result.optJSONArray("items");
        int added = 0;
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            PageEntry entry = new PageEntry(item.optString("title", ""), item.optString("url", ""));
            if (entry.title.isEmpty() || entry.url.isEmpty()) continue;
            boolean known = false;
            for (PageEntry shown : videoSearchResults) known |= shown.url.equals(entry.url);
            if (known) continue;
            videoSearchResults.add(entry);
            added++;
        }
        videoSearchPage = page;
        videoSearchHasMore = result.optBoolean("hasNext", false);
        if (currentScreen != VIDEO_SEARCH_SCREEN) return;
        renderVideoResults();
        String more = videoSearchHasMore ? "，还有更多，可点加载更多" : "";
        if (page <= 1 && videoSearchResults.isEmpty()) {
            showStatus("没有找到“" + videoSearchKeyword + "”的视频。", true);
            requestFocusFor(titleView);
        } else if (page <= 1) {
            showStatus("找到" + videoSearchResults.size() + "项" + more, true);
        } else if (added == 0) {
            showStatus("这一页没有新的结果" + more, true);
        } else {
            showStatus("又加载了" + added + "项，共" + videoSearchResults.size() + "项" + more, true);
        }
    }

    /**
     * A result was chosen: its detail opens as the first video page (its episodes, or its lines),
     * reached from this search, so 返回 on that page comes back here (returnToVideoSearch).
     */
    public void openVideoSearchResult(int position) {
        if (position < 0 || position >= videoSearchResults.size()) return;
        videoSearchPosition = position;
        currentQuery = videoSearchKeyword;
        searchActive = true;
        pageStack.clear();
        videoPageView = null;
        openVideoPage(videoSearchResults.get(position));
    }

    /**
     * 返回 on the first video page (86-lists leaveVideoPage): when that page was a result of this
     * search, the search page comes back with its results and the result in focus. Returns false
     * for a page reached another way (the catalog, a favourite, 我看的).
     */
    public boolean returnToVideoSearch(PageEntry left) {
        if (!searchActive || left == null || !videoSearchResults.contains(left)) return false;
        searchActive = false;
        currentQuery = "";
        showVideoSearch();
        final ListView list = contentList;
        final int position = videoSearchPosition;
        if (list != null && position < videoSearchResults.size()) {
            list.post(() -> {
                if (contentList != list) return;
                list.setSelection(position);
                View row = list.getChildAt(position - list.getFirstVisiblePosition());
                if (row != null) requestFocusFor(row);
            });
        }
        return true;
    }

    /** 返回 on the search page: a search in flight is stopped and the main menu comes back. */
    public void leaveVideoSearch() {
        videoSearchSerial++;
        okhttp3.Call call = videoSearchCall;
        videoSearchCall = null;
        if (call != null) call.cancel();
        videoSearchLoading = false;
        setBusy(false);
        returnToMainMenu();
    }
