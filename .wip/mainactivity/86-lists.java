import android.view.ViewGroup;
import android.widget.ListView;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

    // ---- H5: the list screens -- the video pages, the music song list, 我听的 and 我看的 -- and
    // the state their posted work checks before it touches them.

    /** Page and list loads run here, off the main thread; two at once, so one slow site does not hold up the other. */
    public static final ExecutorService LIST_LOADER = Executors.newFixedThreadPool(2);

    // -- Busy state, status line and the list screen frame

    /** Set while the screen waits for a load it started (a page, a favourite being opened). */
    public boolean busy;
    static final String BUSY_TEXT = "正在加载，请稍候。";

    /**
     * Marks the screen busy or idle. A blind user cannot see a spinner, so busy puts 正在加载 in
     * the status line and has it spoken; idle takes that text away again (a message shown in the
     * meantime stays).
     */
    public void setBusy(boolean on) {
        if (busy == on) return;
        busy = on;
        if (on) {
            showStatus(BUSY_TEXT, true);
        } else if (statusView != null && BUSY_TEXT.contentEquals(statusView.getText())) {
            statusView.setText("");
        }
    }

    /** Shows text in the status line of the screen; with announce the screen reader speaks it now. */
    public void showStatus(String text, boolean announce) {
        String value = text == null ? "" : text;
        if (statusView != null) statusView.setText(value);
        if (announce) announce(value);
    }

    /** The title line of the list screen now shown; null before the first one. */
    public TextView listTitleView;

    /**
     * Builds and shows a list screen: a title (a heading for the screen reader), the status line
     * (statusView), the list (contentList) and a column for the screen's buttons, which is
     * returned. A new screen session starts and listGeneration moves on, so focus and refresh
     * work posted for the previous screen is dropped.
     */
    public LinearLayout showListScreen(int screen, String title) {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(16), dp(12), dp(16), dp(12));
        TextView heading = new TextView(this);
        heading.setText(title);
        heading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        heading.setAccessibilityHeading(true);
        page.addView(heading);
        TextView status = new TextView(this);
        status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        page.addView(status);
        ListView list = new ListView(this);
        page.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.VERTICAL);
        page.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        listTitleView = heading;
        statusView = status;
        contentList = list;
        currentScreen = screen;
        listGeneration++;
        listOffset = 0;
        screenSession.next();
        busy = false;
        showPage(page, true, false);
        styleTree(page);
        return buttons;
    }

    /** A button of a list screen's button column, in the screen's theme. */
    public Button addListButton(LinearLayout buttons, String text, View.OnClickListener action) {
        Button button = addButton(buttons, text);
        button.setOnClickListener(action);
        applyButtonTheme(button);
        return button;
    }

    /** Leaves a list screen for the main menu (the launcher's own scroll view comes back). */
    public void returnToMainMenu() {
        currentScreen = 0;
        screenSession.next();
        contentList = null;
        View launcherRoot = (View) content.getParent();
        if (launcherRoot != null && launcherRoot.getParent() instanceof ViewGroup) {
            ((ViewGroup) launcherRoot.getParent()).removeView(launcherRoot);
        }
        if (launcherRoot != null) setContentView(launcherRoot);
        showMainMenu();
    }

    // -- The video pages: a list page opened from another (a category, a video's episodes), each
    // read from its address one page at a time.

    /** Screen number of the video pages (the video catalog, VideoParseTask, uses the same). */
    public static final int VIDEO_SCREEN = 19;

    /** One video page: what it is called and the address its list is read from. */
    public static final class PageEntry {
        public final String title;
        public final String url;

        public PageEntry(String title, String url) {
            this.title = title == null ? "" : title.trim();
            this.url = url == null ? "" : url.trim();
        }
    }

    /** The video pages opened one from another; the last one is shown and 返回 goes to the one before. */
    public ArrayList<PageEntry> pageStack = new ArrayList<>();
    /** The detail page a video favourite opened (ResultHandler), kept while its saved item is restored. */
    public PageEntry favoriteEntry;
    /** The favourites client the shown page was opened from (video or album favourite). */
    public PlaylistApi activeSync;
    /** The search words of the shown video list; "" for a page reached by browsing. */
    public String currentQuery = "";
    public boolean searchActive;
    /** Raised at each move between video pages, so a page load for a page left since is dropped. */
    public int navigationVersion;
    /** The page asked for last and the page last loaded of the shown list (1 is the first; 0 none yet). */
    public int pageNumber = 1;
    public int loadedPageNumber;
    /** Where the next page is read from when the site names it; "" asks the entry for page + 1. */
    public String nextPageUrl = "";
    /** The site said there are more pages; 加载更多 is offered while it is set. */
    public boolean hasMore;
    /** Set while a page of the shown list is being read. */
    public boolean loadingMore;
    /** The row the video list was at, put back when the list is drawn again. */
    public int listScrollPosition;
    /** Where the item being opened continues, in ms; -1 when it is not known. */
    public long resumePosition = -1L;
    /** What the video section shows: 0 the page list, 2 an episode list, 3 the player. */
    public int screenMode;
    /** The rows of the shown video page: entries that open a page, or episodes that play. */
    public final ArrayList<ListenItem> pageRows = new ArrayList<>();
    /** The page read now; stopPendingLoads cancels it. */
    public Future<?> pageLoad;
    /** The view of the video page list, to tell whether it is still the one on screen. */
    public View videoPageView;
    /** 倒序/正序 of the video page: shown only while the page is an episode list (screenMode 2). */
    public Button episodeOrderButton;

    public PageEntry topPage() {
        return pageStack.isEmpty() ? null : pageStack.get(pageStack.size() - 1);
    }

    /**
     * Stops what was started for the page being left: the page read (its result would be dropped
     * anyway) and a 我看的 restore not yet playing.
     */
    public void stopPendingLoads() {
        Future<?> load = pageLoad;
        pageLoad = null;
        if (load != null) load.cancel(true);
        loadingMore = false;
        restoreGeneration++;
    }

    /** Names the shown video page in the title line and the window title (read when the screen changes). */
    public void refreshHeader() {
        PageEntry top = topPage();
        String title = top == null ? "视频" : MainActivity.orDefault(top.title, "视频");
        if (loadedPageNumber > 1) title = title + "（已加载" + loadedPageNumber + "页）";
        setTitle(title);
        if (currentScreen == VIDEO_SCREEN && listTitleView != null) TextSetter.setTextIfChanged(listTitleView, title);
    }

    /**
     * Draws the shown video page: its rows, 加载更多 while the site has more, 倒序/正序 of an
     * episode list, and 返回. The screen
     * is built when it is not on screen yet; otherwise only the rows change, so the screen
     * reader stays where it was.
     */
    public void renderList() {
        PageEntry top = topPage();
        if (top == null) {
            returnToMainMenu();
            return;
        }
        // A page whose rows all play is a video's episode list (screenMode 2: the episode menu on
        // a long press, 倒序); a page with entries to open stays a listing (0).
        boolean episodes = !pageRows.isEmpty();
        for (ListenItem row : pageRows) episodes &= !row.url.isEmpty();
        screenMode = episodes ? 2 : 0;
        if (episodes) refreshEpisodeList();
        // Taken before the list is touched: its scroll listener moves the focused episode.
        int selection = episodes ? Math.max(0, displayIndexOf(currentEpisode))
                : Math.max(0, Math.min(listScrollPosition, pageRows.size() - 1));
        if (videoPageView == null || currentScreen != VIDEO_SCREEN || videoPageView.getParent() == null) {
            LinearLayout buttons = showListScreen(VIDEO_SCREEN, MainActivity.orDefault(top.title, "视频"));
            currentSection = 0;
            videoPageView = (View) buttons.getParent();
            addListButton(buttons, "加载更多", v -> loadPage(1));
            episodeOrderButton = addListButton(buttons, "倒序", new ReverseOrderClickListener(this));
            addListButton(buttons, "返回", v -> leaveVideoPage());
        }
        refreshHeader();
        ViewGroup buttons = (ViewGroup) ((ViewGroup) videoPageView).getChildAt(3);
        View more = buttons == null ? null : buttons.getChildAt(0);
        if (more != null) more.setEnabled(hasMore && !loadingMore);
        if (episodeOrderButton != null) {
            episodeOrderButton.setVisibility(episodes ? View.VISIBLE : View.GONE);
            episodeOrderButton.setText(episodesReversed ? "正序" : "倒序");
        }
        fillPageRows(contentList, selection);
    }

    /**
     * Puts the shown video page's rows in list (an episode list in the order chosen) with their
     * tap, their long-press menu and the focus kept while scrolling, at row selection.
     */
    public void fillPageRows(ListView list, int selection) {
        boolean episodes = screenMode == 2;
        ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < pageRows.size(); i++) {
            // An episode keeps its number when shown 倒序, so the order is heard counting down.
            int index = episodes ? episodeAtDisplayIndex(i) : i;
            ListenItem row = pageRows.get(index);
            String label = (index + 1) + ". " + row.title;
            if (row.url.isEmpty()) label += "，打开";
            labels.add(label);
        }
        if (labels.isEmpty()) labels.add(loadingMore ? "正在加载" : "这一页没有内容");
        list.setAdapter(new PlaylistAdapter(this, labels, false));
        list.setEnabled(!pageRows.isEmpty());
        list.setOnItemClickListener((parent, view, position, id) -> openPageRow(position));
        // Long press: an episode's menu (download, subtitles, ...) or 收藏视频 of a listed video.
        list.setOnItemLongClickListener(new ItemLongClickListener5(this));
        list.setOnScrollListener(new ListScrollListener(this));
        if (!pageRows.isEmpty()) {
            list.setSelection(selection);
            // The scroll listener heard the list before it moved there: the row selected is in focus.
            if (episodes) setFocusedEpisode(episodeAtDisplayIndex(selection));
        }
    }

    /**
     * 选集 under the player of an episode of the episode list: another episode plays from it, and
     * its long press is the episode menu while this one plays (字幕识别 is switched for the video
     * playing, so it is offered there).
     */
    public void addEpisodeRows(LinearLayout page) {
        ListView list = new ListView(this);
        list.setContentDescription("选集");
        page.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        contentList = list;
        fillPageRows(list, Math.max(0, displayIndexOf(episodeIndex)));
        styleTree(list);
    }

    /** The address of page n of a page entry: the site's own paging parameter added to it. */
    public static String pageAddress(String url, int page) {
        if (page <= 1) return url;
        return url + (url.contains("?") ? "&" : "?") + "page=" + page;
    }

    /**
     * Reads the shown video page: which 0 reads it again from its first page (the rows are
     * replaced), 1 reads the page after the last one loaded (its rows are added). The result is
     * dropped when the user has moved to another page meanwhile.
     */
    public void loadPage(int which) {
        final PageEntry entry = topPage();
        if (entry == null || entry.url.isEmpty()) return;
        final boolean more = which > 0;
        if (more && (!hasMore || loadingMore)) {
            if (!hasMore) showStatus("已经没有更多内容", true);
            return;
        }
        final int page = more ? loadedPageNumber + 1 : 1;
        final String address = more && !nextPageUrl.isEmpty() ? nextPageUrl : pageAddress(entry.url, page);
        Future<?> previous = pageLoad;
        if (previous != null) previous.cancel(true);
        pageNumber = page;
        loadingMore = true;
        // An empty page says 正在加载 meanwhile rather than that it has no content.
        if (currentScreen == VIDEO_SCREEN && pageRows.isEmpty()) renderList();
        setBusy(true);
        final int version = navigationVersion;
        final String token = savedToken();
        pageLoad = LIST_LOADER.submit(() -> {
            JSONObject response = null;
            Exception failure = null;
            try {
                response = ApiClient.request("GET", address, null, token, 20);
            } catch (Exception e) {
                failure = e;
            }
            final JSONObject result = response;
            final Exception error = failure;
            mainHandler.post(() -> onPageLoaded(version, entry, page, more, result, error));
        });
    }

    /** A page read has ended; applies it when the same page is still shown. */
    public void onPageLoaded(int version, PageEntry entry, int page, boolean more, JSONObject response, Exception error) {
        if (isFinishing() || isDestroyed() || version != navigationVersion || topPage() != entry) return;
        pageLoad = null;
        loadingMore = false;
        setBusy(false);
        if (error != null || response == null) {
            if (currentScreen != VIDEO_SCREEN) return;
            renderList();
            showStatus("读取失败：" + describeError(this, error, "请稍后重试。"), true);
            return;
        }
        ArrayList<ListenItem> rows = parsePageRows(response, entry.url);
        if (!more) pageRows.clear();
        pageRows.addAll(rows);
        loadedPageNumber = page;
        hasMore = response.optBoolean("hasNext", response.optBoolean("hasMore", false));
        nextPageUrl = response.optString("nextUrl", response.optString("next", "")).trim();
        if (!more) listScrollPosition = 0;
        // A restore started from the page may have opened the player meanwhile: the rows are kept
        // for when the page comes back, but the player is not covered.
        if (currentScreen != VIDEO_SCREEN) return;
        renderList();
        if (rows.isEmpty()) showStatus(more ? "已经没有更多内容" : "这一页没有内容", true);
        else showStatus((more ? "又加载了" : "共") + rows.size() + "项" + (hasMore ? "，还有更多" : ""), true);
    }

    /**
     * The rows of a video page answer: its items (entries that open a page of their own) or
     * episodes (each with its play address; they belong to the page they were read from).
     */
    public static ArrayList<ListenItem> parsePageRows(JSONObject response, String pageUrl) {
        JSONArray items = response.optJSONArray("items");
        if (items == null) items = response.optJSONArray("episodes");
        if (items == null) items = response.optJSONArray("entries");
        ArrayList<ListenItem> rows = new ArrayList<>();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            ListenItem row = new ListenItem();
            row.title = item.optString("title", item.optString("name", "")).trim();
            row.url = item.optString("url", "").trim();
            row.detailUrl = item.optString("detailUrl", "").trim();
            if (row.detailUrl.isEmpty() && !row.url.isEmpty()) row.detailUrl = pageUrl;
            int episode = item.optInt("index", item.optInt("episode", 0));
            row.episode = episode > 0 ? String.valueOf(episode) : "";
            // The play address is also the record's identity in 我看的 (WatchProgressStore.buildKey).
            row.primaryUrl = row.url;
            if (row.title.isEmpty() || row.url.isEmpty() && row.detailUrl.isEmpty()) continue;
            rows.add(row);
        }
        return rows;
    }

    /**
     * A row of the video page was chosen (position in the list as shown: an episode list shown
     * 倒序 runs last episode first): an episode plays, an entry opens its own page.
     */
    public void openPageRow(int position) {
        int index = screenMode == 2 ? episodeAtDisplayIndex(position) : position;
        if (index < 0 || index >= pageRows.size()) return;
        ListenItem row = pageRows.get(index);
        listScrollPosition = index;
        if (!row.url.isEmpty()) {
            final PageEntry entry = topPage();
            final int version = navigationVersion;
            // The episode it is of the page's list (next episode, 片头片尾 of 94-s2).
            episodeIndex = toEpisodeIndex(position);
            setFocusedEpisode(episodeIndex);
            openItem(row, prepareItem(row, () -> navigationVersion == version && topPage() == entry && !isFinishing(), false), true);
            return;
        }
        openVideoPage(new PageEntry(row.title, row.detailUrl));
    }

    /** Opens a video page on top of the shown one and reads its first page. */
    public void openVideoPage(PageEntry entry) {
        navigationVersion++;
        stopPendingLoads();
        pageStack.add(entry);
        resetPaging();
        renderList();
        loadPage(0);
    }

    /** 返回 on a video page: the page before comes back (read again), or the main menu after the first. */
    public void leaveVideoPage() {
        navigationVersion++;
        stopPendingLoads();
        PageEntry left = pageStack.isEmpty() ? null : pageStack.remove(pageStack.size() - 1);
        if (pageStack.isEmpty()) {
            videoPageView = null;
            // A result of the video search (75-v1) goes back to its search page.
            if (!returnToVideoSearch(left)) returnToMainMenu();
            return;
        }
        resetPaging();
        renderList();
        loadPage(0);
    }

    void resetPaging() {
        pageRows.clear();
        hasMore = true;
        pageNumber = 1;
        loadedPageNumber = 0;
        nextPageUrl = "";
        loadingMore = false;
        listScrollPosition = 0;
        // A new page starts at its first row, whichever order it is shown in.
        currentEpisode = -1;
    }

    // -- Opening a video record (我看的, a favourite, an episode of a page): its play address is
    // resolved and the video page (89-live openVideoPage) plays it, from where the record stopped.

    /** Raised for each open prepared (and when one is withdrawn), so only the latest one plays. */
    public int restoreGeneration;

    /**
     * The open of item, not started yet: off the main thread the app's play address is resolved
     * to the stream (/api/video/play answers {url}); then, if stillCurrent still holds and no
     * newer open was prepared, the video page plays it. fromStart plays from the beginning;
     * otherwise playing continues at the record's position.
     */
    public Runnable prepareItem(ListenItem item, BooleanSupplier stillCurrent, boolean fromStart) {
        final int generation = ++restoreGeneration;
        final String address = ApiClient.firstNonBlank(item.mediaUrl, item.url, item.primaryUrl, item.secondaryUrl, item.fallbackUrl);
        String name = MainActivity.orDefault(item.title.trim(), "视频");
        String episode = item.episode.trim().matches("\\d+") ? "第" + item.episode.trim() + "集" : "";
        final String title = episode.isEmpty() || name.contains(episode) ? name : name + " " + episode;
        final int position = fromStart ? 0 : Math.max(0, item.positionMs);
        final String token = savedToken();
        return () -> LIST_LOADER.execute(() -> {
            String media = address;
            Exception failure = null;
            try {
                if (address.contains("/api/video/play")) {
                    media = ApiClient.request("GET", address, null, token, 20).optString("url", "").trim();
                }
            } catch (Exception e) {
                failure = e;
            }
            final String stream = media;
            final Exception error = failure;
            mainHandler.post(() -> {
                if (isFinishing() || isDestroyed() || generation != restoreGeneration || !stillCurrent.getAsBoolean()) return;
                setBusy(false);
                if (error != null || stream.isEmpty()) {
                    showStatus("无法播放：" + (error == null ? "没有取得播放地址。" : describeError(this, error, "请稍后重试。")), true);
                    return;
                }
                // The video becomes the newest 我看的 record; closeVideo saves where it stopped.
                saveWatchRecord(item, position);
                boolean fromEpisodeList = screenMode == 2 && pageRows.contains(item);
                // 返回 on the video page comes back to the video pages when they were the way in.
                openVideoPage(title, stream, null, position, () -> {
                    if (!pageStack.isEmpty()) {
                        videoPageView = null;
                        renderList();
                        // A favourite opened its record straight away: its page is read now.
                        if (pageRows.isEmpty()) loadPage(0);
                    } else {
                        returnToMainMenu();
                    }
                });
                watchRecord = item;
                if (fromEpisodeList && gestureLayout != null) addEpisodeRows((LinearLayout) gestureLayout.getParent());
            });
        });
    }

    /** Starts a prepared open; announce tells the user what is being opened. */
    public void openItem(ListenItem item, Runnable open, boolean announce) {
        if (item == null || open == null) return;
        String address = ApiClient.firstNonBlank(item.mediaUrl, item.url, item.primaryUrl, item.secondaryUrl, item.fallbackUrl);
        if (address.isEmpty()) {
            setBusy(false);
            showStatus("这条记录没有可播放的地址。", true);
            return;
        }
        setBusy(true);
        if (announce) announce("正在打开：" + MainActivity.orDefault(item.title, "视频"));
        open.run();
    }

    /** A row of 我看的 was chosen (ItemClickListener kind 0): the record continues where it stopped. */
    public void openListenItem(ListenItem item) {
        if (item == null) return;
        final ListView list = contentList;
        final int screen = currentScreen;
        BooleanSupplier stillCurrent = () -> !isFinishing() && !isDestroyed() && contentList == list && currentScreen == screen;
        // A record that knows its video's detail address comes back with the video's whole episode
        // list (94-s4 restoreSources, HistorySourcesRestoreTask); others play their own address.
        openItem(item, item.detailUrl.trim().isEmpty() ? prepareItem(item, stillCurrent, false) : restoreSources(item, stillCurrent), true);
    }

    // -- 我看的 (screen 15): the watch records of the signed-in user

    /** Set when the last read of a history (我听的 or 我看的) failed, so its empty list says so. */
    public boolean historyLoadFailed;
    /** The records 我看的 shows and their row texts; DeferredUiRunnable kind 2 refills both. */
    public final ArrayList<ListenItem> watchItems = new ArrayList<>();
    public final ArrayList<String> watchLabels = new ArrayList<>();
    /** The login 我看的 / 我听的 was opened under; a refresh for another one is dropped. */
    public Account historyAccount;

    /** The signed-in user's watch records, newest first as stored; none while signed out. */
    public ArrayList<ListenItem> loadWatchHistory() {
        historyLoadFailed = false;
        String owner = ListenProgressStore.readOwner(this);
        if (owner.isEmpty()) return new ArrayList<>();
        try {
            return new WatchProgressStore(this, owner).loadItems();
        } catch (RuntimeException e) {
            historyLoadFailed = true;
            logEvent(this, "watch_history_load_failed", describeError(e));
            return new ArrayList<>();
        }
    }

    /** A row of 我看的: number, title, episode, where it stopped and when it was watched. */
    public static String formatHistoryLabel(ListenItem item, int index) {
        StringBuilder label = new StringBuilder().append(index + 1).append(". ")
                .append(MainActivity.orDefault(item.title.trim(), "未命名视频"));
        String episode = item.episode.trim();
        if (!episode.isEmpty()) label.append(" ").append(episode.matches("\\d+") ? "第" + episode + "集" : episode);
        String subtitle = item.subtitle.trim();
        if (!subtitle.isEmpty() && !item.title.contains(subtitle)) label.append("，").append(subtitle);
        if (item.positionMs > 0) {
            label.append("，看到").append(formatTime(item.positionMs));
            if (item.durationMs > 0) label.append("，共").append(formatTime(item.durationMs));
        }
        if (item.updatedAt > 0) {
            label.append("，").append(new java.text.SimpleDateFormat("M月d日 HH:mm", java.util.Locale.CHINA)
                    .format(new java.util.Date(item.updatedAt)));
        }
        return label.toString();
    }

    /** Shows 我看的: one row a record; choosing one continues it, a long press offers to delete it. */
    public void showWatchHistory() {
        LinearLayout buttons = showListScreen(15, "我看的");
        addListButton(buttons, "刷新", v -> refreshWatchHistory());
        addListButton(buttons, "清空", new ClearAllClickListener(this, "watch"));
        addListButton(buttons, "返回", v -> returnToMainMenu());
        historyAccount = currentAccount();
        watchItems.clear();
        watchLabels.clear();
        refreshWatchHistory();
        // As 我读的 does (ReadingListLoader): a sync runs, and what it brings shows when it ends.
        ReadingRecordSaver.enqueue(this, this::refreshWatchHistory, false, true);
    }

    /** Reads 我看的 again into the shown list, keeping the row the user was on. */
    public void refreshWatchHistory() {
        if (currentScreen != 15 || contentList == null) return;
        new DeferredUiRunnable(this, contentList, historyAccount, watchItems, watchLabels, 2).run();
    }

    // -- 我听的 (screen 16): the listening records of the signed-in user, grouped by artist

    /**
     * The signed-in user's listening records as last read. Reading them means opening the store
     * file, so they are kept and read again only when the login changed or the store was written
     * since (its revision moved), or when refresh() is asked for after a change made here.
     */
    public final class ListenHistory {
        public final ArrayList<ListenRecord> records = new ArrayList<>();
        public String owner = "";
        public long revision = -1L;
        public boolean loaded;
        public boolean failed;

        /** Reads the records again. A store that cannot be read leaves the list empty and failed set. */
        public void refresh() {
            records.clear();
            failed = false;
            owner = ListenProgressStore.readOwner(MainActivity.this);
            revision = -1L;
            loaded = true;
            if (owner.isEmpty()) return;
            try {
                ListenProgressStore store = new ListenProgressStore(MainActivity.this, owner);
                // The revision is taken before the read: a write in between makes the next
                // records() read once more rather than keep an older list.
                revision = store.getRevision();
                records.addAll(store.loadRecords());
            } catch (RuntimeException e) {
                failed = true;
                logEvent(MainActivity.this, "listen_history_load_failed", describeError(e));
            }
        }

        /** The records, read again first when they may be out of date. */
        public ArrayList<ListenRecord> records() {
            String current = ListenProgressStore.readOwner(MainActivity.this);
            boolean stale = !loaded || !current.equals(owner);
            if (!stale && !current.isEmpty() && !failed) {
                try {
                    stale = new ListenProgressStore(MainActivity.this, current).getRevision() != revision;
                } catch (RuntimeException e) {
                    stale = true;
                }
            }
            if (stale) refresh();
            return new ArrayList<>(records);
        }
    }

    public final ListenHistory listenHistory = new ListenHistory();

    /** The signed-in user's listening records (a copy the caller may keep); historyLoadFailed tells a failed read. */
    public ArrayList<ListenRecord> listenRecords() {
        ArrayList<ListenRecord> records = listenHistory.records();
        historyLoadFailed = listenHistory.failed;
        return records;
    }

    /**
     * When a record key was last changed here (deleted), by change number: a progress report
     * made before that change must not bring the record back (ListenStateCheckTask).
     */
    public final HashMap<String, Long> listenChangeMarks = new HashMap<>();
    /** Counts the changes made here to listening records; each change takes the next number. */
    public long changeCounter;

    /**
     * Deletes the signed-in user's listening record with key (a 我听的 row's 删除). The read, the
     * removal and the save hold the store's lock together, so a progress save cannot slip in
     * between and be lost. False when nothing could be saved (signed out, storage failing); the
     * list then stays as it was.
     */
    public boolean deleteListenRecord(String key) {
        if (key == null || key.isEmpty()) return false;
        synchronized (ListenProgressStore.LOCK) {
            ArrayList<ListenRecord> records;
            try {
                records = loadListenRecords();
            } catch (IllegalStateException e) {
                return false;
            }
            records.removeIf(record -> record == null || key.equals(record.key));
            if (!saveListenRecords(records)) return false;
            // As DeleteListenRecordsListener does: a report of the old progress must not restore it.
            listenChangeMarks.put("listen:" + PlaybackTextUtils.stripTrackSuffix(key), changeCounter += 1L);
        }
        // The delete reaches the server now, not only at the next sync (as 83-h10's watch records).
        ReadingRecordSaver.enqueue(this, null, false, true);
        return true;
    }

    /** The artist groups 我听的 shows and their row texts; TaskRunnable kind 0 refills both. */
    public final ArrayList<ArtistGroup> listenGroups = new ArrayList<>();
    public final ArrayList<String> listenLabels = new ArrayList<>();

    /** Shows 我听的: the records grouped by artist; choosing a group opens it. */
    public void showListenHistory() {
        LinearLayout buttons = showListScreen(16, "我听的");
        addListButton(buttons, "刷新", v -> {
            listenHistory.refresh();
            refreshListenPage();
        });
        addListButton(buttons, "清空", new ClearAllClickListener(this, "listen"));
        addListButton(buttons, "返回", v -> returnToMainMenu());
        historyAccount = currentAccount();
        listenGroups.clear();
        listenLabels.clear();
        refreshListenPage();
    }

    /** Draws 我听的 again from the records, if it is the screen shown, keeping the row the user was on. */
    public void refreshListenPage() {
        if (currentScreen != 16 || contentList == null) return;
        new TaskRunnable(this, contentList, historyAccount, listenGroups, listenLabels, 0).run();
    }

    // -- The music song list (screen 11, section 3, tab 12): the songs of an album, a list or a
    // personal playlist; choosing one plays the list from there (84-player).

    /** The album (or list entry) whose songs the list shows; null for a list without one. */
    public SongInfo currentAlbum;
    /** Its id, or the personal playlist's id; "" while no list is open. */
    public String currentAlbumId = "";
    /** The personal playlist the list shows ("" for an album); its queue keeps the playlist's key. */
    public String personalPlaylistId = "";
    public String personalPlaylistName = "";
    /** The song a 我听的 restore looks for in the album being read (SongLoadTask checks it is still this one). */
    public SongInfo pendingResume;
    /** The song list is being read / has been read for the album shown. */
    public boolean listLoading;
    public boolean listReady;
    /** Set while an album is opened to continue a 我听的 record; cleared when the user browses it instead. */
    public boolean restoringPlayback;
    public boolean browsingManually;
    /** Raised for each song list read, so only the latest one fills the list. */
    public int songListRequestId;
    /** Rows above the first song of the list (headers), so song i is row i + listOffset. */
    public int listOffset;
    /** The distance from the list's top a restored row is placed at, in pixels. */
    public int scrollOffset;
    /** Raised for each background run whose text answer (BackgroundTask3 kind 0) may fill the status line. */
    public int currentRunId;

    /** Builds the song list screen titled title (no rows yet). */
    public void showSongListPage(String title) {
        LinearLayout buttons = showListScreen(11, MainActivity.orDefault(title, "歌曲列表"));
        currentSection = 3;
        musicTab = 12;
        musicGeneration++;
        addListButton(buttons, "正在播放", v -> showNowPlaying());
        addListButton(buttons, "返回", v -> returnToMainMenu());
    }

    /**
     * Fills the song list from playlist. announce tells how many songs there are. With no songs
     * the one row says whether they are still being read.
     */
    public void refreshPlaylist(boolean announce) {
        if (currentScreen != 11 || currentSection != 3 || contentList == null) return;
        ListView list = contentList;
        musicItems.clear();
        ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            String label = (i + 1) + ". " + PlaybackQueue.describeSong(playlist.get(i));
            musicItems.add(new ListEntry(i, label));
            labels.add(label);
        }
        if (labels.isEmpty()) labels.add(listLoading ? "正在读取列表" : "列表为空");
        list.setAdapter(new PlaylistAdapter(this, labels, false));
        list.setEnabled(!playlist.isEmpty());
        list.setOnItemClickListener((parent, view, position, id) -> playListRow(position));
        listOffset = 0;
        if (announce) showStatus(playlist.isEmpty() ? "列表为空" : "共" + playlist.size() + "项", true);
    }

    /** A song of the list was chosen: the list plays from it; a personal playlist keeps its key. */
    public void playListRow(int position) {
        if (position < 0 || position >= playlist.size()) return;
        // A row that is itself a list (an artist's 专辑 or 相似歌手, 94-s5 openEntry) opens instead.
        SongInfo row = playlist.get(position);
        if (isArtist(row) || isCollection(row) || isAlbum(row)) {
            openDetail(row);
            return;
        }
        if (personalPlaylistId.isEmpty()) {
            playSong(null, playlist.get(position), true, false);
            return;
        }
        PlaybackCallback queue = PlaylistApi.buildPlaylist(position, playlist);
        queue.personalPlaylistId = personalPlaylistId;
        queue.personalPlaylistName = personalPlaylistName;
        startPlayback(queue);
        showNowPlaying();
    }

    /**
     * Opens the songs of album on the song list, reading page page of them. autoPlay plays song
     * index once they are read; otherwise index (when not -1) is only where the focus goes.
     */
    public void loadSongList(final SongInfo album, final int page, final boolean autoPlay, final int index) {
        if (album == null) return;
        currentAlbum = album;
        currentAlbumId = album.id;
        personalPlaylistId = "";
        personalPlaylistName = "";
        pendingResume = null;
        showSongListPage(MainActivity.orDefault(album.title, album.name));
        readSongList(album, index, autoPlay, "列表读取失败：", () -> ApiClient.loadSongPage(album, page, 0));
    }

    /**
     * Reads the song list of album (the open currentAlbum) off the main thread with read and shows
     * it, unless the list, the login or the album changed meanwhile; a failure shows failure and
     * the reason. autoPlay plays row index once read; otherwise index (when not -1) gets the focus.
     */
    public void readSongList(final SongInfo album, final int index, final boolean autoPlay, final String failure,
            final java.util.concurrent.Callable<TrackListResult> read) {
        listLoading = true;
        listReady = false;
        refreshPlaylist(false);
        setBusy(true);
        final int request = ++songListRequestId;
        final int generation = musicGeneration;
        LIST_LOADER.execute(() -> {
            TrackListResult result = null;
            Exception thrown = null;
            try {
                result = read.call();
            } catch (Exception e) {
                thrown = e;
            }
            final TrackListResult loaded = result;
            final Exception error = thrown;
            mainHandler.post(() -> {
                if (isFinishing() || isDestroyed() || request != songListRequestId || generation != musicGeneration
                        || currentAlbum != album) return;
                listLoading = false;
                setBusy(false);
                if (error != null || loaded == null) {
                    refreshPlaylist(false);
                    showStatus(failure + describeError(this, error, "请稍后重试。"), true);
                    return;
                }
                playlist = new ArrayList<>(loaded.songs);
                playlistSize = playlist.size();
                listReady = true;
                refreshPlaylist(true);
                if (index >= 0 && index < playlist.size()) {
                    if (autoPlay) playListRow(index);
                    else focusListItem(contentList, index);
                }
            });
        });
    }

    /**
     * A personal playlist was read again (ApplyCallbackTask, DeferredSelectRunnable): its songs
     * are shown on the song list with row index selected.
     */
    public void showPlaylistSongs(PlaylistApi api, String id, String name, ArrayList<SongInfo> songs, int index) {
        ++songListRequestId;
        currentAlbum = null;
        currentAlbumId = id == null ? "" : id;
        personalPlaylistId = currentAlbumId;
        personalPlaylistName = name == null ? "" : name;
        pendingResume = null;
        activeSync = api;
        showSongListPage(MainActivity.orDefault(personalPlaylistName, "我的歌单"));
        playlist = new ArrayList<>(songs);
        playlistSize = playlist.size();
        listLoading = false;
        listReady = true;
        refreshPlaylist(true);
        focusListItem(contentList, index);
    }

    /**
     * The audio files of a local folder (the folder picker's ResultListener, DownloadCallbacks):
     * they become the playing list from file index on. showPlayer opens the now-playing screen;
     * without it the folder stays in front so the user can go on browsing.
     */
    public void onSongsLoaded(ArrayList rows, int index, boolean showPlayer) {
        ArrayList<SongInfo> songs = new ArrayList<>();
        for (Object row : rows) {
            if (!(row instanceof AudioFileHelper.RootEntry)) continue;
            AudioFileHelper.RootEntry file = (AudioFileHelper.RootEntry) row;
            if (file.isDirectory) continue;
            SongInfo song = new SongInfo();
            song.source = "local";
            song.kind = "song";
            song.title = file.name;
            song.name = file.name;
            song.id = file.uri;
            song.url = file.uri;
            song.playUrl = file.uri;
            song.playable = true;
            songs.add(song);
        }
        if (index < 0 || index >= songs.size()) {
            showToast("没有可播放的音频文件。");
            return;
        }
        currentAlbum = null;
        currentAlbumId = "";
        personalPlaylistId = "";
        personalPlaylistName = "";
        startPlayback(new PlaybackCallback(songs, index, "local", "song", "local", 1, songs.size(), null,
                songs.size(), songs.size(), 1, true));
        if (showPlayer) showNowPlaying();
    }

    /** 本地音频 (J15): the folders and files the user added through the system picker. */
    public static final int LOCAL_FILES_SCREEN = 27;
    /** The local list on screen; the picker results (7311 folder, 7312 file) add to it. */
    public SongListLoader localLoader;

    /**
     * 本地音频: the saved roots (AudioFileHelper, audio kind), a folder tapped opens it, a file
     * tapped plays the files beside it (ProjectPickerCallbacks -> onSongsLoaded), a long press on
     * a root removes it; 上一级 goes back up (the loader's queue).
     */
    public void showLocalFiles() {
        LinearLayout buttons = showListScreen(LOCAL_FILES_SCREEN, "本地音频");
        SongListLoader loader = new SongListLoader(this, true, new ProjectPickerCallbacks(this));
        loader.listView = contentList;
        loader.statusText = statusView;
        loader.loading = true;
        // Leaving the page detaches this layout, which makes the loader's late results stale.
        loader.adapter = new DetachAwareLayout(loader, this);
        buttons.addView(loader.adapter);
        localLoader = loader;
        contentList.setContentDescription("本地音频");
        contentList.setOnItemClickListener(new ItemClickListener3(2, loader));
        contentList.setOnItemLongClickListener(new ItemLongClickHandler(2, loader));
        loader.nextButton = addListButton(buttons, "上一级", v -> new PlayerAction(loader, 0).run());
        addListButton(buttons, "添加文件夹", v -> pickLocal(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 7311));
        addListButton(buttons, "添加文件", v -> pickLocal(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .setType("audio/*").addCategory(Intent.CATEGORY_OPENABLE), 7312));
        addListButton(buttons, "返回", v -> showMusicSearch());
        loader.loadPage(0, 0);
    }

    public void pickLocal(Intent intent, int requestCode) {
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            startActivityForResult(intent, requestCode);
        } catch (RuntimeException e) {
            showMessage("无法打开系统文件选择器。");
        }
    }

    /** The picker result of 添加文件夹/添加文件: the grant is kept and the root list shown again. */
    public boolean handleLocalPickResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 7311 && requestCode != 7312) return false;
        SongListLoader loader = localLoader;
        if (resultCode != RESULT_OK || data == null || loader == null || currentScreen != LOCAL_FILES_SCREEN) return true;
        loader.submitTask(new FolderPermissionTask(loader, data, requestCode == 7311), new PlayerAction(loader, 1));
        return true;
    }

    /** Row index in the song list of song position (header rows come first). */
    public static int toRowIndex(int position, int offset) {
        return Math.max(0, position) + Math.max(0, offset);
    }

    /**
     * Scrolls the music list so song position sits offset pixels below its top, then moves the
     * focus onto it once it is laid out (unless the screen changed in between).
     */
    public void scrollToAndFocus(final int position, int offset) {
        final ListView list = contentList;
        if (list == null) return;
        final int row = toRowIndex(position, listOffset);
        if (row >= list.getCount()) return;
        list.setSelectionFromTop(row, offset);
        final long session = screenSession.current();
        list.post(() -> {
            if (!screenSession.isCurrent(session) || contentList != list) return;
            View target = findTargetView(list.getChildAt(row - list.getFirstVisiblePosition()), position);
            if (target != null) requestFocusFor(target);
        });
    }

    // -- 我听的 records and the play context they keep

    /** The category listening records carry on the server (好听), which tells them from watch records. */
    public static final String baseTag = "好听";

    /** Live streams (TV, radio broadcasts): no position to continue and no lasting source ids. */
    public static boolean isLiveSource(String source) {
        String value = normalizeSource(source);
        return "live".equals(value) || "radio".equals(value);
    }

    /** What a source's items are, as a listening record keeps it: radio, audiobook, program or song. */
    public static String mediaTypeOf(String source) {
        String value = normalizeSource(source);
        if (isLiveSource(value)) return "radio";
        if (PlaybackProgressStore.isSupportedSource(value) || DownloadStore.isAudiobookSource(value)) return "audiobook";
        if (isAudioBusSource(value)) return "program";
        return "song";
    }

    /**
     * The saved play context of a record (ListenProgressStore writes it: results, selectedIndex,
     * page, the search and playlist it came from, album) as a queue; null when there is none.
     */
    public static PlaybackCallback playbackOf(String json) {
        if (json == null || json.trim().isEmpty()) return null;
        try {
            JSONObject context = new JSONObject(json);
            ArrayList<SongInfo> songs = new ArrayList<>();
            JSONArray results = context.optJSONArray("results");
            for (int i = 0; results != null && i < results.length(); i++) {
                JSONObject entry = results.optJSONObject(i);
                if (entry != null) songs.add(fieldsFromJson(new SongInfo(), entry));
            }
            JSONObject albumJson = context.optJSONObject("album");
            SongInfo album = albumJson == null ? null : fieldsFromJson(new SongInfo(), albumJson);
            PlaybackCallback saved = new PlaybackCallback(songs, context.optInt("selectedIndex", -1),
                    context.optString("source", ""), "song", "", context.optInt("page", 1), songs.size(), album,
                    context.optInt("totalItems", songs.size()), context.optInt("pageSize", songs.size()),
                    context.optInt("totalPages", 1), context.optBoolean("totalKnown", false));
            saved.searchType = context.optString("searchType", "");
            saved.keyword = context.optString("keyword", "");
            saved.resultCount = context.optInt("resultCount", songs.size());
            saved.personalPlaylistId = context.optString("personalPlaylistId", "");
            saved.personalPlaylistName = context.optString("personalPlaylistName", "");
            return saved;
        } catch (JSONException e) {
            return null;
        }
    }

    /** The song a record was saved at (the selected entry of its play context); null when it has none. */
    public static SongInfo songOf(ListenRecord record) {
        if (record == null) return null;
        PlaybackCallback saved = playbackOf(record.contextJson);
        if (saved == null || saved.index < 0 || saved.index >= saved.songs.size()) return null;
        return saved.songs.get(saved.index);
    }

    /** The entry of a saved play context whose id is id (its item id, mid or the record's song id); null if none. */
    public static SongInfo findSongInContext(String contextJson, String id) {
        String wanted = id == null ? "" : id.trim();
        PlaybackCallback saved = playbackOf(contextJson);
        if (wanted.isEmpty() || saved == null) return null;
        for (SongInfo song : saved.songs) {
            if (wanted.equals(song.videoTitle) || wanted.equals(song.id) || wanted.equals(song.mid)) return song;
        }
        return null;
    }

    /**
     * A listening record from its server item (what ListenProgressStore.toServerItem made): the
     * source and song id from its music:// address, the record key from the address fragment, the
     * titles, the play context and the progress. Null for an item that is no listening record.
     */
    public static ListenRecord toListenRecord(ListenItem item) {
        if (item == null || !item.url.startsWith("music://")) return null;
        String path = item.url.substring("music://".length());
        int slash = path.indexOf('/');
        if (slash <= 0 || slash == path.length() - 1) return null;
        ListenRecord record = new ListenRecord();
        record.source = normalizeSource(path.substring(0, slash));
        record.mediaType = mediaTypeOf(record.source);
        String songId = path.substring(slash + 1);
        record.videoTitle = songId;
        String key = "";
        int fragment = item.link.indexOf("#hz_listen_key=");
        if (fragment >= 0) {
            try {
                key = URLDecoder.decode(item.link.substring(fragment + "#hz_listen_key=".length()), "UTF-8");
            } catch (Exception e) {
                key = "";
            }
        }
        record.key = key.isEmpty() ? "song|" + record.source + "|" + songId : key;
        // The server item's title is the display name when its subtitle (the song title) differs.
        if (!item.subtitle.isEmpty() && !item.subtitle.equals(item.title)) {
            record.displayName = item.title;
            record.title = item.subtitle;
        } else {
            record.title = item.title;
        }
        record.sourceTitle = item.sourceTitle;
        record.sourceSubtitle = item.sourceSubtitle;
        record.contextJson = item.contextJson;
        record.positionMs = Math.max(0, item.positionMs);
        record.durationMs = Math.max(0, item.durationMs);
        record.updatedAt = Math.max(0L, item.updatedAt);
        SongInfo song = songOf(record);
        if (song != null) {
            record.artist = song.artist;
            record.singer = ApiClient.firstNonBlank(song.singer, song.artist);
            record.album = song.album;
            record.id = song.id;
            record.mid = song.mid;
            record.episodeTitle = song.episodeTitle;
            record.detailUrl = song.detailUrl;
            record.playUrl = song.playUrl;
            record.mediaUrl = song.mediaUrl;
            record.musicContext = song.musicContext;
            record.videoContext = song.videoContext;
            record.sourceExtra = song.sourceExtra;
        }
        return record;
    }

    /**
     * Prepares continuing a 我听的 record on the album it belongs to: the album's list screen
     * opens empty (its songs are being read), and the song the record stopped at becomes the
     * pendingResume the read looks for. Returns that song, or null when the record names none.
     */
    public SongInfo restoreSong(ListenRecord record, SongInfo album) {
        SongInfo last = songOf(record);
        if (last == null || album == null) return null;
        ++songListRequestId;
        currentAlbum = album;
        currentAlbumId = album.id;
        personalPlaylistId = "";
        personalPlaylistName = "";
        restoringPlayback = true;
        browsingManually = false;
        showSongListPage(MainActivity.orDefault(album.title, album.name));
        playlist = new ArrayList<>();
        playlistSize = 0;
        listLoading = true;
        listReady = false;
        refreshPlaylist(false);
        pendingResume = last;
        return last;
    }

    // -- Downloads: the state the download screen shows

    /** Set while the 下载 screen shows the download state; it refreshes itself then. */
    public boolean downloadViewVisible;

    /**
     * Has the download service report its state again (force: even if a refresh is queued) and,
     * while the download screen is shown, puts the state in its status line.
     */
    public void refreshDownloadState(boolean force) {
        EpisodeDownloadService.refreshState(this, force);
        if (!downloadViewVisible) return;
        EpisodeDownloadService.DownloadState state = EpisodeDownloadService.currentState;
        String text = !state.active ? MainActivity.orDefault(state.statusMessage, "没有进行中的下载")
                : state.cancelling ? "正在取消下载"
                : "正在下载" + MainActivity.orDefault(state.albumName, "") + "，已完成" + state.completedCount + "/" + state.totalCount;
        showStatus(text, false);
    }
