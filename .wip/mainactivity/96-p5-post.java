    // ==== P5, post part (joined together with 85-video.post: it uses the video page's isLive /
    // isReplay). 96-p5.wip is the cycle-safe part.

    /** Opens a replay of channel (its relay id) on the video page: ReplayUrlTask finds the playable addresses. */
    public void openReplay(ChannelItem channel, String relayId, long startMillis, long endMillis) {
        if (channel == null) return;
        final ReplayRecord record = new ReplayRecord();
        record.channel = relayId;
        record.title = channel.name;
        record.startMillis = startMillis;
        record.endMillis = endMillis;
        final long serial = ++liveRequestSerial;
        final long epoch = SessionManager.generation;
        setBusy(true);
        showMessage("正在获取回看地址：" + channel.name);
        LIST_LOADER.execute(() -> {
            ArrayList<String> urls;
            Exception failure = null;
            try {
                urls = new ReplayUrlTask(this, record).call();
            } catch (Exception e) {
                urls = new ArrayList<>();
                failure = e;
            }
            final ArrayList<String> found = urls;
            final Exception error = failure;
            mainHandler.post(() -> {
                if (!isCurrent(this, serial, epoch)) return;
                setBusy(false);
                if (found.isEmpty()) {
                    showMessage(error == null ? "这个时间段暂无回看。" : messageOr(error.getMessage(), "回看地址获取失败，请重试。"));
                    return;
                }
                ChannelItem replay = copyChannel(channel);
                replay.playNames.clear();
                for (int i = 0; i < found.size(); i++) replay.playNames.add("回看" + buildPlayName("", i, ""));
                startLivePlayback(replay, found, true, null);
                isLive = false;
                isReplay = true;
            });
        });
    }

    // ---- Live picture watchdog (LivePlayerWatchdogTask): a live channel whose player says it
    // plays but has shown no new frame for 6.5 s is restarted, after the live permit confirms the
    // user may still watch (LiveRecoveryDeniedRunnable when it does not).

    /** The picture watchdog runs (setting live_video_output_watch, on unless turned off). */
    public boolean videoOutputWatchEnabled = true;

    /** The picture view for the log: its size and whether it is shown. */
    public String describeSurface() {
        View surface = videoSurface;
        if (surface == null) return "none";
        return surface.getWidth() + "x" + surface.getHeight() + (surface.isShown() ? "" : ",hidden");
    }

    /** The player the picture watchdog runs for (one chain per player). */
    public int videoOutputWatchPlayer = -1;

    /** Starts the picture watchdog of the current live player, once per player. */
    public void startVideoOutputWatchdog(PlayerHolder target) {
        if (target == null || target != player || videoOutputWatchPlayer == videoGeneration) return;
        videoOutputWatchPlayer = videoGeneration;
        scheduleVideoOutputWatchdog(videoGeneration, target);
    }

    /** Queues the next picture check of player playerId (one per second). */
    public void scheduleVideoOutputWatchdog(int playerId, PlayerHolder target) {
        videoOutputWatchEnabled = getSharedPreferences("jalnevia_settings", MODE_PRIVATE).getBoolean("live_video_output_watch", true);
        mainHandler.postDelayed(new LivePlayerWatchdogTask(playerId, target, this), 1000L);
    }

    /**
     * Restarts a stalled live picture: the live permit is asked again first (a lapsed VIP or a
     * revoked permit ends recovery for this channel). False when no recovery could start.
     */
    public static boolean tryRecoverVideoOutput(MainActivity activity, int playerId, PlayerHolder target) {
        ChannelItem channel = activity.currentChannel;
        if (channel == null || activity.liveRecovering || activity.liveRecoveryBlocked || playerId != activity.videoGeneration) return false;
        final int id = ++activity.liveRecoveryId;
        activity.liveRecovering = true;
        activity.recoveringChannel = channel;
        final String token = activity.savedToken();
        final String media = activity.currentMediaUrl;
        activity.showVideoStatus("直播画面停顿，正在恢复。");
        LIST_LOADER.execute(() -> {
            boolean allowed;
            try (NetworkUtils.DeadlineScope ignored = NetworkUtils.open(30000L)) {
                new ActionHandler(token, "GET", "/catalog", null, 0).requestLiveAccess();
                allowed = true;
            } catch (Exception e) {
                allowed = false;
                logEvent(activity, "live_recovery_check_failed", "error=" + describeError(e));
            }
            if (!allowed) {
                activity.mainHandler.post(new LiveRecoveryDeniedRunnable(id, channel, activity));
                return;
            }
            activity.mainHandler.post(() -> {
                if (id != activity.liveRecoveryId || channel != activity.recoveringChannel) return;
                activity.liveRecovering = false;
                if (!activity.videoActive || !media.equals(activity.currentMediaUrl)) return;
                logEvent(activity, "live_recovery_restart", "media=" + describeMedia(media));
                activity.startVideoPlayback(0, media);
            });
        });
        return true;
    }

    // ---- 我看的 restore (HistorySourcesRestoreTask): the video's sources, the one chosen, the
    // episode playing and the 我看的 row the restore came from.

    /** The sources (episode lists) of the video a record was restored with. */
    public ArrayList<EpisodeList> sources = new ArrayList<>();
    public int currentSourceIndex;
    /** The episode playing (of episodeList; P6's currentEpisode is the one in focus on the list). */
    public Episode playingEpisode;
    /** The 我看的 row the restored video came from (-1 for none). */
    public int historyIndex = -1;

    /**
     * The title of what plays now; announce says it, refresh puts it on the video page's status
     * line, focus moves the screen reader there.
     */
    public void setNowPlayingTitle(String title, boolean announce, boolean focus, boolean refresh) {
        videoTitle = title == null ? "" : title.trim();
        if (refresh) showVideoStatus("正在播放：" + videoTitle);
        if (announce) announce(videoTitle);
        if (focus && videoStatusView != null) requestFocusFor(videoStatusView);
    }

    /**
     * Plays episode of episodeList, opening the video page first when it is not shown (返回 goes
     * back to 我看的). fromStart false keeps a pending resume position (pendingResumeMs) for it;
     * true starts it at its beginning.
     */
    public void playEpisode(Episode episode, boolean fromStart) {
        EpisodeList list = episodeList;
        int index = list == null ? -1 : list.episodes.indexOf(episode);
        if (index < 0) return;
        if (!videoActive) {
            // Opening the page resets the pending position; the restore's position is kept for this episode.
            int resume = pendingResumeMs;
            openVideoPage(ApiClient.firstNonBlank(videoTitle, list.title, "视频"), "", null, 0, this::showWatchHistory);
            pendingResumeMs = resume;
        }
        // As playEpisode(int), but with the resume choice handed to loadItem.
        PlaybackItem item = new PlaybackItem();
        item.title = list.title;
        item.source = currentItem == null ? "" : currentItem.source;
        item.pageUrl = episode.url.trim();
        currentItem = item;
        episodeIndex = index;
        videoTitle = itemTitle(item, index);
        loadItem(item, fromStart);
    }
