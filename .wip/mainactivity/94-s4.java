
    // ==== S4 (/work/tools/s3/H4.txt): the 我看的 restore with the video's whole episode list
    // (HistorySourcesRestoreTask), the live channel menu (ChoiceClickListener3), 选择音质 on the
    // now-playing page (SourceChoiceListener), and the members of two older live variants
    // (PlaybackCheckRunnable, OnlineTvCatalogTask) that nothing creates.

    // ---- 我看的 restore (HistorySourcesRestoreTask). A watch record that knows its video's detail
    // address is opened with the video's sources read again, so the episode list (and with it the
    // next episode) is there; a record without one plays its own address (86-lists prepareItem).

    /**
     * The sources of a video (worker thread): its detail address is read (/api/video/detail answers
     * "sources", each {name, episodes:[{title, url}]}) and each source becomes an EpisodeList. The
     * list's title is the video's name when the detail gives one (the video page shows it with the
     * episode number), else the source's name. Episodes without an address are left out, and so
     * are sources left empty by that.
     */
    public static ArrayList<EpisodeList> loadSources(String detail) throws IOException, JSONException {
        String address = detail == null ? "" : detail.trim();
        if (address.isEmpty()) throw new IOException("没有视频详情地址");
        JSONObject answer = ApiClient.request("GET", address, null, null, 20);
        String videoTitle = answer.optString("title", "").trim();
        JSONArray sources = answer.optJSONArray("sources");
        ArrayList<EpisodeList> lists = new ArrayList<>();
        if (sources == null) return lists;
        for (int s = 0; s < sources.length(); s++) {
            JSONObject source = sources.optJSONObject(s);
            if (source == null) continue;
            EpisodeList list = new EpisodeList();
            list.title = videoTitle.isEmpty() ? source.optString("name", "").trim() : videoTitle;
            list.detailUrl = address;
            JSONArray episodes = source.optJSONArray("episodes");
            for (int e = 0; episodes != null && e < episodes.length(); e++) {
                JSONObject episode = episodes.optJSONObject(e);
                String url = episode == null ? "" : episode.optString("url", "").trim();
                if (url.isEmpty()) continue;
                list.episodes.add(new Episode(episode.optString("title", "").trim(), url));
            }
            if (!list.episodes.isEmpty()) lists.add(list);
        }
        return lists;
    }

    /**
     * The open of a 我看的 record with a detail address (86-lists openListenItem): the video's
     * sources are read (HistorySourcesRestoreTask), the record's episode is found among them and
     * plays from where the record stopped; without a match the record's own address plays.
     */
    public Runnable restoreSources(ListenItem item, BooleanSupplier stillCurrent) {
        final int generation = ++restoreGeneration;
        final String play = ApiClient.firstNonBlank(item.mediaUrl, item.url, item.primaryUrl, item.secondaryUrl, item.fallbackUrl);
        final int index = watchItems.indexOf(item);
        return () -> {
            // playEpisode keeps this position for the episode it starts (a fallback play takes its
            // position from the record itself).
            pendingResumeMs = Math.max(0, item.positionMs);
            new HistorySourcesRestoreTask(this, generation, stillCurrent, item.detailUrl.trim(), play, item,
                    item.sourceTitle, index).executeOnExecutor(LIST_LOADER);
        };
    }

    // ---- The live channel menu (long press on a channel of the live page): 播放 or 选择线路
    // (ChoiceClickListener3).

    /** The menu of a channel row: 播放 plays it as a tap does, 选择线路 offers each of its lines. */
    public void showChannelMenu(ChannelItem channel, ChannelGroup group) {
        if (channel == null) return;
        // ChoiceClickListener3 plays through openLiveChannel with the group shown (返回 comes back to it).
        liveGroup = group;
        dialogBuilder(contentList).setTitle(channel.name)
                .setItems(new String[]{"播放", "选择线路"}, new ChoiceClickListener3(this, channel))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 选择线路 of a channel: the route remembered for it is forgotten and all its catalog lines are
     * resolved (ResolveUrlTask), so the route chooser lists each one. A channel that has no catalog
     * line (a public or custom list) has nothing to choose.
     */
    public void manageChannel(ChannelItem channel) {
        if (channel == null) return;
        if (currentUser().isEmpty()) {
            showMessage("请先登录后再看直播。");
            return;
        }
        if (catalogLines(channel).isEmpty()) {
            showMessage(channel.name + "没有可选择的直播线路。");
            return;
        }
        chosenRoutes.remove(channel.name);
        resolveChannelRoutes(channel);
    }

    // ---- The live stable check of the older form (PlaybackCheckRunnable; the built one is
    // LiveStableCheck, which 85-video.post startLiveStableCheck posts).

    /**
     * A live channel's playback was judged (PlaybackCheckRunnable): stable says that it has played
     * on steadily since windowStartMs (ms after the check began), which is what the page tells
     * the user and the diagnostic log keeps.
     */
    public void applyPlayback(ChannelItem channel, boolean stable, long windowStartMs) {
        if (channel == null || channel != currentChannel) return;
        if (stable) showVideoStatus("直播正在播放。");
        logEvent(this, stable ? "live_window_stable" : "live_window_unstable",
                "channel=" + channel.name + ", windowStartMs=" + windowStartMs);
    }

    // ---- The live catalog read of the older form (OnlineTvCatalogTask; the built read is
    // app.callback.DispatchRunnable kind 5, which openLivePage starts): the signed-in user's sealed
    // catalog cache decoded, then shown on the live page with group tabId in focus.

    /**
     * The user's live catalog from the sealed cache (worker thread), decoded as kind 5 decodes it.
     * Throws when user is no longer the signed-in one or the cache holds no catalog for the
     * current sources yet (the download then brings it).
     */
    public static CatalogView loadPrivateCatalog(int tabId, MainActivity activity, String user) throws IOException, JSONException {
        JSONObject prepared;
        JSONArray sources;
        synchronized (activity.catalogLock) {
            if (user == null || user.isEmpty() || !user.equals(activity.currentUser())) throw new IOException("登录状态已变化");
            CatalogCache cache = activity.catalogCache();
            cache.load(user);
            prepared = cache.getPreparedIfCurrent();
            sources = cache.copySources();
        }
        if (prepared == null) throw new IOException("直播配置尚未准备好");
        java.util.HashSet<String> ids = new java.util.HashSet<>();
        for (int i = 0; i < sources.length(); i++) ids.add(sources.getJSONObject(i).getString("id"));
        return CatalogJsonCodec.parseCatalogView(prepared, ids);
    }

    /**
     * The answer of that read (on its worker thread): on the main thread a catalog still for the
     * signed-in user is published and the live page, if shown, lists its groups with group tabId
     * in focus; a failure is said on the live page's status line.
     */
    public void onPrivateCatalogLoaded(int tabId, String user, CatalogView catalog, Exception error) {
        mainHandler.post(() -> {
            if (isFinishing() || isDestroyed() || user == null || !user.equals(currentUser())) return;
            if (catalog == null) {
                liveConfigStatus = "直播配置读取失败：" + describeError(this, error, "请稍后重试。");
                refreshLiveStatus();
                return;
            }
            synchronized (catalogLock) {
                this.catalog = catalog;
                catalogView = catalog;
                catalogUserId = user;
                catalogLoaded = true;
                catalogLoadedAt = System.currentTimeMillis();
            }
            if (liveStatusView == null || !liveStatusView.isAttachedToWindow()) return;
            liveConfigStatus = catalog.categories.isEmpty() ? "直播配置已更新，暂无可用频道。" : "共 " + catalog.categories.size() + " 个频道分类。";
            showChannelGroups(tabId, catalog.categories);
        });
    }

    // ---- 选择音质 on the now-playing page (SourceChoiceListener): the playing song's qualities.

    /**
     * Offers the qualities of the song that plays (those its list gave it; a song without any gets
     * 默认品质). The one chosen is remembered and the song plays on at it from where it was.
     */
    public void showQualityChooser() {
        SongInfo song = currentSong;
        if (song == null) {
            showMessage("当前没有正在播放的歌曲。");
            return;
        }
        ArrayList<QualityOption> options = defaultQualities(song);
        if (options.isEmpty()) options.add(new QualityOption("默认品质", ApiClient.resolveUrl(song), ""));
        String[] labels = new String[options.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = orDefault(options.get(i).label, "品质" + (i + 1));
        dialogBuilder(this).setTitle("选择音质")
                .setItems(labels, new SourceChoiceListener(song, this, options))
                .setNegativeButton("取消", null)
                .show();
    }
