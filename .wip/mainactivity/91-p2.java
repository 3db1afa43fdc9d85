import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import java.net.URLEncoder;
import java.util.ArrayList;
import org.json.JSONObject;

    // ---- P2: the music search screen (音乐, J9) and its search records, the song menu and what
    // it opens (J11: lyrics, album and artist pages, info, AI analysis, share link), the album
    // page a 我听的 record reopens, and the category pages.

    // -- Search state. SearchResultUpdater / SearchTimeoutTask check these before they touch the
    // screen, so a page of an older search, or one arriving after the user left, is dropped.

    /** Screen number of the music search page (its results list is contentList). */
    public static final int MUSIC_SEARCH_SCREEN = 10;
    /** Raised with each search, so the pages and the timeout of an older one are dropped. */
    public int searchSerial;
    /** The request handle of the running search; cancelling it breaks its stream. */
    public ReaderHost activeReader;
    /** 0 while the search page shows the results of all sources (the only mode the streamed search fills). */
    public int searchSourceMode;
    /** The results tab shown; 0 is the combined results of all sources. */
    public int searchSourceIndex;
    /** The search page (input, buttons, list) while it is on screen; null before the first one. */
    public View searchPanel;
    public EditText searchBox;
    /** The results shown, in list order, and the row the user was on. */
    public ArrayList<SongInfo> searchResults = new ArrayList<>();
    public int selectedIndex;
    public boolean hasSearchResults;
    /** The words, source ("all" or one site), kind ("song", "album", ...) and page of the last search. */
    public String searchQuery = "";
    public String searchSource = "all";
    public String searchType = "song";
    public int searchPage = 1;
    /** The site said there are more pages of the last search (加载更多 is offered then). */
    public boolean hasMoreResults;
    /** How many results the last applied page left in the list. */
    public int lastCount;
    /** A detail page being read for a result (album, artist); a results page must not cover it. */
    public final CurrentLoad detailLoader = new CurrentLoad();

    /** The one piece of work of a kind that may fill the screen now; an older one finds itself replaced. */
    public static final class CurrentLoad {
        private Object current;

        public synchronized Object current() {
            return current;
        }

        public synchronized void set(Object work) {
            current = work;
        }

        /** Clears the slot, but only if work still holds it (a newer load keeps its place). */
        public synchronized void clear(Object work) {
            if (current == work) current = null;
        }
    }

    /** Whether a view is attached and shown (a page that was replaced is not). */
    public static boolean isShowing(View view) {
        return view != null && view.getParent() != null && view.isShown();
    }

    /** The key of the result at position, "" when there is none (SearchResultUpdater keeps rows by key). */
    public static String keyAt(int position, ArrayList<SongInfo> results) {
        if (results == null || position < 0 || position >= results.size() || results.get(position) == null) return "";
        SongInfo song = results.get(position);
        return song.key.isEmpty() ? ApiClient.songKey(song) : song.key;
    }

    /** Position of the result whose key is key; fallback when none has it (or the key is empty). */
    public static int indexOfKey(ArrayList<SongInfo> results, String key, int fallback) {
        if (key == null || key.isEmpty() || results == null) return fallback;
        for (int i = 0; i < results.size(); i++) {
            if (key.equals(keyAt(i, results))) return i;
        }
        return fallback;
    }

    /** The search source of an item's source: its own site when it is one, else all sources. */
    public static String searchSourceFor(String source) {
        String value = normalizeSource(source);
        return value.isEmpty() ? "all" : value;
    }

    /** What the user hears items of a source called ("歌曲", "节目", ...). */
    public static String itemLabel(String source) {
        String type = mediaTypeOf(source);
        if ("program".equals(type) || "audiobook".equals(type)) return "节目";
        if ("radio".equals(type)) return "电台";
        return "歌曲";
    }

    /** The music search page: input, 搜索, 加载更多, 搜索记录, 正在播放, 返回, and the results. */
    public void showMusicSearch() {
        LinearLayout buttons = showListScreen(MUSIC_SEARCH_SCREEN, "音乐搜索");
        currentSection = 3;
        searchSourceMode = 0;
        searchSourceIndex = 0;
        loadingMore = false;
        LinearLayout page = (LinearLayout) buttons.getParent();
        searchPanel = page;
        EditText input = new EditText(this);
        input.setHint("输入歌名、歌手或专辑");
        input.setContentDescription("音乐搜索关键词");
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(searchQuery);
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH && actionId != EditorInfo.IME_ACTION_DONE) return false;
            submitSearch();
            return true;
        });
        page.addView(input, 1);
        styleView(input);
        searchBox = input;
        addListButton(buttons, "搜索", v -> submitSearch());
        addListButton(buttons, "搜索类型：" + searchTypeLabel(searchType), v -> chooseSearchType((Button) v));
        addListButton(buttons, "搜索来源", v -> chooseSearchSource());
        addListButton(buttons, "加载更多", new SearchMoreListener(this));
        addListButton(buttons, "搜索记录", v -> showSearchHistory());
        addListButton(buttons, "打开分享链接", v -> promptShareLink());
        addListButton(buttons, "正在播放", v -> showNowPlaying());
        // The signed-in user's own lists: 我的歌单 (PlaylistApi) and 我听的 (86-lists).
        addListButton(buttons, "我的歌单", v -> {
            PlaylistApi api = getPlaylistSync();
            if (api != null) api.showPlaylistPicker(null, null);
        });
        addListButton(buttons, "我听的", v -> showListenHistory());
        addListButton(buttons, "我的收藏", v -> openFavorites(null, null));
        addListButton(buttons, "本地音频", v -> showLocalFiles());
        addListButton(buttons, "定时停止", v -> showSleepTimerPicker());
        addListButton(buttons, "返回", v -> {
            stopSearch();
            returnToMainMenu();
        });
        if (searchResults.isEmpty()) {
            showStatus("请输入关键词后搜索。", false);
            requestFocusFor(input);
        } else {
            showResultsPage(searchSourceIndex);
        }
    }

    /** The search typed in the box. */
    public void submitSearch() {
        String keyword = searchBox == null ? "" : searchBox.getText().toString().trim();
        if (keyword.isEmpty()) {
            showMessage("请输入搜索内容。");
            return;
        }
        resetSearchState();
        runSearch(keyword, 1, false, false, false);
    }

    public static String searchTypeLabel(String type) {
        return "album".equals(type) ? "专辑" : "歌曲";
    }

    /** 搜索类型: songs or albums. */
    public void chooseSearchType(final Button button) {
        final String[] types = {"song", "album"};
        dialogBuilder(button).setTitle("搜索类型").setItems(new String[]{"歌曲", "专辑"}, (d, which) -> {
            selectSearchType(types[which]);
            if (button != null) button.setText("搜索类型：" + searchTypeLabel(searchType));
        }).setNegativeButton("取消", null).show();
    }

    /** Sets the kind of item searched for; the next search uses it. */
    public void selectSearchType(String type) {
        searchType = type == null || type.trim().isEmpty() ? "song" : type.trim();
    }

    /** Sets the source searched ("all" or one site); the next search uses it. */
    public void selectSource(String source) {
        searchSource = source == null || source.trim().isEmpty() ? "all" : source.trim();
    }

    /** Stops the running search (its late pages are dropped). */
    public void stopSearch() {
        searchSerial++;
        ReaderHost reader = activeReader;
        activeReader = null;
        if (reader != null) reader.cancel();
    }

    /** Forgets the last search: a new one starts from its first page with an empty list. */
    public void resetSearchState() {
        stopSearch();
        searchResults = new ArrayList<>();
        selectedIndex = 0;
        hasSearchResults = false;
        hasMoreResults = false;
        searchPage = 1;
        lastCount = 0;
        loadingMore = false;
        searchSourceIndex = 0;
        searchSourceMode = 0;
    }

    /** How long the stream of a search may take before what came so far is kept (SearchTimeoutTask). */
    public static final long SEARCH_TIMEOUT_MS = 20000L;

    /**
     * Searches for keyword: page 1 streams the results of all sources (each page is shown as it
     * arrives: SearchResultUpdater), a later page (append: added to the list) reads one page.
     * quiet leaves the start unannounced; skipHistory keeps the words out of the search records.
     * When the stream fails or times out, SearchTimeoutTask keeps what came or searches again
     * without streaming.
     */
    public void runSearch(final String keyword, final int page, boolean append, boolean quiet, boolean skipHistory) {
        final String words = keyword == null ? "" : keyword.trim();
        if (words.isEmpty()) return;
        if (currentScreen != MUSIC_SEARCH_SCREEN || !isShowing(searchPanel)) showMusicSearch();
        if (searchBox != null && !words.contentEquals(searchBox.getText())) searchBox.setText(words);
        if (!skipHistory && editHistory("music", "add", words)) syncSearchHistory(false);
        stopSearch();
        final int serial = searchSerial;
        final ReaderHost reader = new ReaderHost();
        activeReader = reader;
        searchQuery = words;
        // A later page counts as read only once it is in (loadSearchPageOnce), so a failed one is asked for again.
        if (!append) searchPage = page;
        loadingMore = append;
        if (!quiet) showStatus(append ? "正在加载第" + page + "页" : "正在搜索：" + words, true);
        final String path = searchPath(words, page);
        if (append) {
            loadSearchPageOnce(serial, reader, path, page);
            return;
        }
        final boolean[] shown = {false};
        final int[] newest = {0};
        final int[] received = {0};
        final long startedAt = focusTracker.isFirstFocus;
        final int tab = searchSourceIndex;
        mainHandler.postDelayed(() -> {
            // The stream is still open after the timeout: breaking it ends the worker below.
            if (serial == searchSerial && activeReader == reader) reader.cancel();
        }, SEARCH_TIMEOUT_MS);
        LIST_LOADER.execute(() -> {
            try {
                ApiClient.request(path, result -> {
                    // A full first page suggests more; 加载更多 reads the next one and learns it exactly.
                    received[0] += result.items.size();
                    if (result.done) hasMoreResults = received[0] >= SEARCH_PAGE_SIZE;
                    mainHandler.post(new SearchResultUpdater(serial, tab, startedAt, reader, this, result, words, newest, shown));
                }, reader);
            } catch (Exception e) {
                logEvent(this, "search_stream_failed", describeError(e));
                mainHandler.post(new SearchTimeoutTask(this, serial, reader, shown, tab, startedAt, words));
            }
        });
    }

    /** Results a search page holds. */
    public static final int SEARCH_PAGE_SIZE = 30;

    /**
     * The search address of page page of words, in the kind and source chosen. All sources is the
     * search without a source (the server's own set of sites).
     */
    public String searchPath(String words, int page) {
        return "/api/music/search?q=" + ApiClient.encode(words) + ("all".equals(searchSource) ? "" : "&source=" + ApiClient.encode(searchSource))
                + "&type=" + ApiClient.encode(searchType) + "&page=" + page + "&pageSize=" + SEARCH_PAGE_SIZE;
    }

    /** A later page of the last search (加载更多): searchPage + 1 added to the list. */
    public void loadSearchPage(int page, boolean append) {
        if (loadingMore) return;
        runSearch(searchQuery, page, append, false, true);
    }

    /** Reads one page of a search without streaming and adds it to (or, for page 1, puts it in) the list. */
    void loadSearchPageOnce(final int serial, final ReaderHost reader, final String path, final int page) {
        final String token = savedToken();
        LIST_LOADER.execute(() -> {
            SearchResponseParser.SearchPage result = null;
            Exception failure = null;
            boolean hasMore = false;
            try {
                // One whole body (stream=0): parsed as a complete page.
                JSONObject response = ApiClient.request("GET", path + "&stream=0", null, token, 20);
                result = SearchResponseParser.parseSearchPage(page, response.toString(), false);
                hasMore = response.has("hasMore") ? response.optBoolean("hasMore") : result.items.size() >= SEARCH_PAGE_SIZE;
            } catch (Exception e) {
                failure = e;
            }
            final SearchResponseParser.SearchPage loaded = result;
            final Exception error = failure;
            final boolean more = hasMore;
            mainHandler.post(() -> {
                if (serial != searchSerial || activeReader != reader || isFinishing() || isDestroyed()) return;
                loadingMore = false;
                if (error == null) hasMoreResults = more;
                if (error != null || loaded == null) {
                    showStatus("搜索失败：" + describeError(this, error, "请稍后重试。"), true);
                    return;
                }
                int before = searchResults.size();
                if (page <= 1) searchResults = new ArrayList<>();
                for (SongInfo song : loaded.items) {
                    if (indexOfKey(searchResults, keyAt(0, single(song)), -1) < 0) searchResults.add(song);
                }
                hasSearchResults = !searchResults.isEmpty();
                searchPage = page;
                lastCount = searchResults.size();
                if (page > 1) selectedIndex = Math.min(before, Math.max(0, searchResults.size() - 1));
                if (searchResults.isEmpty()) {
                    showNoResults(searchQuery);
                    return;
                }
                showResultsPage(searchSourceIndex);
                int added = searchResults.size() - (page <= 1 ? 0 : before);
                showStatus(page <= 1 ? "找到" + searchResults.size() + "条结果" : added > 0 ? "又加载了" + added + "条" : "已经没有更多结果", true);
                if (page > 1 && added > 0) focusListItem(contentList, before);
            });
        });
    }

    static ArrayList<SongInfo> single(SongInfo song) {
        ArrayList<SongInfo> list = new ArrayList<>();
        list.add(song);
        return list;
    }

    /** The stream of a search failed or timed out with nothing shown: the same search once more, read in one piece. */
    public void fallbackSearch(String query) {
        if (query == null || !query.equals(searchQuery)) return;
        ReaderHost reader = new ReaderHost();
        activeReader = reader;
        String path = searchPath(query, 1);
        loadSearchPageOnce(searchSerial, reader, path, 1);
    }

    /** The search input gives way to the results: the keyboard closes, the list takes the focus. */
    public void hideSearchInput() {
        EditText input = searchBox;
        if (input == null) return;
        android.view.inputmethod.InputMethodManager keyboard =
                (android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (keyboard != null) keyboard.hideSoftInputFromWindow(input.getWindowToken(), 0);
        input.clearFocus();
    }

    /** Names the results tab in the title line (all sources, or the searched site). */
    public void refreshTabs() {
        if (listTitleView == null || currentScreen != MUSIC_SEARCH_SCREEN) return;
        String site = "all".equals(searchSource) ? "全部来源" : CryptoUtil.sourceDisplayName(searchSource);
        TextSetter.setTextIfChanged(listTitleView, "音乐搜索：" + site);
    }

    /** Draws the results in the list: a tap plays (or opens) the item, a long press opens its menu. */
    public void showResultsPage(int tab) {
        searchSourceIndex = tab;
        final ListView list = contentList;
        if (list == null || currentScreen != MUSIC_SEARCH_SCREEN) return;
        ArrayList<String> labels = new ArrayList<>();
        for (SongInfo song : searchResults) labels.add(song.title);
        list.setAdapter(new ListRowAdapter(this, this, labels, false));
        list.setContentDescription("搜索结果，共" + searchResults.size() + "项");
        list.setOnItemClickListener((parent, view, position, id) -> {
            selectedIndex = position;
            openSongAt(this, position);
        });
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            selectedIndex = position;
            showSongMenu(position);
            return true;
        });
        if (!searchResults.isEmpty()) focusListItem(list, Math.max(0, Math.min(selectedIndex, searchResults.size() - 1)));
    }

    /** A finished search without results: says so and leaves the focus in the search box. */
    public void showNoResults(String keyword) {
        if (contentList != null) contentList.setAdapter(new ListRowAdapter(this, this, new ArrayList<>(), false));
        showStatus("没有找到“" + orDefault(keyword, "") + "”的结果。", true);
        if (searchBox != null) requestFocusFor(searchBox);
    }

    // -- Search records (the "music" scope of SearchHistorySync)

    /** Whose search records are shown: the signed-in user id ("guest" when signed out). Dialogs check it is unchanged. */
    public String currentUserKey() {
        return AccountStore.currentUserId(this);
    }

    /** The search records store of the signed-in user. */
    public SearchHistorySync getSearchHistory() {
        return new SearchHistorySync(getSharedPreferences("jalnevia_settings", MODE_PRIVATE), currentUserKey());
    }

    /** The search records of a scope, newest first; empty when they cannot be read. */
    public ArrayList<String> loadHistory(String scope) {
        try {
            SearchHistorySync history = getSearchHistory();
            synchronized (SearchHistorySync.lock) {
                return SearchHistorySync.loadKeywords(scope, history.readState());
            }
        } catch (Exception e) {
            showToast("搜索记录暂时无法读取。");
            return new ArrayList<>();
        }
    }

    /**
     * Sends the queued changes of the search records to the server (/api/search-history/sync)
     * and stores its answer; the records list refreshes when it changed. announce says the result.
     */
    public void syncSearchHistory(final boolean announce) {
        final String token = savedToken();
        final String owner = currentUserKey();
        if (token.isEmpty() || owner.isEmpty()) return;
        LIST_LOADER.execute(() -> {
            String message;
            boolean changed = false;
            try {
                SearchHistorySync history = getSearchHistory();
                JSONObject body = history.takePendingOperations();
                JSONObject response = ApiClient.request("POST", "/api/search-history/sync", body, token, 20);
                changed = history.applySyncResponse(body, response, () -> owner.equals(currentUserKey()));
                message = "搜索记录已同步。";
            } catch (Exception e) {
                message = "搜索记录同步失败：" + describeError(e);
            }
            final boolean refresh = changed;
            final String text = message;
            mainHandler.post(() -> {
                if (isFinishing() || isDestroyed() || !owner.equals(currentUserKey())) return;
                if (refresh) refreshHistoryList();
                if (announce) showToast(text);
            });
        });
    }

    /** The list of the open search records dialog and the rows it shows; null while none is open. */
    public ListView historyListView;
    public ArrayList<String> historyRows;

    /** Fills list with the music search records (rows is what its listeners read by position). */
    public void refreshHistoryList(ListView list, ArrayList rows) {
        if (list == null || rows == null) return;
        historyListView = list;
        historyRows = rows;
        ArrayList<String> records = loadHistory("music");
        rows.clear();
        rows.addAll(records);
        ArrayList<String> labels = new ArrayList<>(records);
        if (labels.isEmpty()) labels.add("暂无搜索记录");
        list.setAdapter(new ListRowAdapter(this, this, labels, false));
        list.setContentDescription("搜索记录，共" + records.size() + "条");
    }

    /** Refills the open search records dialog, if one is open. */
    public void refreshHistoryList() {
        refreshHistoryList(historyListView, historyRows);
    }

    /** After the records changed: the open list is refilled; sync also sends the change to the server. */
    public void refreshSearchUi(boolean sync) {
        refreshHistoryList();
        if (sync) syncSearchHistory(false);
    }

    /** The records were cleared: the search box and the open records list are emptied. */
    public void clearSearchViews() {
        if (historyRows != null) historyRows.clear();
        refreshHistoryList();
        if (searchBox != null) searchBox.setText("");
    }

    /** The search records dialog: a tap searches the words again, a long press deletes or batch-edits. */
    public void showSearchHistory() {
        final String owner = currentUserKey();
        ListView list = new ListView(this);
        final ArrayList<String> rows = new ArrayList<>();
        AppDialog.Builder builder = new AppDialog.Builder(this);
        builder.title = "音乐搜索记录";
        builder.view = list;
        final AppDialog dialog = ai.onnxruntime.a_2.e(builder, DialogInterface.BUTTON_NEGATIVE, "关闭", null, builder);
        refreshHistoryList(list, rows);
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (position < 0 || position >= rows.size() || !owner.equals(currentUserKey())) return;
            String words = rows.get(position);
            dialog.dismiss();
            resetSearchState();
            runSearch(words, 1, false, false, false);
        });
        list.setOnItemLongClickListener(new SearchRecordLongClickListener(this, owner, rows, list, dialog));
        dialog.show();
        styleDialog(dialog);
        syncSearchHistory(false);
    }

    /** Styles a dialog of the app's own (AppDialog): its buttons and text follow the theme. */
    public void styleDialog(AppDialog dialog) {
        if (dialog == null) return;
        for (Button button : dialog.buttons) if (button != null) applyButtonTheme(button);
        if (dialog.messageView != null) applyTextTheme(dialog.messageView);
        if (dialog.panel != null) styleTree(dialog.panel);
    }

    // -- The song menu (J11): what a long press on a song offers; SongMenuClickListener runs the choice.

    /** The list the song menu's positions refer to: the search results on the search page, else the list open. */
    public ArrayList<SongInfo> menuList() {
        return currentScreen == MUSIC_SEARCH_SCREEN ? searchResults : playlist;
    }

    /** The menu of the item at position of the shown list. */
    public void showSongMenu(int position) {
        ArrayList<SongInfo> list = menuList();
        if (position < 0 || position >= list.size()) return;
        SongInfo song = list.get(position);
        // A page the menu opens (lyrics) goes back here.
        songMenuScreen = currentScreen;
        songMenuTitle = currentScreen == 11 && listTitleView != null ? String.valueOf(listTitleView.getText()) : "";
        ArrayList<Integer> codes = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        boolean container = isCollection(song) || isAlbum(song) || isArtist(song);
        if (container) {
            addMenuEntry(codes, labels, 2, "打开");
            addMenuEntry(codes, labels, 15, "收藏");
        } else {
            addMenuEntry(codes, labels, 1, "播放");
            addMenuEntry(codes, labels, 10, "下一首播放");
            addMenuEntry(codes, labels, 3, isAudioBusSource(song.source) ? "节目简介" : "歌词");
            addMenuEntry(codes, labels, 4, "查看专辑");
            addMenuEntry(codes, labels, 7, "查看歌手");
            addMenuEntry(codes, labels, 16, "收藏专辑");
            addMenuEntry(codes, labels, 8, "AI分析");
            addMenuEntry(codes, labels, 13, "下载");
            addMenuEntry(codes, labels, 14, "选择品质下载");
            addMenuEntry(codes, labels, 24, "加入歌单");
        }
        addMenuEntry(codes, labels, 5, "详细信息");
        addMenuEntry(codes, labels, 11, "复制信息");
        if (isPlaylistOpen() && currentScreen == 11) {
            addMenuEntry(codes, labels, 22, "移出本歌单");
            addMenuEntry(codes, labels, 26, "批量移出");
            addMenuEntry(codes, labels, 27, "调整顺序");
        } else if (currentScreen == 11 && !playlist.isEmpty()) {
            addMenuEntry(codes, labels, 23, "本页批量加入歌单");
        }
        // 报告问题 asks first (94-s5 confirmSongAction), then runs as the other entries do.
        if (!container) addMenuEntry(codes, labels, 17, "报告问题");
        addMenuEntry(codes, labels, 6, "正在播放");
        final SongMenuClickListener runner = new SongMenuClickListener(this, codes, song, position);
        new AlertDialog.Builder(this)
                .setTitle(PlaybackQueue.describeSong(song))
                .setItems(labels.toArray(new String[0]), (d, which) -> {
                    SongAction ask = which >= 0 && which < codes.size() ? songActionFor(codes.get(which), song) : null;
                    if (ask != null) confirmSongAction(song, ask);
                    else runner.onClick(d, which);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** The screen (and song list title) the song menu was opened on. */
    public int songMenuScreen;
    public String songMenuTitle = "";

    static void addMenuEntry(ArrayList<Integer> codes, ArrayList<String> labels, int code, String label) {
        codes.add(code);
        labels.add(label);
    }

    /** Plays the item at position of the list the menu came from; that list becomes the queue's. */
    public void playAt(int position) {
        ArrayList<SongInfo> list = menuList();
        if (position < 0 || position >= list.size()) return;
        SongInfo song = list.get(position);
        if (list != playlist && isPlayable(song)) {
            // Search results become the queue; entries that only open a list (albums, artists) are left out.
            ArrayList<SongInfo> playable = new ArrayList<>();
            for (SongInfo item : list) if (isPlayable(item)) playable.add(item);
            playlist = playable;
            playlistSize = playlist.size();
            playType = searchType;
        }
        playSong(null, song, true, true);
    }

    /** A tap on a row: a list entry (album, collection, artist) opens, anything else plays. */
    public static void openSongAt(MainActivity activity, int position) {
        ArrayList<SongInfo> list = activity.menuList();
        if (position < 0 || position >= list.size()) return;
        SongInfo song = list.get(position);
        if (isArtist(song)) activity.openDetail(song);
        else if (isCollection(song) || isAlbum(song)) activity.openCollection(song);
        else activity.playAt(position);
    }

    /** 下一首播放: the item goes right after the one playing in the queue. */
    public void playNextAt(int position) {
        ArrayList<SongInfo> list = menuList();
        if (position < 0 || position >= list.size()) return;
        SongInfo song = list.get(position);
        if (!isPlayable(song)) {
            showMessage("这一项不能直接播放。");
            return;
        }
        PlaybackCallback queue = playback;
        if (queue == null || queue.songs.isEmpty()) {
            playAt(position);
            return;
        }
        ArrayList<SongInfo> songs = new ArrayList<>(queue.songs);
        int existing = indexInList(songs, song);
        int current = Math.max(0, Math.min(playIndex, songs.size() - 1));
        if (existing == current) {
            showMessage("这一项正在播放。");
            return;
        }
        if (existing >= 0) {
            songs.remove(existing);
            if (existing < current) current--;
        }
        songs.add(current + 1, song);
        PlaybackCallback next = new PlaybackCallback(songs, current, queue.source, queue.type, queue.kind, queue.page,
                songs.size(), queue.album, songs.size(), songs.size(), 1, true);
        next.personalPlaylistId = queue.personalPlaylistId;
        next.personalPlaylistName = queue.personalPlaylistName;
        setQueue(next, current);
        // The service plays the queue it was handed: it gets the new one at the item and place it is at.
        if (PlaybackKeepAliveService.isPlaying() || PlaybackKeepAliveService.isPaused()) {
            startPlaybackAt(current, Math.max(0, PlaybackKeepAliveService.currentPosition()));
        }
        showMessage("已添加为下一首：" + PlaybackQueue.describeSong(song));
    }

    public static String kindOf(SongInfo song) {
        return song == null ? "" : ApiClient.firstNonBlank(song.resultType, song.kind, song.type).toLowerCase(java.util.Locale.ROOT);
    }

    /** A list entry that holds songs (playlist, collection, radio list), not an album. */
    public static boolean isCollection(SongInfo song) {
        String kind = kindOf(song);
        return kind.equals("playlist") || kind.equals("collection") || kind.equals("list") || kind.equals("radio")
                || kind.equals("toplist") || kind.equals("category");
    }

    public static boolean isAlbum(SongInfo song) {
        return "album".equals(kindOf(song));
    }

    public static boolean isArtist(SongInfo song) {
        String kind = kindOf(song);
        return kind.equals("artist") || kind.equals("singer") || kind.equals("user");
    }

    /** Opens a list entry (album, collection) on the song list, page by page. */
    public void openCollection(SongInfo entry) {
        if (entry == null) return;
        // A fresh open, even of the album already shown: the list starts again at its first page.
        currentAlbum = null;
        loadAlbumPage(entry, 1, false, null);
    }

    /** A long press on a row of the song list now shown opens the song menu of that row. */
    public void enableSongMenu() {
        ListView list = contentList;
        if (list == null || currentScreen != 11) return;
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            if (position < 0 || position >= playlist.size()) return false;
            showSongMenu(position);
            return true;
        });
    }

    /** The album page of an album entry. */
    public void openAlbumPage(SongInfo album) {
        openCollection(album);
    }

    /** The album a song belongs to, as a list entry; null when the song names none. */
    public static SongInfo albumOf(SongInfo song) {
        if (song == null) return null;
        String id = ApiClient.firstNonBlank(song.albumId, song.albumMid);
        if (id.isEmpty()) return null;
        SongInfo album = new SongInfo();
        album.source = ApiClient.firstNonBlank(song.albumSource, song.source);
        album.id = id;
        album.albumId = song.albumId;
        album.albumMid = song.albumMid;
        album.title = ApiClient.firstNonBlank(song.albumName, song.album, "专辑");
        album.name = album.title;
        album.artist = song.artist;
        album.singer = ApiClient.firstNonBlank(song.singer, song.artist);
        album.kind = "album";
        album.resultType = "album";
        return album;
    }

    /** 查看专辑 of a song: its album's songs, or a message when the song names no album. */
    public static void openAlbum(MainActivity activity, SongInfo song) {
        SongInfo album = albumOf(song);
        if (album == null) {
            activity.showMessage("这首歌没有专辑信息。");
            return;
        }
        activity.openAlbumPage(album);
    }

    /** A copy of an item reduced to the song itself, as artist pages and playlists take it. */
    public static SongInfo toBaseSong(SongInfo song) {
        SongInfo base = new SongInfo();
        if (song == null) return base;
        fieldsFromJson(base, songJson(song));
        if (base.kind.isEmpty()) base.kind = "song";
        return base;
    }

    /** The copy of a song a personal playlist stores. */
    public static SongInfo playlistCopyOf(SongInfo song) {
        SongInfo copy = toBaseSong(song);
        copy.playable = song != null && song.playable;
        return copy;
    }

    static JSONObject songJson(SongInfo song) {
        try {
            return fieldsToJson(song);
        } catch (org.json.JSONException e) {
            return new JSONObject();
        }
    }

    /** An artist entry (search result) opens its page: the artist's latest works. */
    public void openDetail(SongInfo song) {
        if (song == null) return;
        if (isArtist(song)) {
            openArtistPage(song);
            return;
        }
        if (isCollection(song) || isAlbum(song)) {
            openCollection(song);
            return;
        }
        showSongInfo(this, song);
    }

    /**
     * The artist's page: their newest works (LatestWorksLoader) where the source has such a list,
     * else the songs a search by the artist's name finds there.
     */
    public void openArtistPage(SongInfo song) {
        // Where the site has artist pages, 查看歌手 offers the artist's menu (94-s5 showArtistMenu:
        // 歌曲 as below, 专辑, 相似歌手, 详细资料); without an artist id the songs are searched by name.
        ArtistInfo artist = artistInfoOf(song);
        if (ApiClient.hasArtistPage(song.source) && !artist.id.isEmpty()) {
            showArtistMenu(artist);
            return;
        }
        final SongInfo item = new SongInfo();
        item.source = song.source;
        item.kind = isArtist(song) && !kindOf(song).equals("singer") ? kindOf(song) : "artist";
        item.section = "songs";
        item.id = ApiClient.artistId(song);
        item.singerId = song.singerId;
        item.singerMid = song.singerMid;
        item.userId = song.userId;
        final String name = ApiClient.firstNonBlank(song.singer, song.artist, song.author, song.title);
        item.title = name;
        item.artist = name;
        if (LatestWorksLoader.isLatestWorksRequest(item) && !ApiClient.sectionId(item).isEmpty()) {
            openLoadedList("歌手：" + name, item, () -> LatestWorksLoader.loadLatestWorks(item, 1, 30));
        } else {
            openLoadedList("歌手：" + name, item, () -> ApiClient.searchArtistSongs(name, song.source, "song", 1, 30));
        }
    }

    /** The 声音巴士 anchor of a program: the anchor's programs. */
    public void openProgramHost(SongInfo song) {
        final String name = ApiClient.firstNonBlank(song.author, song.artist, song.singer);
        if (name.isEmpty()) {
            showProgramInfo(song);
            return;
        }
        SongInfo host = new SongInfo();
        host.source = song.source;
        host.kind = "user";
        host.title = name;
        openLoadedList("主播：" + name, host, () -> ApiClient.searchArtistSongs(name, song.source, "program", 1, 30));
    }

    /**
     * Opens a song list screen titled title whose songs load reads off the main thread; entry is
     * the list's own item (kept as currentAlbum).
     */
    public void openLoadedList(String title, final SongInfo entry, final java.util.concurrent.Callable<TrackListResult> load) {
        ++songListRequestId;
        currentAlbum = entry;
        currentAlbumId = entry == null ? "" : entry.id;
        personalPlaylistId = "";
        personalPlaylistName = "";
        pendingResume = null;
        showSongListPage(title);
        enableSongMenu();
        playlist = new ArrayList<>();
        playlistSize = 0;
        listLoading = true;
        listReady = false;
        refreshPlaylist(false);
        setBusy(true);
        final int request = songListRequestId;
        final int generation = musicGeneration;
        LIST_LOADER.execute(() -> {
            TrackListResult result = null;
            Exception failure = null;
            try {
                result = load.call();
            } catch (Exception e) {
                failure = e;
            }
            final TrackListResult loaded = result;
            final Exception error = failure;
            mainHandler.post(() -> {
                if (isFinishing() || isDestroyed() || request != songListRequestId || generation != musicGeneration) return;
                listLoading = false;
                setBusy(false);
                if (error != null || loaded == null) {
                    refreshPlaylist(false);
                    showStatus("读取失败：" + describeError(this, error, "请稍后重试。"), true);
                    return;
                }
                playlist = new ArrayList<>(loaded.songs);
                playlistSize = playlist.size();
                listReady = true;
                refreshPlaylist(true);
            });
        });
    }

    /** 详细信息: title, artist, album, source and length in a dialog the screen reader reads. */
    public static void showSongInfo(MainActivity activity, SongInfo song) {
        if (song == null) return;
        activity.showMessageDialog("详细信息", describeSongInfo(song));
    }

    public static String describeSongInfo(SongInfo song) {
        StringBuilder text = new StringBuilder();
        text.append("名称：").append(orDefault(ApiClient.firstNonBlank(song.title, song.name), "未命名"));
        String artist = ApiClient.firstNonBlank(song.artist, song.singer, song.author);
        if (!artist.isEmpty()) text.append("\n歌手：").append(artist);
        String album = ApiClient.firstNonBlank(song.albumName, song.album);
        if (!album.isEmpty()) text.append("\n专辑：").append(album);
        if (!song.source.isEmpty()) text.append("\n来源：").append(CryptoUtil.sourceDisplayName(song.source));
        if (song.durationSec > 0) text.append("\n时长：").append(formatTime(song.durationSec * 1000));
        if (!song.intro.trim().isEmpty()) text.append("\n简介：").append(song.intro.trim());
        String link = ApiClient.firstNonBlank(song.sourceLink, song.link);
        if (!link.isEmpty()) text.append("\n链接：").append(link);
        return text.toString();
    }

    /** 复制信息: the item's details to the clipboard. */
    public static void copySongInfo(MainActivity activity, SongInfo song) {
        if (song == null) return;
        activity.copyToClipboard("歌曲信息", describeSongInfo(song), null);
    }

    /** A program's introduction (声音巴士 programs have no lyrics). */
    public void showProgramInfo(SongInfo song) {
        if (song == null) return;
        String intro = song.intro.trim();
        showMessageDialog("节目简介", PlaybackQueue.describeSong(song) + "\n" + (intro.isEmpty() ? "这个节目没有简介。" : intro));
    }

    // -- The lyrics page (screen 13; SongLyricsTask fills lyricsView)

    /** What the detail page shows (3 the lyrics). */
    public int detailMode;
    public String lyricsTitle = "";
    /** The lines container of the lyrics page; null when none is shown. */
    public LinearLayout lyricsContainer;

    public int panelColor() {
        return blackWhiteMode ? 0xff111111 : 0xffffffff;
    }

    public int borderColor() {
        return blackWhiteMode ? 0xffffffff : 0xffc9ced8;
    }

    /** A rounded panel of color fill with a strokeDp wide border. */
    public android.graphics.drawable.Drawable roundedBackground(int fill, int border, int strokeDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(dp(8));
        shape.setStroke(dp(Math.max(0, strokeDp)), border);
        return shape;
    }

    /**
     * Shows text in container as one readable text view (the lyrics page's lyricsView), in the
     * theme's text colour; the screen reader reads it line by line.
     */
    public void showTextLines(LinearLayout container, String text) {
        if (container == null) return;
        container.removeAllViews();
        TextView view = new TextView(this);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        view.setFocusable(true);
        view.setLineSpacing(0, 1.2f);
        applyTextTheme(view);
        showText(view, text);
        container.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        if (container == lyricsContainer) lyricsView = view;
    }

    /**
     * Adds 返回 under a detail page built by a caller (section 3 is music): it goes back to the
     * list the page was opened from.
     */
    public void attachPage(LinearLayout page, int section) {
        // The menu that opened the page already moved currentScreen on: where it was opened counts.
        final int fromScreen = songMenuScreen;
        final String fromTitle = songMenuTitle;
        currentSection = section;
        screenSession.next();
        contentList = null;
        Button back = new Button(this);
        back.setText("返回");
        applyButtonTheme(back);
        back.setOnClickListener(v -> {
            lyricsContainer = null;
            lyricsView = null;
            lyricsSong = null;
            if (fromScreen == MUSIC_SEARCH_SCREEN) showMusicSearch();
            else if (fromScreen == 11) {
                if (currentAlbum != null && personalPlaylistId.isEmpty()) showAlbumPage(fromTitle);
                else {
                    showSongListPage(fromTitle);
                    enableSongMenu();
                }
                updateListView(true);
            } else if (fromScreen == 12) showNowPlaying();
            else returnToMainMenu();
        });
        page.addView(back, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)));
    }

    /** Says that something is being read; the page's own text shows the result when it comes. */
    public void showLoading(String text) {
        announce(text);
    }

    /** Raised for each detail read (作品资料), so only the latest one shows its result. */
    public int detailRequestSeq;

    /** A new detail read: its number (LanrenDetailTask compares it). */
    public int pageGeneration() {
        return ++detailRequestSeq;
    }

    /** The 懒人 work id of an item ("" when it is none). */
    public static String lanrenId(SongInfo song) {
        if (song == null || !"lanren".equals(normalizeSource(song.source))) return "";
        return ApiClient.firstNonBlank(song.albumId, song.id);
    }

    /** A list entry the catalog opens by id (for example 相关推荐 lr_related_<id>). */
    public static SongInfo collectionEntry(String id, String title) {
        SongInfo entry = new SongInfo();
        entry.id = id == null ? "" : id;
        entry.title = title == null ? "" : title;
        entry.name = entry.title;
        entry.source = "lanren";
        entry.kind = "collection";
        entry.resultType = "collection";
        return entry;
    }

    /** Whether the song list shows a personal playlist (its client is activeSync). */
    public boolean isPlaylistOpen() {
        return !personalPlaylistId.isEmpty() && activeSync != null && currentScreen == 11;
    }

    // -- Downloads from the song menu (J16)

    /** One song as a download item. */
    public static DownloadCallback toDownloadItem(SongInfo song, int index, int count, String quality) {
        DownloadCallback track = new DownloadCallback();
        track.title = ApiClient.firstNonBlank(song.title, song.name);
        track.name = track.title;
        track.artist = ApiClient.firstNonBlank(song.artist, song.singer);
        track.albumTitle = ApiClient.firstNonBlank(song.albumName, song.album);
        track.series = track.albumTitle;
        track.source = song.source;
        track.provider = song.provider;
        track.mediaType = mediaTypeOf(song.source);
        track.sourceUrl = ApiClient.firstNonBlank(song.playUrl, song.url, song.mediaUrl, song.link);
        track.playUrl = ApiClient.firstNonBlank(song.playUrl, song.url, song.mediaUrl);
        track.trackKey = ApiClient.songKey(song);
        track.quality = quality == null ? "" : quality;
        track.episodeIndex = index;
        track.position = index;
        track.batchSize = count;
        return track;
    }

    /** 下载 a song; chooseQuality first offers the qualities its source has. */
    public void downloadSong(final SongInfo song, boolean chooseQuality) {
        if (song == null || !isPlayable(song)) {
            showMessage("这一项不能下载。");
            return;
        }
        ArrayList<SongInfo> one = single(song);
        if (chooseQuality) showPickDialog(song, new BatchQualityCallback(this, one));
        else startBatchDownload(one, null, null);
    }

    /** The qualities a song offers, for a picker (SongInfo.qualities as the search gave them). */
    public static ArrayList<QualityOption> defaultQualities(SongInfo song) {
        return song == null ? new ArrayList<>() : new ArrayList<>(song.qualities);
    }

    /** Hands the qualities of song to callback (which picks one and goes on). */
    public void showPickDialog(SongInfo song, QualityListCallback callback) {
        if (callback == null) return;
        callback.onQualities(defaultQualities(song));
    }

    /** What hears the qualities of an item (QualityPickerCallback, BatchQualityCallback). */
    public interface QualityListCallback {
        void onQualities(ArrayList<QualityOption> options);
    }

    /** Downloads songs as one batch at quality (null: each at its default); label names the batch when given. */
    public void startBatchDownload(ArrayList songs, QualityOption quality, String label) {
        ArrayList<DownloadCallback> tracks = new ArrayList<>();
        for (Object item : songs) {
            if (!(item instanceof SongInfo) || !isPlayable((SongInfo) item)) continue;
            SongInfo song = (SongInfo) item;
            // The service checks and the file is verified by the quality's name (its label), as the site lists it.
            DownloadCallback track = toDownloadItem(song, tracks.size(), songs.size(), quality == null ? "" : quality.label);
            if (quality != null && !quality.url.isEmpty() && songs.size() == 1) {
                track.playUrl = quality.url;
                track.sourceUrl = quality.url;
            }
            if (label != null && !label.isEmpty()) track.series = label;
            tracks.add(track);
        }
        if (tracks.isEmpty()) {
            showMessage("没有可下载的歌曲。");
            return;
        }
        startDownloads(tracks);
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    // -- Favourites and reports from the song menu

    /**
     * 收藏: adds an album to the signed-in user's music favourites (POST /api/my-favorites). With
     * ofSong the album of the song is meant; otherwise the entry itself is the album or list.
     */
    public void saveToLibrary(SongInfo song, boolean ofSong) {
        SongInfo album = ofSong ? albumOf(song) : song;
        if (album == null) {
            showMessage("这首歌没有专辑信息，无法收藏。");
            return;
        }
        // 我的收藏 adds it as its pending action and opens on the type it joins.
        openFavorites(album, null);
    }

    /**
     * 报告问题 of an item that does not play or shows wrong details: recorded in the diagnostic
     * log with what identifies it, so the next diagnostic upload carries it.
     */
    public static void reportSong(MainActivity activity, SongInfo song) {
        if (song == null) return;
        logEvent(activity, "song_report", "source=" + normalizeSource(song.source) + ", key=" + ApiClient.songKey(song)
                + ", title=" + truncate(120, PlaybackQueue.describeSong(song)));
        activity.showMessage("已记录这首歌的问题，诊断日志上传时会一并发送。");
    }

    // -- Music-source accounts (J14): the account chosen for a source, whose cookie later requests send

    /**
     * An account was chosen in the list a source login offered: its id and the session's cookies
     * are kept for the source (tag), the dialog closes and the button names the account.
     */
    public static void applyAccountChoice(MainActivity activity, String title, String subtitle, String tag, String userId,
            AppDialog dialog, Button button, CryptoUtil.CookieSession session) {
        String source = normalizeSource(tag);
        if (source.isEmpty() || userId == null || userId.isEmpty()) {
            activity.showMessage("账号信息不完整，请重新登录。");
            return;
        }
        StringBuilder cookie = new StringBuilder();
        if (session != null) {
            synchronized (session.cookies) {
                for (java.util.Map.Entry<String, String> entry : session.cookies.entrySet()) {
                    if (cookie.length() > 0) cookie.append("; ");
                    cookie.append(entry.getKey()).append('=').append(entry.getValue());
                }
            }
        }
        activity.getSharedPreferences("jalnevia_settings", MODE_PRIVATE).edit()
                .putString("music_account_" + source, userId)
                .putString("music_cookie_" + source, cookie.toString())
                .apply();
        if (dialog != null) dialog.dismiss();
        String label = orDefault(title, CryptoUtil.sourceDisplayName(source)) + (isBlank(subtitle) ? "" : "：" + subtitle.trim());
        if (button != null) button.setText(label);
        activity.showMessage("已选择账号：" + label);
    }

    /** The cookie of the account chosen for the song's source ("" when none); host may cancel the read. */
    public String fetchMusicCookie(SongInfo song, ReaderHost host, int timeoutSeconds) throws java.io.IOException {
        if (host != null) host.checkCancelled();
        if (song == null) return "";
        return getSharedPreferences("jalnevia_settings", MODE_PRIVATE)
                .getString("music_cookie_" + normalizeSource(song.source), "");
    }

    // -- AI analysis (J11; AiAnalysisTask)

    /** The running analysis and the request handle it reads through; null when none runs. */
    public AiAnalysisTask aiAnalysisTask;
    public ReaderHost aiAnalysisTarget;
    /** Raised for each analysis asked for, so only the latest one shows its answer. */
    public int aiAnalysisRequestId;
    /** The "submitted" dialog of the running analysis. */
    public AlertDialog aiAnalysisDialog;

    /** Stops the running analysis: its request breaks and its answer is dropped. */
    public void stopAiAnalysis() {
        AiAnalysisTask task = aiAnalysisTask;
        ReaderHost target = aiAnalysisTarget;
        aiAnalysisTask = null;
        aiAnalysisTarget = null;
        if (target != null) target.cancel();
        if (task != null) task.cancel(true);
    }

    public void closeAiDialog() {
        AlertDialog dialog = aiAnalysisDialog;
        aiAnalysisDialog = null;
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    /** The analysis ended (or was stopped): the "submitted" dialog goes, the status line says whether one still runs. */
    public void refreshAiAnalysisState() {
        if (aiAnalysisTask == null) closeAiDialog();
        if (statusView != null && currentScreen == MUSIC_SEARCH_SCREEN) {
            TextSetter.setTextIfChanged(statusView, aiAnalysisTask == null ? "" : "AI分析进行中");
        }
    }

    /** The engine that reads texts aloud (AI analysis); made on first use. */
    public SpeechEngine readAloudEngine;
    public Button readAloudButton;

    /** 语音朗读 / 停止朗读: reads text aloud, or stops the reading that runs. */
    public void toggleReadAloud(String text, final Button button) {
        if (readAloudEngine == null) readAloudEngine = new SpeechEngine(this, this::showToast, false);
        if (readAloudButton == button && button != null && "停止朗读".contentEquals(button.getText())) {
            readAloudEngine.stopSpeech();
            button.setText("语音朗读");
            readAloudButton = null;
            return;
        }
        if (readAloudButton != null && readAloudButton != button) readAloudButton.setText("语音朗读");
        readAloudButton = button;
        if (button != null) button.setText("停止朗读");
        readAloudEngine.speak(text, () -> mainHandler.post(() -> {
            if (button != null && readAloudButton == button) {
                button.setText("语音朗读");
                readAloudButton = null;
            }
        }), null);
    }

    // -- Share links (J11): a music share address opens what it names

    /** Raised for each share link read, so only the latest one opens. */
    public long shareRequestId;

    /** Reads a share address the user gave (/api/music/share) and opens the song it names. */
    public void openShareLink(String url) {
        if (isBlank(url)) {
            showMessage("请输入分享链接。");
            return;
        }
        shareRequestId = SessionManager.generation;
        new ShareLinkTask(musicGeneration, shareRequestId, this, url.trim()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** A canonical share address (ApiClient.parseMusicShare knows it): its song plays. */
    public void openMusicShare(String shareUrl) {
        SongInfo song = ApiClient.parseMusicShare(shareUrl);
        if (song == null) {
            showMessage("分享链接没有返回有效的音乐内容。");
            return;
        }
        song.kind = "song";
        song.title = orDefault(song.title, "分享的歌曲");
        song.playable = true;
        playSong(null, song, true, true);
    }

    /** 分享链接: asks for a share address and opens it. */
    public void promptShareLink() {
        final EditText input = new EditText(this);
        input.setHint("粘贴音乐分享链接");
        input.setSingleLine(true);
        styleView(input);
        dialogBuilder(searchBox).setTitle("打开分享链接").setView(input)
                .setPositiveButton("打开", (d, w) -> openShareLink(input.getText().toString()))
                .setNegativeButton("取消", null).show();
    }

    // -- Sleep timer (J10)

    /** When the sleep timer stops the audio (elapsedRealtime ms); 0 when it is off. */
    public long sleepTimerEndsAt;

    /** The service took a sleep timer of durationMs (0 turned it off). */
    public void onSleepTimerChanged(long durationMs) {
        sleepTimerEndsAt = durationMs > 0 ? android.os.SystemClock.elapsedRealtime() + durationMs : 0L;
    }

    public static final long[] SLEEP_TIMER_DURATIONS = {0L, 15 * 60000L, 30 * 60000L, 45 * 60000L, 60 * 60000L, 90 * 60000L};

    /** 定时停止: the choice of durations (关闭 first); SleepTimerClickListener hands it to the service. */
    public void showSleepTimerPicker() {
        String[] labels = new String[SLEEP_TIMER_DURATIONS.length];
        for (int i = 0; i < labels.length; i++) labels[i] = SLEEP_TIMER_DURATIONS[i] == 0 ? "关闭定时" : SLEEP_TIMER_DURATIONS[i] / 60000L + " 分钟";
        String title = "定时停止";
        if (sleepTimerEndsAt > 0) {
            long left = sleepTimerEndsAt - android.os.SystemClock.elapsedRealtime();
            if (left > 0) title += "（剩余约" + Math.max(1, left / 60000L) + "分钟）";
        }
        dialogBuilder(getCurrentFocus()).setTitle(title)
                .setItems(labels, new SleepTimerClickListener(this, SLEEP_TIMER_DURATIONS))
                .setNegativeButton("取消", null).show();
    }

    // -- Listening records reported while something plays (ListenStateCheckTask)

    /** Held while the signed-in account is checked and while the player's record is written. */
    public final Object accountLock = new Object();
    public final Object playerLock = new Object();

    /**
     * Writes the listening record of song now (the service saves the progress of what plays) and
     * has 我听的 show it.
     */
    public void reportListen(SongInfo song) {
        if (song == null) return;
        PlaybackKeepAliveService service = PlaybackKeepAliveService.instance;
        if (service != null && ApiClient.songKey(song).equals(ApiClient.songKey(service.currentSong()))) service.saveProgress(true);
        mainHandler.post(() -> {
            listenHistory.refresh();
            refreshListenPage();
        });
    }

    // -- Album pages with paging (the song list of an album read page by page; 有声专辑 by episode)

    /** What the open album's pages say: pages, items per page, total items (known or not). */
    public int pageCount;
    public int episodesPerPage;
    public int episodeCount;
    public boolean episodeCountKnown;
    /** The token of the next page where the site pages by token; "" when pages go by number. */
    public String nextPageToken = "";
    /** Texts the list page adds to its title line; emptied by a fresh page. */
    public String pageStatus = "";
    public String pageHint = "";

    /** Whether the song list shows an album (not a personal playlist or a search). */
    public boolean isAudioAlbumOpen() {
        return currentScreen == 11 && currentAlbum != null && personalPlaylistId.isEmpty();
    }

    /** Position in songs of episode number (1-based): by the number in its title, else by its place on the page. */
    public static int findEpisodeIndex(Integer episode, ArrayList<SongInfo> songs) {
        if (episode == null || songs == null) return -1;
        java.util.regex.Pattern number = java.util.regex.Pattern.compile("第\\s*0*" + episode + "\\s*[集章回期话]");
        for (int i = 0; i < songs.size(); i++) {
            SongInfo song = songs.get(i);
            if (song != null && (song.albumOrder == episode || number.matcher(song.title).find())) return i;
        }
        return -1;
    }

    /** Plays song index of the album page, announcing which episode it is. */
    public void playEpisodeAt(int index, Integer episode) {
        if (index < 0 || index >= playlist.size()) return;
        playSong(null, playlist.get(index), true, true);
        if (episode != null) announce("正在播放第" + episode + "集");
    }

    /** Raised for each album page read, so only the latest one fills the list. */
    public int albumPageRequestId;

    /**
     * Reads page page of album onto the song list (with 上一页/下一页/跳页/按集跳转). autoPlay
     * plays episode (or the first playable item) once the page is read; otherwise episode, when
     * given, is where the focus goes.
     */
    public void loadAlbumPage(final SongInfo album, final int page, final boolean autoPlay, final Integer episode) {
        if (album == null) return;
        boolean sameList = currentScreen == 11 && currentAlbum == album;
        if (!sameList) {
            currentAlbum = album;
            currentAlbumId = album.id;
            personalPlaylistId = "";
            personalPlaylistName = "";
            pendingResume = null;
            showAlbumPage(orDefault(album.title, album.name));
        }
        listLoading = true;
        setBusy(true);
        final int request = ++albumPageRequestId;
        final int generation = musicGeneration;
        LIST_LOADER.execute(() -> {
            TrackListResult result = null;
            RuntimeException failure = null;
            try {
                result = ApiClient.loadSongPage(album, page, 0);
            } catch (RuntimeException e) {
                failure = e;
            }
            final TrackListResult loaded = result;
            final RuntimeException error = failure;
            mainHandler.post(() -> {
                if (isFinishing() || isDestroyed() || request != albumPageRequestId || generation != musicGeneration
                        || currentAlbum != album) return;
                listLoading = false;
                setBusy(false);
                if (error != null || loaded == null || loaded.songs.isEmpty() && page > 1) {
                    showStatus(error != null ? "第" + page + "页读取失败：" + describeError(this, error, "请稍后重试。")
                            : "第" + page + "页没有内容", true);
                    return;
                }
                applyAlbumPage(loaded, page);
                int index = findEpisodeIndex(episode, playlist);
                if (autoPlay) {
                    if (index < 0) index = findPlayableIndex(playlist, 0, 1);
                    if (index >= 0) playEpisodeAt(index, episode);
                    else showStatus("第" + page + "页没有可播放内容", true);
                } else if (index >= 0) {
                    focusListItem(contentList, index);
                }
            });
        });
    }

    /** A read album page becomes the list: its songs, page and totals. */
    public void applyAlbumPage(TrackListResult loaded, int page) {
        playlist = new ArrayList<>(loaded.songs);
        playlistSize = playlist.size();
        currentPage = Math.max(1, page);
        pageCount = Math.max(0, loaded.totalPages);
        episodesPerPage = loaded.pageSize > 0 ? loaded.pageSize : playlist.size();
        episodeCount = Math.max(0, loaded.totalCount);
        episodeCountKnown = loaded.fixedOrder && loaded.totalCount > 0;
        nextPageToken = "";
        pageStatus = "";
        pageHint = "";
        listReady = true;
        refreshPlaylist(false);
        showStatus(listDescription(), true);
    }

    /** The song list screen of an album, with its paging buttons above 86-lists' own. */
    public void showAlbumPage(String title) {
        showSongListPage(title);
        enableSongMenu();
        LinearLayout buttons = (LinearLayout) ((ViewGroup) contentList.getParent()).getChildAt(3);
        Button previous = new Button(this);
        previous.setText("上一页");
        previous.setOnClickListener(v -> jumpToPage(this, currentPage - 1));
        Button next = new Button(this);
        next.setText("下一页");
        next.setOnClickListener(v -> {
            if (pageCount > 0 && currentPage >= pageCount) showStatus("已经是最后一页", true);
            else jumpToPage(this, currentPage + 1);
        });
        Button pages = new Button(this);
        pages.setText("选择页码");
        pages.setOnClickListener(v -> showPagePicker());
        Button episode = new Button(this);
        episode.setText("按集数跳转");
        episode.setOnClickListener(v -> showEpisodeJump());
        int at = 0;
        for (Button b : new Button[]{previous, next, pages, episode}) {
            applyButtonTheme(b);
            buttons.addView(b, at++, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /** What the list holds, for its status line and description: page, pages and items. */
    public String listDescription() {
        StringBuilder text = new StringBuilder("第").append(currentPage).append("页");
        if (pageCount > 0) text.append("，共").append(pageCount).append("页");
        text.append("，本页").append(playlist.size()).append("项");
        if (episodeCountKnown) text.append("，全部").append(episodeCount).append("项");
        return text.toString();
    }

    /** Goes to page of the open album (or category page); pages outside the known range are refused. */
    public static void jumpToPage(MainActivity activity, Integer page) {
        if (page == null) return;
        if (page < 1) {
            activity.showStatus("已经是第一页", true);
            return;
        }
        if (activity.pageCount > 0 && page > activity.pageCount) {
            activity.showStatus("当前最后一页是第 " + activity.pageCount + " 页", true);
            return;
        }
        if (activity.currentAlbum == null && !activity.categoryId.isEmpty()) activity.loadCategoryPage(page, page < activity.currentPage);
        else if (activity.currentAlbum != null) activity.loadAlbumPage(activity.currentAlbum, page, false, null);
    }

    /** 选择页码: page buttons 20 at a time, 上20页/下20页, and a page number field. */
    public void showPagePicker() {
        final AppDialog[] holder = new AppDialog[1];
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        AppDialog.Builder builder = new AppDialog.Builder(this);
        builder.title = "选择页码";
        builder.view = scroll;
        holder[0] = ai.onnxruntime.a_2.e(builder, DialogInterface.BUTTON_NEGATIVE, "取消", null, builder);
        showPage(layout, holder, Math.max(1, ((currentPage - 1) / 20) * 20 + 1));
        holder[0].show();
        styleDialog(holder[0]);
    }

    /** Fills the page picker with pages first..first+19 (within the known pages) and its controls. */
    public void showPage(LinearLayout layout, AppDialog[] pages, int first) {
        layout.removeAllViews();
        int start = Math.max(1, first);
        int last = pageCount > 0 ? Math.min(pageCount, start + 19) : start + 19;
        if (pageCount > 0 && start > pageCount) {
            start = Math.max(1, ((pageCount - 1) / 20) * 20 + 1);
            last = pageCount;
        }
        for (int page = start; page <= last; page++) {
            final int target = page;
            Button button = addButton(layout, page == currentPage ? "第" + page + "页（当前）" : "第" + page + "页");
            button.setOnClickListener(v -> {
                if (pages[0] != null) pages[0].dismiss();
                jumpToPage(this, target);
            });
        }
        if (start > 1) addButton(layout, "上20页").setOnClickListener(new PrevPageClickListener(start, layout, this, pages));
        if (pageCount <= 0 || last < pageCount) addButton(layout, "下20页").setOnClickListener(new NextPageClickListener(start, layout, this, pages));
        EditText input = new EditText(this);
        input.setHint("输入页码");
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(input);
        addButton(layout, "跳转").setOnClickListener(new PageJumpClickListener(this, input, pages));
        styleTree(layout);
    }

    /** 按集数跳转: asks for an episode number; TrackNumberJumpListener plays it or reads its page. */
    public void showEpisodeJump() {
        EditText input = new EditText(this);
        input.setHint(episodeCountKnown ? "输入集数（共" + episodeCount + "集）" : "输入集数");
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        AppDialog.Builder builder = new AppDialog.Builder(this);
        builder.title = "按集数跳转";
        builder.view = input;
        builder.setButton(DialogInterface.BUTTON_POSITIVE, "跳转", null);
        AppDialog dialog = ai.onnxruntime.a_2.e(builder, DialogInterface.BUTTON_NEGATIVE, "取消", null, builder);
        dialog.show();
        styleDialog(dialog);
        Button go = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (go != null) go.setOnClickListener(new TrackNumberJumpListener(input, dialog, this));
    }

    /** The first playable item from start going by step (+1 down, -1 up); -1 when none. */
    public static int findPlayableIndex(ArrayList<SongInfo> songs, int start, int step) {
        if (songs == null || step == 0) return -1;
        for (int i = start; i >= 0 && i < songs.size(); i += step) {
            if (isPlayable(songs.get(i))) return i;
        }
        return -1;
    }

    // -- Category pages (a catalog category read with its filter and sort; PageLoadTask)

    public String categoryId = "";
    public String filterKey = "";
    public String sortKey = "";
    /** Raised for each category page read; the auto-page one (paging on at the end of the list) has its own. */
    public int pageRequestId;
    public int autoPageRequestId;
    public boolean autoPageLoading;

    /** "" for no filter ("all"/"全部" too), else the key as the site names it. */
    public static String normalizeFilter(String key) {
        String value = key == null ? "" : key.trim();
        return isEmptyFilter(value) ? "" : value;
    }

    public static String normalizeSort(String key) {
        String value = key == null ? "" : key.trim();
        return value.equalsIgnoreCase("default") || value.equals("默认") ? "" : value;
    }

    public static boolean isEmptyFilter(String key) {
        String value = key == null ? "" : key.trim();
        return value.isEmpty() || value.equalsIgnoreCase("all") || value.equals("全部");
    }

    /**
     * Whether a category page answer belongs to another filter than the one asked for (the queue
     * it was asked for names a different one): such a page is shown as empty.
     */
    public static boolean isFilteredOut(String filterKey, String queueKey, ArrayList items) {
        if (items == null || items.isEmpty() || queueKey == null || queueKey.isEmpty()) return false;
        String asked = normalizeFilter(filterKey);
        return !asked.isEmpty() && !asked.equals(normalizeFilter(queueKey));
    }

    /** Opens a catalog category on the song list and reads its first page. */
    public void openCategory(String id, String title, String filter, String sort) {
        currentAlbum = null;
        currentAlbumId = "";
        personalPlaylistId = "";
        personalPlaylistName = "";
        categoryId = id == null ? "" : id;
        filterKey = normalizeFilter(filter);
        sortKey = normalizeSort(sort);
        pageCount = 0;
        currentPage = 0;
        showAlbumPage(orDefault(title, "分类"));
        loadCategoryPage(1, false);
    }

    /** Reads page page of the open category (backward: paging up, the last row is selected). */
    public void loadCategoryPage(int page, boolean backward) {
        if (categoryId.isEmpty()) return;
        setBusy(true);
        new PageLoadTask(this, null, Math.max(1, page), categoryId, normalizeFilter(filterKey), normalizeSort(sortKey),
                ++pageRequestId, currentPage, playback, "第" + page + "页", nextPageToken, backward ? -1 : 1,
                screenSession.current()).executeOnExecutor(LIST_LOADER);
    }

    /** Redraws the list and its paging state after a page came in. */
    public void refreshControls() {
        setBusy(false);
        // The page's totals came with it (applyTrackList put them on the queue).
        if (playback != null && playback.songs == playlist) {
            pageCount = Math.max(0, playback.totalPages);
            episodesPerPage = playback.pageSize > 0 ? playback.pageSize : playlist.size();
            episodeCount = Math.max(0, playback.totalCount);
            episodeCountKnown = playback.fixedOrder && playback.totalCount > 0;
        }
        refreshPlaylist(false);
        if (statusView != null) TextSetter.setTextIfChanged(statusView, listDescription());
    }

    /** Speaks a paging message; error also puts it in the status line. */
    public void announceAutoPlay(String message, boolean error) {
        setBusy(false);
        if (error) showStatus(message, true);
        else announce(message);
    }

    public void announcePage(String message) {
        setBusy(false);
        announce(message + "，" + listDescription());
    }

    // -- Reopening the album of a 我听的 record (AlbumRefreshTask)

    /** The queue a resumed record continues in, its index and how many resumes this open made. */
    public PlaybackCallback resumeState;
    public int resumeIndex;
    public int resumeCount;

    /** A queue of the list now open, for a resume to continue in. */
    public PlaybackCallback createResumeState() {
        PlaybackCallback state = new PlaybackCallback(playlist, playIndex, currentAlbum == null ? "" : currentAlbum.source,
                playType, currentAlbum == null ? "" : currentAlbum.kind, Math.max(1, currentPage), playlist.size(), currentAlbum,
                playlist.size(), playlist.size(), Math.max(1, pageCount), true);
        state.personalPlaylistId = personalPlaylistId;
        state.personalPlaylistName = personalPlaylistName;
        return state;
    }

    public static String normalizeId(String id) {
        return id == null ? "" : id.trim();
    }

    /**
     * Where the record's song is in a freshly read list: by its id (or mid), else by the saved
     * song's identity, else fallbackIndex when that row is the same song; -1 when it is gone.
     */
    public static int findRecordIndex(ArrayList<SongInfo> songs, ListenRecord record, SongInfo saved, int fallbackIndex) {
        if (songs == null || songs.isEmpty()) return -1;
        String id = record == null ? "" : normalizeId(record.id);
        String mid = record == null ? "" : normalizeId(record.mid);
        for (int i = 0; i < songs.size(); i++) {
            SongInfo song = songs.get(i);
            if (song == null) continue;
            if (!id.isEmpty() && id.equals(normalizeId(song.id)) || !mid.isEmpty() && mid.equals(normalizeId(song.mid))) return i;
        }
        int index = indexInList(songs, saved);
        if (index >= 0) return index;
        if (saved != null && fallbackIndex >= 0 && fallbackIndex < songs.size()
                && ApiClient.songKey(saved).equals(ApiClient.songKey(songs.get(fallbackIndex)))) return fallbackIndex;
        return -1;
    }

    /**
     * The album could not be read again: the list the record saved comes back (its play
     * context), positioned at the saved song. False when the record saved no list with it.
     */
    public boolean restoreRecordList(ListenRecord record, SongInfo saved) {
        PlaybackCallback context = record == null ? null : playbackOf(record.contextJson);
        if (context == null || context.songs.isEmpty()) return false;
        int index = indexInList(context.songs, saved);
        if (index < 0) index = Math.max(0, Math.min(context.index, context.songs.size() - 1));
        setQueue(context, index);
        if (context.album != null) currentAlbum = context.album;
        return true;
    }

    // -- The TV and radio station search (screen mode 2, page type 18; SearchResultsUpdater)

    /** The page type of the live section now shown (18 the station search). */
    public int pageType;
    public String searchKeyword = "";
    /** The group the station search made, and the group now listed. */
    public ChannelGroup searchGroup;
    public ChannelGroup currentGroup;
    /** Set while the focus should go into the results once they are in; focusTarget is where it was when the search began. */
    public boolean restoreFocusPending;
    public View focusTarget;

    /** A channel's row: its name, and its group when it has one. */
    public static String channelLabel(ChannelInfo channel) {
        if (channel == null) return "";
        String group = channel.groupName == null ? "" : channel.groupName.trim();
        return group.isEmpty() ? channel.name : channel.name + "，" + group;
    }

    /** Whether the live configuration may be read now (a signed-in user; the live permit is checked by the load). */
    public boolean canLoadLiveConfig() {
        return !currentUser().isEmpty();
    }

    /** Puts rows in list; keepPosition leaves the list where it was (rows added below), otherwise it starts at the top. */
    public void setListItems(ListView list, ArrayList rows, boolean keepPosition) {
        if (list == null) return;
        int first = list.getFirstVisiblePosition();
        ArrayList<String> labels = new ArrayList<>();
        for (Object row : rows) labels.add(String.valueOf(row));
        list.setAdapter(new ListRowAdapter(this, this, labels, false));
        if (keepPosition && first < labels.size()) list.setSelection(first);
    }

    /**
     * 电视台和广播搜索: finds the stations of the live catalog whose name holds keyword
     * (SearchResultsUpdater shows them; ItemClickDispatcher kind 1 plays the chosen one).
     */
    public void showChannelSearch(String keyword) {
        final String words = keyword == null ? "" : keyword.trim();
        if (words.isEmpty()) return;
        LinearLayout buttons = showListScreen(VIDEO_SCREEN, "电视台和广播搜索");
        screenMode = 2;
        pageType = 18;
        searchKeyword = words;
        EditText input = new EditText(this);
        input.setText(words);
        input.setSingleLine(true);
        ((LinearLayout) buttons.getParent()).addView(input, 1);
        styleView(input);
        searchBox = input;
        addListButton(buttons, "搜索", v -> showChannelSearch(input.getText().toString()));
        addListButton(buttons, "返回", v -> returnToMainMenu());
        // The focus goes into the results when they come, unless the user moved it meanwhile.
        restoreFocusPending = true;
        focusTarget = focusTracker.lastFocused;
        final int serial = ++searchSerial;
        final ListView list = contentList;
        final long stamp = SessionManager.generation;
        final CatalogView view = catalog;
        LIST_LOADER.execute(() -> {
            java.util.LinkedHashMap<String, ChannelInfo> found = new java.util.LinkedHashMap<>();
            String needle = words.toLowerCase(java.util.Locale.ROOT);
            ArrayList<ChannelGroup> groups = new ArrayList<>();
            if (view != null) {
                groups.addAll(view.categories);
                groups.addAll(view.localAreas);
            }
            for (ChannelGroup group : groups) {
                for (ChannelItem item : group.items) {
                    if (!(item instanceof ChannelInfo) || !item.name.toLowerCase(java.util.Locale.ROOT).contains(needle)) continue;
                    found.putIfAbsent(item.id.isEmpty() ? item.name : item.id, (ChannelInfo) item);
                }
            }
            String empty = found.isEmpty() ? "" : "找到" + found.size() + "个频道";
            mainHandler.post(new SearchResultsUpdater(this, serial, list, words, stamp, true, view, found, "", empty));
        });
    }
