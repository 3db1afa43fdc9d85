import java.util.HashSet;

    // ==== P5 (/work/tools/s2/P5.txt): live TV playback (J20 line resolve, routes and switching,
    // replay helpers), the live configuration download that fills the catalog, the broadcast
    // directory (J21) and the helpers of the other files of that list. This part joins with the
    // cycle: it names only post files that compile (LiveLineResolveTask, LiveConfigStatusUpdater,
    // LineChoiceListener, BroadcastLoadTask, ReplayUrlTask, ResolveUrlTask, LiveResolveTask,
    // RouteListRefresher, FanqieCategoryLoader), so those come in with it. 96-p5.post holds what
    // uses the video player of 85-video.post and joins with it.

    // ---- Live channel playback. A channel of the catalog names a catalog line
    // (CatalogCache.baseUrl/api/live/line/<source>/<stream>.m3u8); LiveLineResolveTask asks the live
    // service (POST /api/live/resolve) for its signed play address, then startLivePlayback opens it on
    // the video page. A failed line gives way to the channel's other lines (tryFallback).

    /**
     * The live channel playing (null for a video); its address tells a live line apart. (Moved here
     * from 85-video.post so the live page works with the cycle alone; the video player reads it.)
     */
    public ChannelItem currentChannel;
    /** Guards pendingId (the resolve in flight) between the resolve's end and a new start. */
    public final Object lock = new Object();
    /** The serial of the resolve in flight (0 when none). */
    public long pendingId;
    /** Raised for every channel start: a resolve of an older start publishes nothing. */
    public long liveRequestSerial;
    /** The catalog group (index in liveGroups) and play mode (0 live) the current start belongs to. */
    public int currentSourceId = -1;
    public int currentMode;
    /** The sign-in token the current live start was made with. */
    public String liveToken = "";
    /** A line resolve is under way. */
    public boolean loading;
    /** The resolve failed on the video page and the channel list was shown instead. */
    public boolean fallbackShown;
    /** The group whose channel plays, the resolved lines of that channel and the one playing. */
    public ChannelGroup liveGroup;
    public final ArrayList<String> liveUrls = new ArrayList<>();
    public final ArrayList<String> liveLineNames = new ArrayList<>();
    public int liveLineIndex;
    /** The catalog lines already tried for the channel now starting (each is tried once). */
    public final HashSet<String> triedLines = new HashSet<>();

    /** Whether a resolve started under serial sequence and login epoch is still the one wanted. */
    public static boolean isCurrent(MainActivity activity, long sequence, long epoch) {
        return sequence == activity.liveRequestSerial && epoch == SessionManager.generation
                && !activity.isFinishing() && !activity.isDestroyed();
    }

    /** Whether token is still the sign-in the current live start was made with. */
    public boolean isSamePlaylist(String token) {
        return token != null && !token.isEmpty() && token.equals(liveToken) && token.equals(savedToken());
    }

    /** One call of the live service (through the live permit, LiveUrlUtils.requestLiveConfig). */
    public JSONObject postJson(String method, String path, String token, JSONObject body) throws java.io.IOException {
        JSONObject reply = LiveUrlUtils.requestLiveConfig(method, path, token, body);
        if (reply == null) throw new java.io.IOException("直播服务没有返回内容");
        return reply;
    }

    /** A copy of a channel (its lists copied too), so a resolve result never changes the catalog's channel. */
    public static ChannelInfo createResult(ChannelInfo channel) {
        ChannelInfo copy = new ChannelInfo(channel.name, channel.url, channel.groupName, channel.format, channel.extra);
        copyFields(channel, copy);
        return copy;
    }

    public static ChannelItem copyChannel(ChannelItem channel) {
        ChannelItem copy = new ChannelItem(channel.name, channel.url, channel.referer, channel.origin, channel.userAgent);
        copyFields(channel, copy);
        return copy;
    }

    static void copyFields(ChannelItem from, ChannelItem to) {
        to.id = from.id;
        to.channelId = from.channelId;
        to.key = from.key;
        to.kind = from.kind;
        to.name = from.name;
        to.label = from.label;
        to.url = from.url;
        to.referer = from.referer;
        to.origin = from.origin;
        to.userAgent = from.userAgent;
        to.cookie = from.cookie;
        to.group = from.group;
        to.groupName = from.groupName;
        to.tvgId = from.tvgId;
        to.source = from.source;
        to.format = from.format;
        to.extra = from.extra;
        to.lineSpec = from.lineSpec;
        to.headers = new HashMap<>(from.headers);
        to.urls = new ArrayList<>(from.urls);
        to.backupUrls = new ArrayList<>(from.backupUrls);
        to.fallbackUrls = new ArrayList<>(from.fallbackUrls);
        to.playUrls = new ArrayList<>(from.playUrls);
        to.playNames = new ArrayList<>(from.playNames);
        to.tracks.clear();
        to.tracks.addAll(from.tracks);
    }

    /** When a line was resolved (hour and minute): signed play addresses age, so the chooser says when. */
    public static String nowKey() {
        return new java.text.SimpleDateFormat("HH:mm", Locale.CHINA).format(new java.util.Date());
    }

    /** The name of line index (0-based) in the line chooser. */
    public static String buildPlayName(String group, int index, String resolvedAt) {
        String prefix = group == null || group.trim().isEmpty() ? "" : group.trim() + " ";
        return prefix + "线路" + (index + 1) + (resolvedAt == null || resolvedAt.isEmpty() ? "" : "（" + resolvedAt + " 获取）");
    }

    /** Whether the catalog cache holds the signed-in user's lines (a reload can then find other lines). */
    public boolean isCatalogReady() {
        CatalogCache cache = catalogCache;
        String user = currentUser();
        if (cache == null || user.isEmpty()) return false;
        synchronized (catalogLock) {
            return user.equals(cache.owner) && cache.hasSources();
        }
    }

    /** The request headers a channel's source wants. */
    public static java.util.HashMap<String, String> liveHeaders(ChannelItem channel) {
        java.util.HashMap<String, String> headers = new java.util.HashMap<>(channel.headers);
        if (!channel.referer.isEmpty()) headers.put("Referer", channel.referer);
        if (!channel.origin.isEmpty()) headers.put("Origin", channel.origin);
        if (!channel.userAgent.isEmpty()) headers.put("User-Agent", channel.userAgent);
        if (!channel.cookie.isEmpty()) headers.put("Cookie", channel.cookie);
        return headers;
    }

    /** A channel chosen on the live page (group is the list it was chosen in): its first line is resolved. */
    public void openLiveChannel(ChannelItem channel, ChannelGroup group) {
        if (channel == null) return;
        if (currentUser().isEmpty()) {
            showMessage("请先登录后再看直播。");
            return;
        }
        liveGroup = group;
        triedLines.clear();
        fallbackShown = false;
        int groupIndex = group == null ? -1 : liveGroups.indexOf(group);
        if (channel.url.isEmpty() || PlaylistParser.isChannelSourceHost(channel.url)) {
            // A public channel (no catalog line): its addresses are looked up in the public playlist sources.
            openPublicChannel(channel);
        } else if (!startLiveResolve(channel, channel.url, groupIndex, true)) {
            // Not a catalog line (a list of another source): it plays as it is.
            liveUrls.clear();
            liveUrls.add(channel.url);
            liveLineNames.clear();
            liveLineNames.add(buildPlayName(channel.group, 0, ""));
            liveLineIndex = 0;
            currentChannel = channel;
            openVideoPage(channel.name, channel.url, liveHeaders(channel), 0, this::returnToLiveList);
        }
    }

    /**
     * Starts resolving one catalog line of channel (LiveLineResolveTask). False when lineUrl is no
     * catalog line or was tried already for this channel.
     */
    public boolean startLiveResolve(ChannelItem channel, String lineUrl, int groupIndex, boolean autoPlay) {
        String prefix = catalogCache().baseUrl + "/api/live/line/";
        if (lineUrl == null || !lineUrl.startsWith(prefix) || !triedLines.add(lineUrl)) return false;
        ChannelInfo info = new ChannelInfo(channel.name, lineUrl, channel.group, channel.format, channel.extra);
        copyFields(channel, info);
        info.url = lineUrl;
        info.id = ApiClient.firstNonBlank(channel.tvgId, channel.name);
        // The line and the channel key the catalog check reads again when the address comes back.
        info.kind = lineUrl;
        info.key = channel.name;
        info.lineSpec = catalogCache().resolveSegmentUrl(lineUrl, info.key);
        ArrayList<String> lines = new ArrayList<>();
        lines.add(lineUrl);
        long serial = ++liveRequestSerial;
        synchronized (lock) {
            pendingId = serial;
        }
        currentSourceId = groupIndex;
        currentMode = 0;
        liveToken = savedToken();
        loading = true;
        setBusy(true);
        showMessage("正在获取直播地址：" + channel.name);
        new LiveLineResolveTask(this, info, lines, liveToken, serial, SessionManager.generation, groupIndex, currentMode,
                playbackMode, autoPlay).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        return true;
    }

    /**
     * After a failed resolve: the live configuration is read again after delayMs (the line may
     * have left the catalog), saying so when announce is set.
     */
    public void reloadChannel(ChannelItem channel, boolean announce, long delayMs) {
        if (announce && channel != null) showMessage("正在同步直播配置：" + channel.name);
        mainHandler.postDelayed(() -> {
            if (!isFinishing() && !isDestroyed() && liveConfigAttempt < 0) startLiveConfigDownload();
        }, Math.max(0L, delayMs));
    }

    /**
     * Tries the channel's next catalog line (its fallback lines, each once). True when one is
     * being resolved; startUrl (null for none) is a line to try first.
     */
    public boolean tryFallback(ChannelItem channel, ArrayList urls, boolean autoPlay, String startUrl) {
        if (channel == null) return false;
        ArrayList<String> candidates = new ArrayList<>();
        if (startUrl != null) candidates.add(startUrl);
        candidates.addAll(channel.fallbackUrls);
        if (urls != null) for (Object url : urls) candidates.add(String.valueOf(url));
        for (String line : candidates) {
            if (triedLines.contains(line)) continue;
            if (startLiveResolve(channel, line, currentSourceId, autoPlay)) {
                logEvent(this, "live_line_fallback", "channel=" + channel.name + ", line=" + describeMedia(line));
                return true;
            }
        }
        return false;
    }

    /** The resolve failed while the video page was shown: the page closes and the channel list comes back. */
    public void showFallback() {
        closeVideo();
        returnToLiveList();
    }

    /** Back from a live channel: its group's channel list, else the live page. */
    public void returnToLiveList() {
        livePageOpen = false;
        if (liveGroup != null) showChannelList(liveGroup);
        else showChannelGroups(preferredGroupIndex(liveGroups), liveGroups);
    }

    /**
     * Plays a resolved channel: urls are its playable lines (names in channel.playNames), startUrl
     * the one to start on (null: the first). autoPlay false opens it paused.
     */
    public void startLivePlayback(ChannelItem channel, ArrayList<String> urls, boolean autoPlay, String startUrl) {
        if (channel == null || urls == null || urls.isEmpty()) {
            showMessage("暂无可用直播线路");
            return;
        }
        liveUrls.clear();
        liveUrls.addAll(urls);
        liveLineNames.clear();
        for (int i = 0; i < urls.size(); i++) {
            liveLineNames.add(i < channel.playNames.size() ? channel.playNames.get(i) : buildPlayName(channel.group, i, ""));
        }
        liveLineIndex = Math.max(0, startUrl == null ? 0 : urls.indexOf(startUrl));
        currentChannel = channel;
        setBusy(false);
        loading = false;
        liveRetryInProgress = false;
        if (recoveringChannel == null || !recoveringChannel.name.equals(channel.name)) {
            liveRecoveryBlocked = false;
            liveRecovering = false;
        }
        openVideoPage(channel.name, urls.get(liveLineIndex), liveHeaders(channel), 0, this::returnToLiveList);
        beginLineAttempt(channel, urls.get(liveLineIndex));
        livePageOpen = true;
        if (!autoPlay && player != null) {
            videoPaused = true;
            player.setPlayWhenReady(false);
        }
        logEvent(this, "live_play", "channel=" + channel.name + ", lines=" + urls.size() + ", media=" + describeMedia(urls.get(liveLineIndex)));
    }

    /** The line playing (index in liveUrls), -1 when no channel plays. */
    public int currentLine() {
        return currentChannel == null || liveUrls.isEmpty() ? -1 : liveLineIndex;
    }

    /** The position of the playing channel in its group, -1 when it is not in one. */
    public int currentIndex() {
        if (currentChannel == null || liveGroup == null) return -1;
        for (int i = 0; i < liveGroup.items.size(); i++) {
            if (liveGroup.items.get(i).name.equals(currentChannel.name)) return i;
        }
        return -1;
    }

    /** Switches the playing channel (index in its group) to line; announce says which line now plays. */
    public void switchLine(int line, int index, boolean announce) {
        ChannelItem channel = currentChannel;
        if (channel == null || line < 0 || line >= liveUrls.size()) return;
        if (liveGroup != null && index >= 0 && index < liveGroup.items.size() && !liveGroup.items.get(index).name.equals(channel.name)) return;
        liveLineIndex = line;
        openVideoPage(channel.name, liveUrls.get(line), liveHeaders(channel), 0, this::returnToLiveList);
        beginLineAttempt(channel, liveUrls.get(line));
        if (announce) showToast("已切换到" + (line < liveLineNames.size() ? liveLineNames.get(line) : "线路" + (line + 1)));
    }

    /** 切换线路: the chooser of the playing channel's lines (LineChoiceListener switches). */
    public void showLineChooser() {
        if (currentChannel == null || liveUrls.size() < 2) {
            showToast("当前频道只有一条线路。");
            return;
        }
        ArrayList<Integer> indexes = new ArrayList<>();
        String[] labels = new String[liveUrls.size()];
        for (int i = 0; i < liveUrls.size(); i++) {
            indexes.add(i);
            labels[i] = (i < liveLineNames.size() ? liveLineNames.get(i) : "线路" + (i + 1)) + (i == liveLineIndex ? "（当前）" : "");
        }
        AlertDialog dialog = dialogBuilder(null).setTitle("切换线路").setItems(labels, new LineChoiceListener(this, indexes))
                .setNegativeButton("取消", null).create();
        showDialog(dialog);
    }

    // ---- Line quality (J20): how each catalog line did on the video page goes into the user's
    // catalog cache (CatalogCache.quality, a RequestScoreTable; GuardedSyncTask writes it), which
    // checkRoutes sorts a channel's routes by. A line's key is resolveSegmentUrl(line, channel
    // name): the 64-hex key startLiveResolve gives the resolved channel (lineSpec).

    /** A catalog line started on the video page, and what became of it. */
    public static final class LineAttempt {
        /** The catalog line, the channel name it was keyed with and its quality key. */
        public final String line;
        public final String channel;
        public final String key;
        /** Who watched it (the cache's owner), under which sign-in. */
        public final String user;
        public final String token;
        public final int revision;
        /** SystemClock.elapsedRealtime() when the line was opened. */
        public final long startedAt;
        /** The stable check of the line's latest player start (startLiveStableCheck). */
        public RequestScoreTable.BurstDetector detector;
        public boolean succeeded;
        public boolean failed;

        public LineAttempt(String line, String channel, String key, String user, String token, int revision, long startedAt) {
            this.line = line;
            this.channel = channel;
            this.key = key;
            this.user = user;
            this.token = token;
            this.revision = revision;
            this.startedAt = startedAt;
        }
    }

    /** The catalog line playing now (null when what plays is no catalog line). */
    public LineAttempt lineAttempt;

    /** The video page opened playUrl of channel: when it is a catalog line, its outcome will be recorded. */
    public void beginLineAttempt(ChannelItem channel, String playUrl) {
        lineAttempt = null;
        String user = currentUser();
        String line = catalogLineOf(channel, playUrl);
        if (user.isEmpty() || line.isEmpty()) return;
        String key = catalogCache().resolveSegmentUrl(line, channel.name);
        if (key.isEmpty()) return;
        lineAttempt = new LineAttempt(line, channel.name, key, user, savedToken(), (int) sessionGeneration,
                android.os.SystemClock.elapsedRealtime());
    }

    /**
     * The catalog line a play address of channel was resolved from ("" when none): its route in the
     * channel's last resolve of all lines (the keys of liveRoutes), else the one line the channel was
     * resolved from (LiveLineResolveTask keeps it in kind, its address in url).
     */
    public String catalogLineOf(ChannelItem channel, String playUrl) {
        if (channel == null || playUrl == null) return "";
        RouteGroup group = loadRouteGroup(channel);
        if (group != null) {
            int index = group.urls.indexOf(playUrl);
            if (index >= 0 && index < group.keys.size()) return group.keys.get(index);
        }
        String prefix = catalogCache().baseUrl + "/api/live/line/";
        return channel.kind.startsWith(prefix) && playUrl.equals(channel.url) ? channel.kind : "";
    }

    /** A new stable check started for the line playing: its trip is what counts as the line having played. */
    public void watchLineAttempt(RequestScoreTable.BurstDetector detector) {
        LineAttempt attempt = lineAttempt;
        if (attempt != null) attempt.detector = detector;
    }

    /**
     * The line playing reached stable play (its stable check tripped: LiveStableCheck then says
     * 直播正在播放 on the page): recorded once as a success, with the time from opening it.
     */
    public void recordLineStable() {
        LineAttempt attempt = lineAttempt;
        if (attempt == null || attempt.succeeded || attempt.detector == null || !attempt.detector.tripped) return;
        attempt.succeeded = true;
        recordLineOutcome(attempt, true, android.os.SystemClock.elapsedRealtime() - attempt.startedAt);
    }

    /** The line playing failed (error, timeout, stall or end; reason for the log): recorded once as a failure. */
    public void recordLineFailure(String reason) {
        LineAttempt attempt = lineAttempt;
        if (attempt == null || attempt.failed) return;
        attempt.failed = true;
        logEvent(this, "live_line_failed", "channel=" + attempt.channel + ", reason=" + reason + ", line=" + describeMedia(attempt.line));
        recordLineOutcome(attempt, false, android.os.SystemClock.elapsedRealtime() - attempt.startedAt);
    }

    /**
     * Writes the outcome on a worker (GuardedSyncTask): only while the same user is signed in under
     * the same session, and while the line still has the key it started with in the catalog (or,
     * when the catalog lost it, as the playing channel names it).
     */
    void recordLineOutcome(LineAttempt attempt, boolean success, long elapsedMs) {
        String keyNow = catalogCache().resolveSegmentUrl(attempt.line, attempt.channel);
        ChannelItem playing = currentChannel;
        String keyNamed = playing != null && attempt.line.equals(playing.kind) ? playing.lineSpec : "";
        android.os.AsyncTask.THREAD_POOL_EXECUTOR.execute(new GuardedSyncTask(this,
                new SessionMatchSupplier(this, attempt.revision, attempt.user, attempt.user, attempt.token),
                attempt.key, keyNow, keyNamed, attempt.user, success, Math.max(0L, elapsedMs), System.currentTimeMillis()));
    }

    // ---- The live configuration download (J20): the catalog manifest through the live permit,
    // each changed source's playlist, the cache saved (sealed) and the channel view prepared from
    // it; then DispatchRunnable kind 5 publishes the view and UiTask kind 9 shows it.

    /** 直播: opens the live page (the cached catalog at once) and reads the live configuration again. */
    public void openLivePage() {
        String user = currentUser();
        if (user.isEmpty()) {
            showMessage("请先登录后再看直播。");
            return;
        }
        String key = user + "#" + System.currentTimeMillis();
        synchronized (catalogLock) {
            liveKey = key;
        }
        liveGroup = null;
        CatalogView shown = catalogView != null && user.equals(catalogUserId) ? catalogView : null;
        liveConfigStatus = "正在读取直播配置，请稍候……";
        showChannelGroups(shown == null ? -1 : preferredGroupIndex(shown.categories), shown == null ? new ArrayList<>() : shown.categories);
        // The sealed cache of this user is read and shown first (kind 5), then the download runs.
        LIST_LOADER.execute(new app.callback.DispatchRunnable(this, key, user, 5));
        startLiveConfigDownload();
    }

    /** Starts the live configuration download for the current live key, unless one runs. */
    public void startLiveConfigDownload() {
        final String user = currentUser();
        final String key = liveKey;
        final String token = savedToken();
        if (user.isEmpty() || token.isEmpty() || !isActiveKey(key)) return;
        final int generation = ++liveConfigGeneration;
        liveConfigAttempt = generation;
        LIST_LOADER.execute(() -> downloadLiveConfig(generation, key, user, token));
    }

    /** The download itself (worker thread). Progress and the end go to the main thread. */
    void downloadLiveConfig(int generation, String key, String user, String token) {
        Exception error = null;
        try (NetworkUtils.DeadlineScope ignored = NetworkUtils.open(120000L)) {
            mainHandler.post(new LiveConfigStatusUpdater(generation, -1, 0, this, key));
            JSONObject manifest = postJson("GET", "/api/live/catalog", token, null);
            CatalogCache cache = catalogCache(user);
            cache.applyManifest(manifest);
            JSONArray sources = cache.copySources();
            ArrayList<String> wanted = new ArrayList<>();
            for (int i = 0; i < sources.length(); i++) {
                String id = sources.getJSONObject(i).optString("id");
                if (cache.needsRefresh(id)) wanted.add(id);
            }
            for (int i = 0; i < wanted.size(); i++) {
                if (generation != liveConfigGeneration || !user.equals(currentUser())) return;
                mainHandler.post(new LiveConfigStatusUpdater(generation, wanted.size(), i, this, key));
                JSONObject reply = (JSONObject) new RequestCallable3(this, wanted.get(i), token, 0).call();
                cache.applyCatalogResponse(reply.getString("sourceId"), reply.getJSONObject("response"));
            }
            mainHandler.post(new LiveConfigStatusUpdater(generation, 0, 0, this, key));
            String sourceKey = cache.currentKey();
            // setPrepared seals the cache with the view (the sources were saved as they came).
            cache.setPrepared(sourceKey, prepareCatalog(cache.copySources(), cache.baseUrl));
        } catch (Exception e) {
            error = e;
            logEvent(this, "live_config_failed", "error=" + describeError(e));
        }
        mainHandler.post(new RecognitionTask(this, generation, user, error, 2));
        if (error != null) {
            // RecognitionTask says it retries: again in 30 s while the live page is still shown
            // for the same load and nothing else runs.
            mainHandler.postDelayed(() -> {
                TextView status = liveStatusView;
                if (isActiveKey(key) && liveConfigAttempt < 0 && status != null && status.isAttachedToWindow()) startLiveConfigDownload();
            }, 30000L);
        }
        // The prepared view (if the download made one) is published like the cached one.
        if (error == null) new app.callback.DispatchRunnable(this, key, user, 5).run();
    }

    /**
     * The channel view (CatalogJsonCodec format 2) of the catalog's sources: every playlist entry
     * is a line; a channel (by name) has the lines of all sources, its first line plays and the
     * others are its fallbacks; categories follow the playlists' group-title. An entry with no
     * address (CatalogCache takes only line addresses) is a public channel: it is listed with an
     * empty address (CatalogJsonCodec accepts one), which openLiveChannel looks up in the public
     * playlist sources.
     */
    public static JSONObject prepareCatalog(JSONArray sources, String baseUrl) throws JSONException {
        JSONArray lines = new JSONArray();
        java.util.LinkedHashMap<String, JSONArray> byName = new java.util.LinkedHashMap<>();
        java.util.LinkedHashMap<String, ChannelItem> channels = new java.util.LinkedHashMap<>();
        java.util.LinkedHashMap<String, ArrayList<ChannelItem>> groups = new java.util.LinkedHashMap<>();
        for (int s = 0; s < sources.length(); s++) {
            JSONObject source = sources.getJSONObject(s);
            String id = source.optString("id");
            if (!source.optBoolean("available", true)) continue;
            String name = "";
            String group = "";
            for (String raw : source.optString("playlist").split("\n")) {
                String line = raw.trim();
                if (line.startsWith("#EXTINF")) {
                    // The entry before this one never got an address: a public channel.
                    addPublicChannel(name, group, channels, groups);
                    // The entry's title (after the last comma) and group-title, as PlaylistParser reads them.
                    PlaylistParser.ExtInfo info = PlaylistParser.parseExtInf(line, false);
                    name = info.displayName;
                    group = info.groupTitle;
                    continue;
                }
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (!name.isEmpty() && line.startsWith(baseUrl + "/api/live/line/" + id + "/")) {
                    String groupName = group.isEmpty() ? "其他" : group;
                    lines.put(new JSONArray().put(id + ":" + lines.length()).put(name).put(line).put("").put("").put("")
                            .put("").put(groupName).put("").put(new JSONArray().put(id).put("").put("").put(line)));
                    JSONArray indexes = byName.get(name);
                    if (indexes == null) byName.put(name, indexes = new JSONArray());
                    indexes.put(lines.length() - 1);
                    ChannelItem channel = channels.get(name);
                    if (channel == null) {
                        channel = new ChannelItem(name, line, "", "", "");
                        channel.group = groupName;
                        channels.put(name, channel);
                        ArrayList<ChannelItem> members = groups.get(groupName);
                        if (members == null) groups.put(groupName, members = new ArrayList<>());
                        members.add(channel);
                    } else if (channel.url.isEmpty()) {
                        // Listed as a public channel by an earlier source: this line is its own.
                        channel.url = line;
                    } else {
                        channel.fallbackUrls.add(line);
                    }
                }
                name = "";
                group = "";
            }
            addPublicChannel(name, group, channels, groups);
        }
        ArrayList<ChannelGroup> categories = new ArrayList<>();
        int index = 0;
        for (java.util.Map.Entry<String, ArrayList<ChannelItem>> entry : groups.entrySet()) {
            categories.add(new ChannelGroup("g" + (index++), entry.getKey(), entry.getValue()));
        }
        JSONObject channelMap = new JSONObject();
        for (java.util.Map.Entry<String, JSONArray> entry : byName.entrySet()) channelMap.put(entry.getKey(), entry.getValue());
        return new JSONObject().put("format", 2).put("lines", lines).put("channels", channelMap).put("areas", new JSONObject())
                .put("categories", CatalogJsonCodec.encodeCategories(categories)).put("localAreas", new JSONArray());
    }

    /** A catalog entry without an address, listed as a public channel unless the name has lines already. */
    static void addPublicChannel(String name, String group, java.util.LinkedHashMap<String, ChannelItem> channels,
            java.util.LinkedHashMap<String, ArrayList<ChannelItem>> groups) {
        if (name.isEmpty() || channels.containsKey(name)) return;
        String groupName = group.isEmpty() ? "其他" : group;
        ChannelItem channel = new ChannelItem(name, "", "", "", "");
        channel.group = groupName;
        channels.put(name, channel);
        ArrayList<ChannelItem> members = groups.get(groupName);
        if (members == null) groups.put(groupName, members = new ArrayList<>());
        members.add(channel);
    }

    // ---- 广播 (J21): the broadcast directory by region (RadioCatalog's sealed blob), read off the
    // main thread by BroadcastLoadTask; a station plays like a channel (its addresses are its lines).

    /** Raised for each region read, so only the latest one shows its stations. */
    public long broadcastGeneration;
    /** 2 while the broadcast page lists a region (ReaderStillActiveCondition compares it too); 0 otherwise. */
    public int broadcastMode;
    /** The region (index in RadioCatalog.regions) the broadcast page shows. */
    public int broadcastRegion = -1;
    /** The stations of the region shown. */
    public ChannelGroup channelGroup;

    /** 广播: the regions of the broadcast directory. */
    public void openRadioPage() {
        broadcastMode = 0;
        broadcastRegion = -1;
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(12), dp(8), dp(12), dp(8));
        TextView title = addLabel(page, "广播");
        title.setAccessibilityHeading(true);
        addRadioSearch(page);
        ArrayList<String> rows = new ArrayList<>();
        for (RadioCatalog.CatalogRegion region : RadioCatalog.regions) rows.add(region.name + "，" + region.count + " 个电台");
        ListView list = new ListView(this);
        list.setContentDescription("广播地区");
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener((AdapterView<?> parent, View row, int position, long id) -> openRadioRegion(position));
        page.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        addButton(page, "返回").setOnClickListener(v -> returnToMainMenu());
        contentList = list;
        showPage(page, false, false);
        styleTree(page);
    }

    /** Reads the stations of region index (BroadcastLoadTask) and lists them when they come. */
    public void openRadioRegion(int index) {
        if (index < 0 || index >= RadioCatalog.regions.length) return;
        broadcastMode = 2;
        broadcastRegion = index;
        long generation = ++broadcastGeneration;
        announce("正在读取广播目录：" + RadioCatalog.regions[index].name);
        new BroadcastLoadTask(this, RadioCatalog.regions[index].name, generation, SessionManager.generation, contentList, index)
                .executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The stations of one region as a channel group (worker thread); cancelled answers true once
     * the read is no longer wanted (RadioCatalog then stops).
     */
    public static ChannelGroup loadChannelGroup(MainActivity activity, String region, java.util.function.BooleanSupplier cancelled) {
        ArrayList<ChannelItem> items = new ArrayList<>();
        for (RadioCatalog.Station station : RadioCatalog.loadStations(activity, region, cancelled)) {
            if (station.urls.isEmpty()) continue;
            ChannelItem channel = new ChannelItem(station.name, station.urls.get(0), "", "", "");
            channel.urls = new ArrayList<>(station.urls);
            channel.backupUrls = new ArrayList<>(station.urls.subList(1, station.urls.size()));
            channel.group = region;
            channel.groupName = region;
            channel.kind = "radio";
            channel.source = "radio";
            items.add(channel);
        }
        return new ChannelGroup("radio:" + region, region, items);
    }

    /** The stations of the region read; choosing one plays it (its addresses are the lines to switch between). */
    public void showChannelGroup(ChannelGroup group) {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(12), dp(8), dp(12), dp(8));
        TextView title = addLabel(page, "广播 · " + group.title);
        title.setAccessibilityHeading(true);
        ArrayList<String> rows = new ArrayList<>();
        for (ChannelItem station : group.items) rows.add(station.name);
        ListView list = new ListView(this);
        list.setContentDescription(group.title + "电台");
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener((AdapterView<?> parent, View row, int position, long id) -> {
            ChannelItem station = group.items.get(position);
            liveGroup = null;
            ChannelItem playing = copyChannel(station);
            for (int i = 0; i < playing.urls.size(); i++) playing.playNames.add(buildPlayName("", i, ""));
            playRadioStation(playing);
        });
        page.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        addButton(page, "返回").setOnClickListener(v -> openRadioPage());
        if (rows.isEmpty()) addLabel(page, "这个地区暂无电台。");
        contentList = list;
        showPage(page, true, false);
        styleTree(page);
        // The list just made is the one later reads compare against.
        broadcastMode = 2;
    }

    // ---- 回看 / 时移 (J20): a past programme of a channel through the replay relay.

    /** A replay to open: the relay's channel id and the programme's start and end (epoch ms). */
    public static final class ReplayRecord {
        public String channel = "";
        public String title = "";
        public long startMillis;
        public long endMillis;
    }

    /** The replay relay and its plain-HTTP twin; the time-shift check runs against the same two. */
    public static final String primaryApi = "https://relay.stream-host.example/ptv/ftv.php";
    public static final String secondaryApi = "http://relay.stream-host.example/ptv/ftv.php";
    public static final String timeshiftApi = primaryApi;
    public static final String timeshiftFallbackApi = secondaryApi;

    /** Which relay an address is, for the log. */
    public static String apiLabel(String api) {
        return api == null ? "" : api.startsWith("https:") ? "relay_https" : api.startsWith("http:") ? "relay_http" : maskUrl(api);
    }

    /**
     * The replay addresses of channel on the relay api (ReplayUrlTask adds the time range). The
     * relay must be one the playlist rules accept.
     */
    public static ArrayList<String> fetchPlayUrls(android.content.Context context, String channel, String api) throws java.io.IOException {
        if (!PlaylistParser.isPlayableUrl(api)) throw new java.io.IOException("回看接口无效");
        ArrayList<String> urls = new ArrayList<>();
        urls.add(api + "?id=" + java.net.URLEncoder.encode(channel, "UTF-8"));
        return urls;
    }

    /** The relay's time-shift answer ({ack, play, status}) for channel from startMillis; check asks without the stream. */
    public static JSONObject fetchTimeshift(android.content.Context context, String channel, String api, long startMillis, boolean check)
            throws java.io.IOException, JSONException {
        NetworkUtils.checkCurrent();
        String url = api + "?id=" + java.net.URLEncoder.encode(channel, "UTF-8") + "&starttime=" + (startMillis / 1000L) + (check ? "&check=1" : "");
        return new JSONObject(ApiClient.fetchText(url, null));
    }

    /** Adds the non-blank addresses of found to urls, each once. */
    public static void addResults(ArrayList<String> urls, ArrayList<String> found) {
        if (found == null) return;
        for (String url : found) addUrl(url, urls);
    }

    public static void addUrl(String url, ArrayList<String> urls) {
        String value = url == null ? "" : url.trim();
        if (!value.isEmpty() && !urls.contains(value)) urls.add(value);
    }


    // ---- Official resolve (all catalog lines of a channel at once, as routes to choose from):
    // ResolveUrlTask (a channel's first resolve) and LiveResolveRetryTask (again, after the player
    // gave up on every line). Each route is one resolved play address.

    /** Raised for each official resolve/retry of the live page, so only the latest one acts. */
    public int liveResolveGeneration;
    /** The video page shows a channel of the live page (set by startLivePlayback, cleared by closing it). */
    public boolean livePageOpen;
    /**
     * Picture recovery of the live channel (96-p5.post tryRecoverVideoOutput): its serial, the
     * channel it is for, whether it runs, and whether the live permit refused it (no more tries
     * for this channel; the output watchdog stops too).
     */
    public int liveRecoveryId;
    public ChannelItem recoveringChannel;
    public boolean liveRecovering;
    public boolean liveRecoveryBlocked;
    /** A resolve retry runs; retries stopped for this channel (until it is opened again). */
    public boolean liveRetryInProgress;
    public boolean liveRetryStopped;
    /** The route chooser shown (RouteListRefresher refreshes it while it is). */
    public AlertDialog routeDialog;
    /** The last resolve of each channel (by name), what the route chooser lists. */
    public final HashMap<String, RouteGroup> liveRoutes = new HashMap<>();
    /** The route the user picked per channel in this run (the chooser is not asked again). */
    public final HashMap<String, Integer> chosenRoutes = new HashMap<>();

    /** The catalog lines of a channel: its line and its fallback lines, each once. */
    public ArrayList<String> catalogLines(ChannelItem channel) {
        String prefix = catalogCache().baseUrl + "/api/live/line/";
        ArrayList<String> lines = new ArrayList<>();
        ArrayList<String> all = new ArrayList<>();
        all.add(channel.url);
        all.addAll(channel.fallbackUrls);
        for (String line : all) {
            if (line != null && line.startsWith(prefix) && !lines.contains(line)) lines.add(line);
        }
        return lines;
    }

    /**
     * Resolves every catalog line of channel through the live service (worker thread). The group's
     * urls are the playable addresses, routes their names, keys the lines they came from.
     */
    public static RouteGroup resolveLiveRoutes(MainActivity activity, ChannelItem channel) throws java.io.IOException, JSONException {
        ArrayList<String> lines = activity.catalogLines(channel);
        if (lines.isEmpty()) throw new java.io.IOException("当前频道没有直播线路");
        String prefix = activity.catalogCache().baseUrl + "/api/live/line/";
        JSONArray request = new JSONArray();
        for (String line : lines) {
            String[] parts = line.substring(prefix.length()).split("/");
            request.put(new JSONObject().put("source", parts[0]).put("line", parts[1].replace(".m3u8", "")));
        }
        JSONArray answer = activity.postJson("POST", "/api/live/resolve", activity.savedToken(), new JSONObject().put("lines", request)).getJSONArray("lines");
        if (answer.length() != request.length()) throw new java.io.IOException("直播地址返回不完整");
        RouteGroup group = new RouteGroup();
        group.type = "official";
        group.name = channel.name;
        group.format = "hls";
        group.referer = channel.referer;
        group.userAgent = channel.userAgent;
        group.headers = liveHeaders(channel);
        String resolvedAt = nowKey();
        for (int i = 0; i < answer.length(); i++) {
            JSONObject line = answer.getJSONObject(i);
            if (!request.getJSONObject(i).getString("source").equals(line.optString("source"))
                    || !request.getJSONObject(i).getString("line").equals(line.optString("line"))) {
                throw new java.io.IOException("直播线路不匹配");
            }
            String url = line.optString("url");
            // An empty address is a line the service no longer has; a foreign one is refused.
            if (url.isEmpty() || !LiveUrlUtils.isPlayUrlForLine(lines.get(i), url)) continue;
            group.urls.add(url);
            group.keys.add(lines.get(i));
            group.routes.add(buildPlayName(channel.group, i, resolvedAt));
        }
        return group;
    }

    /** Keeps the resolve of channel for its route chooser (null results are not kept). */
    public static void cacheLiveRoutes(MainActivity activity, ChannelItem channel, RouteGroup group) {
        if (channel == null || group == null) return;
        synchronized (activity.liveRoutes) {
            activity.liveRoutes.put(channel.name, group);
        }
    }

    /** Logs the addresses a resolve gave for channel (why: reason). */
    public void recordRouteAttempt(ChannelItem channel, String reason, ArrayList<String> urls) {
        StringBuilder first = new StringBuilder();
        for (int i = 0; i < Math.min(3, urls.size()); i++) first.append(i == 0 ? "" : " | ").append(maskUrl(urls.get(i)));
        logEvent(this, "live_route_attempt", "channel=" + channel.name + ", reason=" + reason + ", count=" + urls.size() + ", urls=" + first);
    }

    /**
     * Whether resolved routes must not be played: the live page closed or another channel plays
     * meanwhile, or the catalog dropped the channel's first line.
     */
    public static boolean rejectResolvedRoutes(MainActivity activity, ChannelItem channel, RouteGroup group) {
        if (activity.isFinishing() || activity.isDestroyed()) return true;
        ChannelItem playing = activity.currentChannel;
        if (playing != null && !playing.name.equals(channel.name)) return true;
        if (!group.keys.isEmpty() && activity.catalogCache().resolveSegmentUrl(group.keys.get(0), channel.name).isEmpty()) {
            activity.showNotice("直播配置已更新，请重新选择频道。");
            return true;
        }
        return false;
    }

    /** Says on the live page and the video page how the channel's reconnect stands. */
    public void refreshLiveState() {
        String text = liveRetryInProgress ? "正在重新获取直播地址……" : liveRetryStopped ? "直播已停止重试，请返回后重新打开频道。" : "";
        if (!text.isEmpty() && videoStatusView != null) TextSetter.setTextIfChanged(videoStatusView, text);
        if (!text.isEmpty()) {
            liveConfigStatus = text;
            refreshLiveStatus();
        }
    }

    /**
     * After the player gave up on every line: the channel's lines are resolved again once
     * (LiveResolveRetryTask). False when that is not possible.
     */
    public boolean retryLiveResolve() {
        ChannelItem channel = currentChannel;
        if (channel == null || !livePageOpen || liveRetryInProgress || liveRetryStopped || catalogLines(channel).isEmpty()) return false;
        liveRetryInProgress = true;
        refreshLiveState();
        ChannelInfo info = new ChannelInfo(channel.name, channel.url, channel.groupName, channel.format, channel.extra);
        copyFields(channel, info);
        new LiveResolveRetryTask(this, info, ++liveResolveGeneration, 1).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        return true;
    }

    /** Whether the route chooser of channel should be asked before playing (several routes, none picked yet). */
    public static boolean needsRouteCheck(ChannelItem channel, RouteGroup group) {
        return group != null && group.urls.size() > 1 && group.routes.size() == group.urls.size();
    }

    /** The chooser's rows: 自动选择 first (when auto), then the routes. */
    public static ArrayList<String> routeLabels(RouteGroup group, boolean auto) {
        ArrayList<String> labels = new ArrayList<>();
        if (auto) labels.add("自动选择线路");
        if (group != null) labels.addAll(group.routes);
        return labels;
    }

    /** The routes the chooser lists for channel: its last resolve. */
    public RouteGroup loadRouteGroup(ChannelItem channel) {
        synchronized (liveRoutes) {
            return channel == null ? null : liveRoutes.get(channel.name);
        }
    }

    /** Whether key names the channel that plays (or is being resolved). */
    public boolean isChannelCurrent(String key) {
        ChannelItem channel = currentChannel;
        return key != null && channel != null && key.equals(channel.name);
    }

    /** Plays route index of group for channel. */
    public void playRoute(ChannelItem channel, RouteGroup group, int index) {
        if (group == null || index < 0 || index >= group.urls.size()) return;
        ChannelItem resolved = copyChannel(channel);
        resolved.url = group.urls.get(index);
        resolved.urls = new ArrayList<>(group.urls);
        resolved.playNames = new ArrayList<>(group.routes);
        startLivePlayback(resolved, group.urls, true, group.urls.get(index));
    }

    /**
     * The routes of a resolve are checked before the chooser offers them (ResolveUrlTask): they are
     * put in order of how their lines played before (SortAndPostTask reads the line-quality record
     * of the user's catalog cache), so a line that failed comes after one that played; launch then
     * keeps that order for the chooser and shows it (showRouteChooser). Each route becomes one entry
     * of group.items (name, address, the line's quality key), which the sort reorders.
     */
    public static void checkRoutes(MainActivity activity, ChannelItem channel, RouteGroup group) {
        group.items.clear();
        for (int i = 0; i < group.urls.size(); i++) {
            ChannelItem route = new ChannelItem(group.routes.get(i), group.urls.get(i), group.referer, "", group.userAgent);
            route.format = group.format;
            route.lineSpec = i < group.keys.size() ? activity.catalogCache().resolveSegmentUrl(group.keys.get(i), channel.name) : "";
            group.items.add(route);
        }
        int generation = activity.sortGeneration.incrementAndGet();
        // The quality key of a line is resolveSegmentUrl(line, channel name), as startLiveResolve
        // names it and beginLineAttempt records it.
        android.os.AsyncTask.THREAD_POOL_EXECUTOR.execute(new SortAndPostTask(activity, group, generation, activity.liveKey,
                activity.currentUser(), channel.name, activity.currentMode, 0, activity.currentSourceId, true, true, true, channel));
    }

    /**
     * The route chooser (row 0 自动选择, then each route); the routes come from the channel's last
     * resolve and are refreshed (RouteListRefresher) when the live configuration changes.
     */
    public static void showRouteChooser(MainActivity activity, ChannelItem channel, RouteGroup group) {
        Integer chosen = activity.chosenRoutes.get(channel.name);
        if (chosen != null && chosen < group.urls.size()) {
            activity.playRoute(channel, group, chosen);
            return;
        }
        final RouteGroup[] routes = {group};
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        TextView status = activity.addLabel(form, "已获取" + group.routes.size() + "条线路，请选择");
        ListView list = new ListView(activity);
        ListRowAdapter adapter = new ListRowAdapter(activity, activity, routeLabels(group, true), false);
        list.setAdapter(adapter);
        form.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(320)));
        AlertDialog dialog = activity.dialogBuilder(null).setTitle(channel.name + " · 选择线路").setView(form)
                .setNegativeButton("取消", null).create();
        list.setOnItemClickListener((AdapterView<?> parent, View row, int position, long id) -> {
            dialog.dismiss();
            int route = Math.max(0, position - 1);
            if (position > 0) activity.chosenRoutes.put(channel.name, route);
            activity.playRoute(channel, routes[0], route);
        });
        dialog.setOnDismissListener(d -> {
            if (activity.routeDialog == dialog) activity.routeDialog = null;
        });
        activity.routeDialog = dialog;
        activity.showDialog(dialog);
        // The list follows a newer resolve of the channel while the chooser is open.
        activity.mainHandler.postDelayed(new RouteListRefresher(activity, dialog, channel.name, list, routes, channel, adapter, status), 1000L);
    }

    /** Whether source names a channel from a list the user added (not the live catalog). */
    public static boolean isCustomSource(String source) {
        return "custom".equals(normalizeSource(source));
    }

    /** Resolves all lines of channel (ResolveUrlTask), then plays or asks for the route. */
    public void resolveChannelRoutes(ChannelItem channel) {
        if (channel == null) return;
        currentChannel = channel;
        liveRetryStopped = false;
        liveResolveGeneration++;
        showMessage("正在获取直播线路：" + channel.name);
        // ResolveUrlTask is a raw AsyncTask whose doInBackground casts its params to Void[]: pass one.
        new ResolveUrlTask(this, channel, ++liveRequestSerial, SessionManager.generation).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) new Void[0]);
    }

    // ---- Public live channels (a catalog channel without a line, or an address on the channel-source
    // host): LiveResolveTask. Their addresses are looked up by name in the public playlist sources.

    /**
     * Where the channel source lists its playlist sources: an 在线播单源 answer (PlaylistSourceParser:
     * {enabled, sources:[{name, url|m3u..., headers}]}). The path is the list path isPhpStreamUrl
     * names beside m3u.php and txt.php (which isPlaylistUrl keeps apart as the host's lists).
     */
    public static final String PLAYLIST_SOURCES_URL = "https://live.playlist-source.example/m3ulist.php";

    /**
     * The addresses the public playlist sources list for channel's name (worker thread): every
     * source is read in turn, https ones first (EmptyLastComparator), so their addresses play first
     * and the others stay as fallbacks. parseM3u matches the name's spellings through ChannelNames.
     */
    public static ArrayList<String> resolvePublicLive(MainActivity activity, ChannelItem channel) throws java.io.IOException, JSONException {
        ArrayList<PlaylistSourceParser.PlaylistSource> sources = PlaylistSourceParser.parseSources(ApiClient.fetchText(PLAYLIST_SOURCES_URL, null));
        java.util.Collections.sort(sources, new EmptyLastComparator(activity));
        ArrayList<String> urls = new ArrayList<>();
        java.io.IOException failure = null;
        for (PlaylistSourceParser.PlaylistSource source : sources) {
            try {
                for (PlaylistParser.Channel found : PlaylistParser.parseM3u(new String[]{channel.name}, fetchPlaylistSource(source))) addUrl(found.url, urls);
            } catch (java.io.IOException e) {
                // A source that cannot be read gives way to the next one.
                failure = e;
                logEvent(activity, "public_live_source_failed", "source=" + maskUrl(source.url) + ", error=" + describeError(e));
            }
        }
        if (urls.isEmpty() && failure != null) throw failure;
        return urls;
    }

    /** One playlist source's list, read with the request headers the source names (worker thread). */
    public static String fetchPlaylistSource(PlaylistSourceParser.PlaylistSource source) throws java.io.IOException {
        java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(Nat64MirrorUtils.map(source.url.trim())).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            if (!source.referer.isEmpty()) conn.setRequestProperty("Referer", source.referer);
            if (!source.origin.isEmpty()) conn.setRequestProperty("Origin", source.origin);
            if (!source.userAgent.isEmpty()) conn.setRequestProperty("User-Agent", source.userAgent);
            if (!source.cookie.isEmpty()) conn.setRequestProperty("Cookie", source.cookie);
            int status = conn.getResponseCode();
            if (status >= 400) throw new ApiClient.HttpException(status, "读取失败（HTTP " + status + "）");
            return new String(ApiClient.readAll(conn.getInputStream(), 8 * 1024 * 1024, ApiClient.activeRoute.get()), java.nio.charset.StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }

    /** Whether url may be played as it is when the public lists have nothing: a playable address, not a catalog line. */
    public static boolean canFallbackToDirect(ChannelItem channel, String url) {
        return url != null && !url.trim().isEmpty() && PlaylistParser.isPlayableUrl(url) && !url.contains("/api/live/line/");
    }

    /** Plays a public channel: its addresses are looked up in the channel source (LiveResolveTask). */
    public void openPublicChannel(ChannelItem channel) {
        if (channel == null) return;
        currentChannel = channel;
        showMessage("正在获取直播地址：" + channel.name);
        new LiveResolveTask(this, channel, ++liveRequestSerial, SessionManager.generation).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // ---- 番茄真人听书分类 (FanqieCategoryLoader): the site's audiobook categories, offered in a
    // chooser; a category is an album list and opens on the song list.

    /** Raised for each category read; a read whose number is no longer this one shows nothing. */
    public int categoryRequest;

    /** Reads the 番茄 listening categories and offers them when they come. */
    public void openFanqieCategories() {
        announce("正在读取番茄听书分类");
        new FanqieCategoryLoader(this, ++categoryRequest, focusTracker.isFirstFocus).executeOnExecutor(LIST_LOADER);
    }

    /** Whether the category read numbered request is still the one wanted (the activity lives, nothing newer started). */
    public boolean isActiveRequest(int request) {
        return request == categoryRequest && !isFinishing() && !isDestroyed();
    }

    /**
     * The categories in a chooser, unless the user moved on since the read began (focusToken is
     * the focus generation then); a chosen one opens as an album on the song list.
     */
    public void showCategoryDialog(String title, ArrayList items, String emptyText, long focusToken) {
        if (!focusTracker.isCurrentGeneration(focusToken)) return;
        if (items == null || items.isEmpty()) {
            showMessage(emptyText);
            return;
        }
        final ArrayList<SongInfo> albums = new ArrayList<>();
        for (Object item : items) if (item instanceof SongInfo) albums.add((SongInfo) item);
        String[] labels = new String[albums.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = ApiClient.firstNonBlank(albums.get(i).title, albums.get(i).name, "分类" + (i + 1));
        showChoiceDialog(title, labels, -1, focusTracker.lastFocused, index -> {
            if (index >= 0 && index < albums.size()) loadSongList(albums.get(index), 1, false, 0);
        });
    }

    // ---- 我看的 restore with the whole episode list (HistorySourcesRestoreTask): the episode a
    // record names is found among the video's sources (each source an EpisodeList).

    /** Where a record's episode is: the source (index in the sources) and the episode in it. */
    public static final class EpisodeMatch {
        public final int sourceIndex;
        public final int episodeIndex;

        public EpisodeMatch(int sourceIndex, int episodeIndex) {
            this.sourceIndex = sourceIndex;
            this.episodeIndex = episodeIndex;
        }
    }

    /**
     * The episode a record points at: first the episode whose address is the record's play
     * address (in any source), else episode number episode (1-based) of the source named
     * sourceName (or the first source that has it). Null when there is none.
     */
    public static EpisodeMatch findEpisode(ArrayList<EpisodeList> sources, String sourceName, String playUrl, String episode) {
        if (sources == null) return null;
        String play = playUrl == null ? "" : playUrl.trim();
        if (!play.isEmpty()) {
            for (int s = 0; s < sources.size(); s++) {
                ArrayList<Episode> episodes = sources.get(s).episodes;
                for (int e = 0; e < episodes.size(); e++) {
                    if (play.equals(episodes.get(e).url.trim())) return new EpisodeMatch(s, e);
                }
            }
        }
        String number = episode == null ? "" : episode.trim();
        if (!number.matches("\\d{1,6}")) return null;
        int index = Integer.parseInt(number) - 1;
        int preferred = -1;
        for (int s = 0; s < sources.size(); s++) {
            if (sourceName != null && !sourceName.isEmpty() && sourceName.equals(sources.get(s).title)) preferred = s;
        }
        if (preferred >= 0 && index >= 0 && index < sources.get(preferred).episodes.size()) return new EpisodeMatch(preferred, index);
        for (int s = 0; s < sources.size(); s++) {
            if (index >= 0 && index < sources.get(s).episodes.size()) return new EpisodeMatch(s, index);
        }
        return null;
    }
