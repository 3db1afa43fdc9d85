import android.widget.ListView;
import java.io.File;
import java.util.ArrayList;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import app.callback.PlayerHolder;
import java.util.function.BooleanSupplier;

    // ---- 直播 (J20): the live catalog, its encrypted cache and the channel pages.

    /**
     * Guards the catalog fields below and the cache's load for a user: app.callback.DispatchRunnable
     * kind 5 checks key and user under it, parses outside it, and publishes under it again.
     */
    public final Object catalogLock = new Object();
    /** The encrypted on-disk cache of the live lines (made on first use; cleared on logout). */
    public volatile CatalogCache catalogCache;
    /** The decoded catalog now shown; catalog is the same view under the name the catalog code uses. */
    public CatalogView catalogView;
    public CatalogView catalog;
    /** The live key the shown catalog was loaded for; catalogSourceKey is the same key. */
    public String catalogKey = "";
    public String catalogSourceKey = "";
    /** The cache's source key (CatalogCache.currentKey) the shown catalog was prepared from. */
    public String catalogCurrentKey = "";
    /** The user the shown catalog belongs to, and when it was loaded (System.currentTimeMillis()). */
    public String catalogUserId = "";
    public long catalogLoadedAt;
    public boolean catalogLoaded;
    /**
     * The key of the live catalog load now wanted. A load started under an older key (the live page
     * reopened, the user changed) publishes nothing.
     */
    public String liveKey = "";

    /** The live config download: its generation (raised per download), attempt (-1 while none runs) and status line. */
    public int liveConfigGeneration;
    public int liveConfigAttempt = -1;
    public String liveConfigStatus = "";
    /** The status line of the live page while it is shown; null otherwise. */
    public TextView liveStatusView;
    /** The channel groups the live page lists. */
    public ArrayList<ChannelGroup> liveGroups = new ArrayList<>();

    /**
     * Set while a request whose text result is handed to a consumer on the main thread is under
     * way (DispatchRunnable kind 7 clears it before handing the text on, so the consumer may start
     * the next one).
     */
    public boolean pendingFlag;

    /** The signed-in user (the phone number the session was opened with); "" when signed out. */
    public String currentUser() {
        return savedToken().isEmpty() ? "" : savedPhone();
    }

    /** Whether key is the live catalog load still wanted. */
    public boolean isActiveKey(String key) {
        return key != null && !key.isEmpty() && key.equals(liveKey);
    }

    /** Whether a parsed catalog may still be published: the activity lives and someone is signed in. */
    public boolean isCatalogUsable() {
        return !isFinishing() && !isDestroyed() && !currentUser().isEmpty();
    }

    /**
     * The catalog cache, made once. Its files live in the app's private folder and are sealed with
     * a key of the Android keystore (c_2 kind 17 = CatalogCache.loadOrCreateKey).
     */
    public CatalogCache catalogCache() {
        CatalogCache cache = catalogCache;
        if (cache == null) {
            synchronized (catalogLock) {
                cache = catalogCache;
                if (cache == null) {
                    File directory = new File(getFilesDir(), "好追");
                    directory.mkdirs();
                    cache = new CatalogCache(new File(directory, "live_catalog.bin"), new ai.onnxruntime.providers.c_2(17));
                    catalogCache = cache;
                }
            }
        }
        return cache;
    }

    /**
     * The catalog cache holding owner's lines (loaded from its sealed file when another user's were
     * in memory), as the line-quality bookkeeping (GuardedSyncTask) writes to it.
     */
    public CatalogCache catalogCache(String owner) {
        CatalogCache cache = catalogCache();
        synchronized (catalogLock) {
            cache.load(owner);
        }
        return cache;
    }

    /** Shows the live config status on the live page, if it is open. */
    public void refreshLiveStatus() {
        TextView status = liveStatusView;
        if (status == null || !status.isAttachedToWindow()) return;
        TextSetter.setTextIfChanged(status, liveConfigStatus);
    }

    /**
     * The group to open the live page on: the one the user last opened (its id is kept in
     * jalnevia_settings "live_group"), else the first; -1 when there is none.
     */
    public int preferredGroupIndex(ArrayList<ChannelGroup> groups) {
        if (groups == null || groups.isEmpty()) return -1;
        String last = getSharedPreferences("jalnevia_settings", MODE_PRIVATE).getString("live_group", "");
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).id.equals(last)) return i;
        }
        return 0;
    }

    /**
     * The live page: the status line and the channel groups, with the preferred group selected and
     * focused. Opening a group lists its channels.
     */
    public void showChannelGroups(int preferred, ArrayList<ChannelGroup> groups) {
        liveGroups = groups == null ? new ArrayList<>() : groups;
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(12), dp(8), dp(12), dp(8));
        TextView title = addLabel(page, "直播");
        title.setAccessibilityHeading(true);
        liveStatusView = addLabel(page, liveConfigStatus);
        liveStatusView.setFocusable(true);
        liveStatusView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        ArrayList<String> rows = new ArrayList<>();
        for (ChannelGroup group : liveGroups) rows.add(group.title + "，" + group.items.size() + " 个频道");
        ListView list = new ListView(this);
        list.setContentDescription("直播频道分类");
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener((AdapterView<?> parent, View row, int position, long id) -> {
            ChannelGroup group = liveGroups.get(position);
            getSharedPreferences("jalnevia_settings", MODE_PRIVATE).edit().putString("live_group", group.id).apply();
            showChannelList(group);
        });
        page.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        addButton(page, "返回").setOnClickListener(v -> returnToMainMenu());
        if (rows.isEmpty()) TextSetter.setTextIfChanged(liveStatusView, liveConfigStatus.isEmpty() ? "暂无可用频道。" : liveConfigStatus);
        contentList = list;
        showPage(page, false, false);
        styleTree(page);
        if (preferred >= 0 && preferred < rows.size()) focusListItem(list, preferred);
        else requestFocusFor(liveStatusView);
    }

    /** The channels of one group; choosing one plays it. */
    public void showChannelList(ChannelGroup group) {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(12), dp(8), dp(12), dp(8));
        TextView title = addLabel(page, "直播 · " + group.title);
        title.setAccessibilityHeading(true);
        ArrayList<String> rows = new ArrayList<>();
        for (ChannelItem channel : group.items) rows.add(channel.name);
        ListView list = new ListView(this);
        list.setContentDescription(group.title + "频道");
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener((AdapterView<?> parent, View row, int position, long id) -> {
            // A catalog line is resolved to its signed play address first (96-p5 openLiveChannel).
            openLiveChannel(group.items.get(position), group);
        });
        // A long press offers 播放 and 选择线路 (94-s4 showChannelMenu, ChoiceClickListener3).
        list.setOnItemLongClickListener((AdapterView<?> parent, View row, int position, long id) -> {
            showChannelMenu(group.items.get(position), group);
            return true;
        });
        page.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        addButton(page, "返回").setOnClickListener(v -> showChannelGroups(indexOfGroup(group), liveGroups));
        if (rows.isEmpty()) addLabel(page, "这个分类暂无频道。");
        contentList = list;
        showPage(page, true, false);
        styleTree(page);
    }

    int indexOfGroup(ChannelGroup group) {
        int index = liveGroups.indexOf(group);
        return index >= 0 ? index : preferredGroupIndex(liveGroups);
    }

    // ---- 我看的: the watch records of the signed-in user, and playing one.

    /** The signed-in user's watch records, newest first as stored; empty when signed out or unreadable. */
    public ArrayList<ListenItem> listItems() {
        String user = currentUser();
        if (user.isEmpty()) return new ArrayList<>();
        try {
            return new WatchProgressStore(this, user).loadItems();
        } catch (RuntimeException unreadable) {
            return new ArrayList<>();
        }
    }

    /**
     * Plays a watch record while stillCurrent holds (the page or login it was chosen on is still
     * the current one); from a record it resumes at the stored position.
     */
    public void playItem(ListenItem item, BooleanSupplier stillCurrent, boolean resume) {
        if (item == null || !stillCurrent.getAsBoolean()) return;
        String url = ApiClient.firstNonBlank(item.mediaUrl, item.url, item.primaryUrl, item.secondaryUrl, item.fallbackUrl);
        if (url.isEmpty()) {
            showToast("这条观看记录没有可播放的地址。");
            return;
        }
        // The app's play address (/api/video/play) is resolved to the stream first (86-lists prepareItem).
        openItem(item, prepareItem(item, stillCurrent, !resume), false);
    }

    /** The status line of the video page while it is shown. */
    public TextView videoStatusView;

    /**
     * The video page: plays url (with the request headers its source wants) from positionMs on the
     * video player, with 暂停/继续 and 返回 (which closes the player and runs onBack).
     */
    public void openVideoPage(String title, String url, java.util.Map<String, String> headers, int positionMs, Runnable onBack) {
        closeVideo();
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(12), dp(8), dp(12), dp(8));
        TextView heading = addLabel(page, title);
        heading.setAccessibilityHeading(true);
        videoStatusView = addLabel(page, "正在加载：" + title);
        videoStatusView.setFocusable(true);
        videoStatusView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        Button pause = addButton(page, "暂停");
        pause.setOnClickListener(v -> {
            PlayerHolder current = player;
            if (current == null) return;
            videoPaused = !videoPaused;
            current.setPlayWhenReady(!videoPaused);
            pause.setText(videoPaused ? "继续" : "暂停");
            TextSetter.setTextIfChanged(videoStatusView, (videoPaused ? "已暂停：" : "正在播放：") + title);
        });
        // 片头片尾 of an episode, and its rule applied while it plays (94-s2).
        addSkipSettingsButton(page);
        // A live channel with several lines can switch between them (96-p5 showLineChooser).
        if (currentChannel != null && title.equals(currentChannel.name) && liveUrls.size() > 1) {
            addButton(page, "切换线路").setOnClickListener(v -> showLineChooser());
        }
        addButton(page, "返回").setOnClickListener(v -> {
            closeVideo();
            onBack.run();
        });
        // The progress bar and the gesture area (79-p6.post).
        attachVideoControls(page);
        showPage(page, true, false);
        styleTree(page);
        videoGeneration++;
        videoActive = true;
        videoPaused = false;
        lastFrameTime = 0;
        frameStalled = false;
        playbackMode = 3;
        // The video player with its watchdogs, recovery and subtitle reader (85-video.post).
        beginVideo(title, url, headers, positionMs);
        if (shakeOrientationEnabled) startShakeDetection();
    }

    /** Closes the video player, if one is open, and leaves fullscreen. */
    public void closeVideo() {
        if (watchRecord != null && player != null) saveWatchRecord(watchRecord, player.getCurrentPosition());
        watchRecord = null;
        videoActive = false;
        videoPaused = false;
        endVideo();
        if (playbackMode == 3) playbackMode = 0;
        setFullscreen(false);
        stopShakeDetection();
        videoStatusView = null;
    }
