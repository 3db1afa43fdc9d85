import java.util.ArrayList;
import java.util.HashMap;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import app.callback.PlayerHolder;

    // ==== H11, post-cycle part (joined when the video player files of /work/tools/s2/post.txt come
    // in: PlayerEventListener, StartupTimeoutChecker, VlcLoadTask, VlcPlayerListener, ...). It names
    // those classes, so it must not be joined with the cycle alone. 85-video.wip is the cycle part.

    // ---- H11: the video player's working state, watchdogs and recovery (J17). The video page
    // (89-live openVideoPage) shows it; `player` (50-g03) is the device decoder's player,
    // vlcPlayer the compatible decoder (LibVLC) that takes over when the device decoder fails.
    // videoGeneration (50-g03) is the id of the current player: every listener, watchdog and
    // task compares it, so work of a replaced player stops touching the screen.

    /** What the video page plays: the video's name, the site it came from and its play address. */
    public static final class PlaybackItem {
        public String title = "";
        /** The site (source key) the video came from. */
        public String source = "";
        /** The app's play address (/api/video/play?...), resolved again when the stream fails. */
        public String pageUrl = "";
    }

    public PlaybackItem currentItem;
    /** The title the video page shows (video and episode). */
    public String videoTitle = "";
    /** The stream the player plays now (a line of sourceList, or a transcoded copy). */
    public String currentMediaUrl = "";
    /** The Referer and User-Agent the current source wants, and its other request headers. */
    public String referer = "";
    public String userAgent = "";
    public final HashMap<String, String> requestHeaders = new HashMap<>();
    /** The startup check gave up on the current start: no retry is offered until the next start. */
    public boolean startupTimedOut;
    /** Recovery after a player error (setting video_auto_recovery, on unless turned off). */
    public boolean autoRecoveryEnabled = true;
    /** The lines (stream addresses) of what plays, and the one playing. */
    public final ArrayList<String> sourceList = new ArrayList<>();
    public int sourceIndex;
    /** The replay line of a live channel's replay (the live page sets it with isReplay). */
    public int replaySourceIndex;
    /** The episode of episodeList that plays; -1 for a single video or a channel. */
    public int episodeIndex = -1;
    /** A live channel, or the replay of one: recovery retries instead of changing lines. */
    public boolean isLive;
    public boolean isReplay;
    /** Raised for each start, transcode and fallback, so their late answers are dropped. */
    public int videoRequestId;
    /** The player that reached the ready state last. */
    public int readyPlayerId = -1;
    public boolean firstFrameShown;
    public long firstFrameTime;
    /** Playing failed for good (until the user picks a line or episode again). */
    public boolean playbackFailed;
    /** No progress is expected: nothing started yet, paused when ready, or given up. */
    public boolean playbackStopped = true;
    /** Audio-only media: no picture to wait for, so the first-frame check does not apply. */
    public boolean skipFrameCheck;
    /** The error notice is shown on the page. */
    public boolean errorVisible;
    /** Set while the page says it is loading (starting or buffering). */
    public boolean loadingVisible;
    /** What is still being waited for, as the loading notice names it. */
    public final java.util.LinkedHashSet<String> loadingState = new java.util.LinkedHashSet<>();
    /** Stall watch (no progress of position or buffer) and stuck-position watch while buffering. */
    public final MediaStreamUtils.ProgressWatchdog stallTimer = new MediaStreamUtils.ProgressWatchdog();
    public final MediaStreamUtils.SeekTracker bufferTimer = new MediaStreamUtils.SeekTracker();
    public boolean stallDetected;
    /** A recovery (retry, other line) was started and has not reached the ready state yet. */
    public boolean recoveryPending;
    /** A position to go to once the (re)started player is ready; -1 for none. */
    public int pendingResumeMs = -1;
    /** Where the video continues when it is opened again (kept with the page). */
    public int resumePositionMs = -1;
    /** The first-frame check queued for the current player. */
    public Runnable firstFrameCheck;
    /** The loading timeout queued for the current player. */
    public Runnable loadingTimeout;
    /** Raised for each seek check, so only the latest one acts. */
    public int seekCheckToken;
    /** Set while the player moves to another line; a seek check then waits. */
    public boolean switchingSource;
    /** The picture goes to another screen (a presentation display): recovery is left to the user. */
    public boolean externalPlayback;
    public long liveStartTime;
    public boolean liveLagReported;
    /** Width / height of the picture (pixel ratio applied); 0 until the player reports a size. */
    public float videoAspectRatio;
    /** The view the picture is drawn in, when the page has one. */
    public View videoSurface;
    /** Retries of the current line and errors seen since it started. */
    public int playRetryCount;
    public int playErrorCount;
    /** The play address may be resolved again once per start. */
    public boolean canRefreshUrl;
    /** Server transcoding: asked for, running, refused for this video, and the last stream sent. */
    public boolean transcodeRequested;
    public boolean transcodeRunning;
    public boolean transcodeBlocked;
    public String lastTranscodeUrl = "";
    /** The compatible decoder plays (VLC), and the streams it was already tried for. */
    public boolean softwareDecoding;
    public String fallbackMediaUrl = "";
    public int fallbackRequestId;
    public final java.util.HashSet<String> softwareFallbackUrls = new java.util.HashSet<>();
    public org.videolan.libvlc.LibVLC libVlc;
    public org.videolan.libvlc.MediaPlayer vlcPlayer;
    /** The compatible decoder's last buffering percentage, and when its last event was taken. */
    public float bufferLevel;
    public long lastBufferingEventTime;
    /** Keeps where the video is (resumePositionMs) every second while it plays. */
    public final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            mainHandler.removeCallbacks(this);
            if (!videoActive || playbackStopped) return;
            int position = currentPositionMs();
            if (position > 0) resumePositionMs = position;
            mainHandler.postDelayed(this, 1000L);
        }
    };

    /** A player state for the log: 1 idle, 2 buffering, 3 ready, 4 ended. */
    public static String stateName(MainActivity activity, int state) {
        switch (state) {
            case 1: return "idle";
            case 2: return "buffering";
            case 3: return "ready";
            case 4: return "ended";
            default: return "unknown(" + state + ")";
        }
    }

    public static boolean hasText(String value) {
        return value != null && !value.trim().isEmpty();
    }

    /** The line for the log: its number of how many and the masked address. */
    public static String sourceLabel(int index, ArrayList<String> sources) {
        if (sources == null || index < 0 || index >= sources.size()) return "none";
        return (index + 1) + "/" + sources.size() + " " + maskUrl(sources.get(index));
    }

    /** The episode for the log and the title: its name, or 第N集. */
    public static String episodeLabel(int index, EpisodeList list) {
        if (list == null || index < 0 || index >= list.episodes.size()) return index < 0 ? "none" : "第" + (index + 1) + "集";
        return episodeTitle(list.episodes.get(index), index);
    }

    public static String itemTitle(PlaybackItem item, int episodeIndex) {
        String name = item == null ? "" : item.title.trim();
        if (episodeIndex < 0) return name;
        String episode = "第" + (episodeIndex + 1) + "集";
        return name.contains(episode) ? name : (name + " " + episode).trim();
    }

    /** Where the playing decoder is, in ms (0 when none plays). */
    public int currentPositionMs() {
        long position = 0L;
        try {
            if (vlcPlayer != null && softwareDecoding) position = vlcPlayer.getTime();
            else if (player != null) position = player.getCurrentPosition();
        } catch (RuntimeException ignored) {
        }
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, position));
    }

    /** The length of what plays in ms; 0 when not known (a live stream). */
    public int durationMs() {
        long duration = 0L;
        try {
            if (vlcPlayer != null && softwareDecoding) duration = vlcPlayer.getLength();
            else if (player != null) duration = player.getDuration();
        } catch (RuntimeException ignored) {
        }
        return duration <= 0L ? 0 : (int) Math.min(Integer.MAX_VALUE, duration);
    }

    public void seekPlayer(int positionMs, PlayerHolder target) {
        if (target != null) target.seekTo(Math.max(0, positionMs));
    }

    /**
     * The page's status line says text; it is a polite live region, so screen readers speak it.
     * Without the page the text is announced instead.
     */
    public void showVideoStatus(String text) {
        if (videoStatusView != null) TextSetter.setTextIfChanged(videoStatusView, text);
        else announce(text);
        // LiveStableCheck says a channel plays stably through here right after its check trips:
        // the line's success is recorded then (only a tripped check of the line playing counts).
        if (isLive) recordLineStable();
    }

    /** Playing stopped with a reason the user must hear (the page stays, with its buttons). */
    public void showPlayerError(String message) {
        errorVisible = true;
        loadingVisible = false;
        showVideoStatus(message);
    }

    public void showErrorOverlay(boolean visible) {
        errorVisible = visible;
        if (visible) loadingVisible = false;
        refreshPlayerUi();
    }

    public void setLoadingOverlay(boolean visible) {
        loadingVisible = visible;
        if (!visible) loadingState.clear();
        refreshPlayerUi();
    }

    /** The player buffers: the page says so until it is ready again. */
    public void showBuffering() {
        loadingState.add("缓冲");
        setLoadingOverlay(true);
    }

    /** Brings the status line in line with the player: loading, playing, paused or failed. */
    public void refreshPlayerUi() {
        if (videoStatusView == null || errorVisible) return;
        String name = MainActivity.orDefault(videoTitle, "视频");
        String text;
        if (loadingVisible) {
            text = (loadingState.isEmpty() ? "正在加载" : "正在" + String.join("、", loadingState)) + "：" + name;
        } else if (playbackStopped && !videoPaused) {
            text = playbackFailed ? "播放失败：" + name : "已停止：" + name;
        } else {
            // No running time here: the line is a live region, and a ticking clock would be
            // read out every second.
            text = (videoPaused ? "已暂停：" : "正在播放：") + name;
        }
        TextSetter.setTextIfChanged(videoStatusView, text);
    }

    /** The page is refreshed for a listener only while its player is still the current one. */
    public static void refreshPlayerUi(int playerId, PlayerHolder target, MainActivity activity) {
        if (playerId == activity.videoGeneration && target == activity.player) activity.refreshPlayerUi();
    }

    /** The player reached the ready state: loading and recovery are over, a queued position is used up. */
    public void markPlayerReady(int playerId) {
        if (playerId != videoGeneration) return;
        readyPlayerId = playerId;
        pendingResumeMs = -1;
        recoveryPending = false;
        switchingSource = false;
        playbackFailed = false;
        errorVisible = false;
        setLoadingOverlay(false);
        if (isLive) startLiveStableCheck();
    }

    public void startProgressUpdates() {
        mainHandler.removeCallbacks(progressTicker);
        mainHandler.post(progressTicker);
    }

    /**
     * Arms (delayMs > 0) or clears (0) the loading timeout of the current player: when it fires
     * while that player still has not played, the next line is tried, else the user is told.
     */
    public void updateLoadingTimeout(long delayMs) {
        if (loadingTimeout != null) mainHandler.removeCallbacks(loadingTimeout);
        loadingTimeout = null;
        if (delayMs <= 0L) return;
        final int playerId = videoGeneration;
        loadingTimeout = () -> {
            loadingTimeout = null;
            if (playerId != videoGeneration || !videoActive || readyPlayerId == playerId || playbackStopped && playbackFailed) return;
            logEvent(this, "video_loading_timeout", "playerId=" + playerId + ", media=" + describeMedia(currentMediaUrl));
            if (!isLive && !isReplay && switchToNextSource("loading_timeout")) return;
            if (isLive && retryLive()) return;
            playbackFailed = true;
            playbackStopped = true;
            showPlayerError("加载超时，请返回换线路或稍后重试。");
        };
        mainHandler.postDelayed(loadingTimeout, delayMs);
    }

    public void cancelLoadingTimeout() {
        updateLoadingTimeout(0L);
    }

    /** A stall watch for player: PlayerStallWatchdog polls it while it stays current. */
    public void startStallCheck(int playerId, PlayerHolder target) {
        stallTimer.reset();
        mainHandler.postDelayed(new PlayerStallWatchdog(playerId, target, this), 1000L);
    }

    /**
     * While player buffers, a position that has not moved for 15 s (SeekTracker) counts as a
     * stall: the current line is retried, or the next one taken.
     */
    public void startBufferWatch(final int playerId, final PlayerHolder target) {
        bufferTimer.reset();
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (playerId != videoGeneration || target != player || !videoActive || target.getPlaybackState() != 2) return;
                if (bufferTimer.isPositionStuck(android.os.SystemClock.elapsedRealtime(), target.getCurrentPosition(), target.getPlayWhenReady())) {
                    logEvent(MainActivity.this, "video_buffer_stuck", "playerId=" + playerId + ", media=" + describeMedia(currentMediaUrl));
                    bufferTimer.reset();
                    if (retryCurrentSource("buffer_stuck") || !isLive && switchToNextSource("buffer_stuck")) return;
                }
                mainHandler.postDelayed(this, 1000L);
            }
        }, 1000L);
    }

    /** One stall check of player (PlayerStallWatchdog): no progress for the watchdog's time is a stall. */
    public static void runWatchdogCheck(int playerId, PlayerHolder target, MainActivity activity) {
        boolean playing = target.getPlayWhenReady() && !activity.videoPaused;
        boolean stalled = activity.stallTimer.check(android.os.SystemClock.elapsedRealtime(), playing,
                target.getCurrentPosition(), target.getBufferedPosition());
        if (!stalled) {
            activity.stallDetected = false;
            return;
        }
        if (activity.stallDetected) return;
        activity.stallDetected = true;
        logEvent(activity, "video_stall", "playerId=" + playerId + ", state=" + stateName(activity, target.getPlaybackState())
                + ", media=" + describeMedia(activity.currentMediaUrl));
        activity.stallTimer.reset();
        if (activity.tryRecoverFromError(1003)) return;
        activity.showVideoStatus("播放卡住了，正在等待缓冲。");
    }

    /**
     * The compatible decoder buffers (BufferWatchdogRunnable, every second): a position that has
     * not moved for 15 s below full buffer counts as a stall and the line is retried or changed.
     */
    public static void checkVlcBuffer(MainActivity activity, int playerId, float level) {
        org.videolan.libvlc.MediaPlayer vlc = activity.vlcPlayer;
        if (vlc == null || playerId != activity.videoGeneration) return;
        if (level >= 100f) {
            activity.bufferTimer.reset();
            return;
        }
        if (activity.bufferTimer.isPositionStuck(android.os.SystemClock.elapsedRealtime(), vlc.getTime(), true)) {
            logEvent(activity, "vlc_buffer_stuck", "playerId=" + playerId + ", buffer=" + level);
            activity.bufferTimer.reset();
            if (!activity.retryCurrentSource("vlc_buffer_stuck") && !(!activity.isLive && activity.switchToNextSource("vlc_buffer_stuck"))) {
                activity.showVideoStatus("缓冲缓慢，请稍候或返回换线路。");
            }
        }
    }

    /** The compatible decoder reports buffering: the level is kept and the page says so until it is full. */
    public static void onBuffering(MainActivity activity, int playerId, float level) {
        if (playerId != activity.videoGeneration) return;
        activity.bufferLevel = level;
        if (level >= 100f) {
            activity.setLoadingOverlay(false);
            return;
        }
        // The page names the buffering once; the percentage is not read out at every step.
        if (!activity.loadingState.contains("缓冲")) {
            activity.loadingState.add("缓冲");
            activity.loadingVisible = true;
            activity.refreshPlayerUi();
        }
        // One buffer watchdog per player: it keeps polling itself while that player stays current.
        if (activity.bufferWatchPlayerId != playerId) {
            activity.bufferWatchPlayerId = playerId;
            activity.mainHandler.postDelayed(new BufferWatchdogRunnable(activity, playerId, activity.vlcPlayer), 1000L);
        }
    }

    /** The player whose buffer watchdog (BufferWatchdogRunnable) runs; -1 for none. */
    public int bufferWatchPlayerId = -1;

    /** The end of what plays: the next episode of the list follows, else the page says it ended. */
    public boolean handlePlaybackEnded(int playerId, String reason) {
        if (playerId != videoGeneration) return false;
        logEvent(this, "video_ended", "playerId=" + playerId + ", reason=" + reason);
        playbackStopped = true;
        mainHandler.removeCallbacks(progressTicker);
        resumePositionMs = 0;
        if (isLive) {
            // A channel does not end: it is opened again.
            return retryLive();
        }
        EpisodeList list = episodeList;
        int next = episodeIndex + 1;
        if (list != null && episodeIndex >= 0 && next < list.episodes.size() && hasPlayableUrl(list.episodes.get(next))) {
            showToast("即将播放" + episodeTitle(list.episodes.get(next), next));
            playEpisode(next);
            return true;
        }
        showVideoStatus("播放结束：" + MainActivity.orDefault(videoTitle, "视频"));
        return true;
    }

    /**
     * Plays episode index of episodeList on the video page: its play address is resolved (the
     * app's /api/video/play answers the stream) and the player starts on it from the beginning.
     */
    public void playEpisode(final int index) {
        final EpisodeList list = episodeList;
        if (list == null || index < 0 || index >= list.episodes.size()) return;
        final Episode episode = list.episodes.get(index);
        PlaybackItem item = new PlaybackItem();
        item.title = list.title;
        item.source = currentItem == null ? "" : currentItem.source;
        item.pageUrl = episode.url.trim();
        currentItem = item;
        episodeIndex = index;
        videoTitle = itemTitle(item, index);
        loadItem(item, true);
    }

    /** True when item's play address can be asked for a fresh stream (the app's play API). */
    public static boolean canRefresh(PlaybackItem item) {
        return item != null && item.pageUrl.contains("/api/video/play");
    }

    /**
     * Resolves item's play address again (a stream address that expired) off the main thread and
     * restarts the player on the answer: from the start, or from pendingResumeMs.
     */
    public void loadItem(final PlaybackItem item, final boolean fromStart) {
        if (item == null || item.pageUrl.isEmpty()) return;
        final int request = ++videoRequestId;
        final String token = savedToken();
        loadingState.add("获取播放地址");
        setLoadingOverlay(true);
        LIST_LOADER.execute(() -> {
            String stream = item.pageUrl;
            Exception failure = null;
            try {
                if (canRefresh(item)) stream = ApiClient.request("GET", item.pageUrl, null, token, 20).optString("url", "").trim();
            } catch (Exception e) {
                failure = e;
            }
            final String media = stream;
            final Exception error = failure;
            mainHandler.post(() -> {
                if (request != videoRequestId || !videoActive || currentItem != item) return;
                if (error != null || media.isEmpty()) {
                    playbackFailed = true;
                    playbackStopped = true;
                    showPlayerError("无法获取播放地址：" + (error == null ? "没有返回地址。" : describeError(this, error, "请稍后重试。")));
                    return;
                }
                sourceList.clear();
                sourceList.add(media);
                sourceIndex = 0;
                startVideoPlayback(fromStart ? 0 : Math.max(0, pendingResumeMs), media);
            });
        });
    }

    /**
     * (Re)starts the video page's player on url from positionMs: the old decoder is released, a
     * new player (new videoGeneration) gets its PlayerEventListener, the loading timeout and the
     * startup check. Used by the recovery steps and by a finished transcode.
     */
    public void startVideoPlayback(int positionMs, String url) {
        if (!videoActive || url == null || url.trim().isEmpty()) return;
        releasePlayer();
        currentMediaUrl = url.trim();
        PlayerHolder video = new PlayerHolder(this);
        player = video;
        final int playerId = ++videoGeneration;
        firstFrameShown = false;
        playbackFailed = false;
        playbackStopped = false;
        errorVisible = false;
        stallDetected = false;
        startupTimedOut = false;
        autoRecoveryEnabled = getSharedPreferences("jalnevia_settings", MODE_PRIVATE).getBoolean("video_auto_recovery", true);
        stallTimer.reset();
        bufferTimer.reset();
        video.addListener(new PlayerEventListener(playerId, video, this));
        // Decoder setup and codec errors go to the diagnostic log (P5: PlayerEventListener2).
        video.addAnalyticsListener(new PlayerEventListener2(this, playerId, video, false));
        java.util.Map<String, String> headers = new HashMap<>(requestHeaders);
        if (!referer.isEmpty()) headers.put("Referer", referer);
        if (!userAgent.isEmpty()) headers.put("User-Agent", userAgent);
        // The app's fixed addresses go where jalnevia.server points (Nat64MirrorUtils).
        video.setMediaItem(Nat64MirrorUtils.map(currentMediaUrl), headers);
        video.prepare();
        if (positionMs > 0) video.seekTo(positionMs);
        video.setPlayWhenReady(!videoPaused);
        loadingState.clear();
        loadingState.add("加载");
        setLoadingOverlay(true);
        updateLoadingTimeout(isLive ? 15000L : 25000L);
        startupTimeoutCheck = new StartupTimeoutChecker(this, playerId, video, new MediaStreamUtils.ProgressWatchdog(20000));
        mainHandler.postDelayed(startupTimeoutCheck, 1000L);
    }

    /** Releases both decoders of the page and stops their timers (the page itself stays). */
    public void releasePlayer() {
        mainHandler.removeCallbacks(progressTicker);
        if (firstFrameCheck != null) mainHandler.removeCallbacks(firstFrameCheck);
        firstFrameCheck = null;
        if (startupTimeoutCheck != null) mainHandler.removeCallbacks(startupTimeoutCheck);
        startupTimeoutCheck = null;
        cancelLoadingTimeout();
        PlayerHolder current = player;
        player = null;
        if (current != null) current.release();
        org.videolan.libvlc.MediaPlayer vlc = vlcPlayer;
        vlcPlayer = null;
        if (vlc != null) {
            vlc.setEventListener(null);
            // Its views are let go here; the stop and release run off the main thread (94-s3).
            new PlayerDetachRunnable(this, vlc, new PlayerReleaseRunnable(this, vlc, null)).run();
        }
        softwareDecoding = false;
        videoGeneration++;
    }

    /**
     * A network-like player error (timeout, connection, behind the live window, an expired
     * address answered 401/403): the same line is started again at the same place, twice at
     * most per line.
     */
    public boolean tryRecoverFromError(int errorCode) {
        boolean network = errorCode == 1002 || errorCode == 1003 || errorCode == 2000 || errorCode == 2001
                || errorCode == 2002 || errorCode == 2004;
        if (!network || !videoActive) return false;
        return retryCurrentSource("error_" + errorCode);
    }

    /** The current line is started again (where it was), once per line. */
    public boolean retryCurrentSource(String reason) {
        if (!videoActive || currentMediaUrl.isEmpty() || playRetryCount >= 2) return false;
        playRetryCount++;
        playErrorCount++;
        recoveryPending = true;
        int position = isLive ? 0 : Math.max(0, currentPositionMs());
        logEvent(this, "video_retry", "reason=" + reason + ", retry=" + playRetryCount + ", media=" + describeMedia(currentMediaUrl));
        showVideoStatus("正在重新连接。");
        startVideoPlayback(position, currentMediaUrl);
        return true;
    }

    /** A live channel is opened again from its current stream, three times at most. */
    public boolean retryLive() {
        if (!isLive || !videoActive || currentMediaUrl.isEmpty()) return false;
        // Every live failure (error, load or startup timeout, stall, end) comes here: the catalog
        // line playing is recorded as failed, once per opening.
        recordLineFailure("retry_" + playRetryCount);
        // Reconnects used up: the channel's lines are resolved again, once (96-p5 retryLiveResolve).
        if (playRetryCount >= 3) return retryLiveResolve();
        playRetryCount++;
        recoveryPending = true;
        logEvent(this, "live_retry", "retry=" + playRetryCount + ", media=" + describeMedia(currentMediaUrl));
        showVideoStatus("直播连接中断，正在重新连接。");
        startVideoPlayback(0, currentMediaUrl);
        return true;
    }

    /** A replay is opened again where it was, twice at most. */
    public boolean retryReplay() {
        if (!isReplay || !videoActive || currentMediaUrl.isEmpty() || playRetryCount >= 2) return false;
        playRetryCount++;
        recoveryPending = true;
        showVideoStatus("回看连接中断，正在重新连接。");
        startVideoPlayback(Math.max(0, currentPositionMs()), currentMediaUrl);
        return true;
    }

    /**
     * The next line of sourceList is taken (once round the list: a line already left is not
     * tried again), where the video was. False when there is no other line.
     */
    public boolean switchToNextSource(String reason) {
        if (!videoActive || isLive || sourceList.size() < 2 || sourceIndex + 1 >= sourceList.size()) return false;
        int position = Math.max(0, currentPositionMs());
        sourceIndex++;
        playRetryCount = 0;
        switchingSource = true;
        recoveryPending = true;
        logEvent(this, "video_switch_source", "reason=" + reason + ", source=" + sourceLabel(sourceIndex, sourceList));
        showToast("当前线路无法播放，已切换到线路" + (sourceIndex + 1));
        startVideoPlayback(position, sourceList.get(sourceIndex));
        return true;
    }

    /** The picture goes to a presentation display (a cast or a wired screen). */
    public boolean isExternalOutput() {
        android.hardware.display.DisplayManager displays = (android.hardware.display.DisplayManager) getSystemService(DISPLAY_SERVICE);
        return displays != null && displays.getDisplays(android.hardware.display.DisplayManager.DISPLAY_CATEGORY_PRESENTATION).length > 0;
    }

    /** The compatible decoder may take over (setting video_compat_decoder, on unless turned off). */
    public boolean canUseSoftwareDecoder() {
        return getSharedPreferences("jalnevia_settings", MODE_PRIVATE).getBoolean("video_compat_decoder", true);
    }

    /**
     * Whether the compatible decoder was already tried for url. Asking marks it tried: the only
     * caller starts the fallback when the answer is false, so each stream gets it once.
     */
    public boolean isSoftwareFallbackTried(String url) {
        return !softwareFallbackUrls.add(url == null ? "" : url);
    }

    /** The request headers of the current source, as the transcode request sends them. */
    public JSONObject buildHeaders() {
        JSONObject headers = new JSONObject();
        try {
            for (java.util.Map.Entry<String, String> entry : requestHeaders.entrySet()) headers.put(entry.getKey(), entry.getValue());
            if (!userAgent.isEmpty()) headers.put("User-Agent", userAgent);
        } catch (JSONException ignored) {
        }
        return headers;
    }

    /** Keeps the picture's shape: the video view (when the page has one) gets the height its width needs. */
    public void applyAspectRatio() {
        View surface = videoSurface;
        if (surface == null || videoAspectRatio <= 0f || surface.getWidth() <= 0) return;
        ViewGroup.LayoutParams params = surface.getLayoutParams();
        if (params == null) return;
        params.height = Math.round(surface.getWidth() / videoAspectRatio);
        surface.setLayoutParams(params);
    }

    /** After the first frame: whether what plays is live, as the player found it. */
    public void syncPlayerTracks(int playerId, PlayerHolder target) {
        if (playerId != videoGeneration || target != player) return;
        if (target.isCurrentMediaItemLive()) isLive = true;
        refreshPlayerUi();
    }

    /** A refused stream for the server's transcoder: not asked again for this video. */
    public void setTranscodeBlocked(boolean blocked) {
        transcodeBlocked = blocked;
        transcodeRequested = false;
    }

    /** The transcoded stream becomes the current line (startVideoPlayback then plays it). */
    public void setTranscodedUrl(String url) {
        transcodeRequested = false;
        currentMediaUrl = url == null ? "" : url.trim();
    }

    public static boolean isLoginExpired(Throwable error) {
        return error instanceof Exception && isSessionExpired((Exception) error);
    }

    /** The signed-in session token for a request that needs one; throws when signed out. */
    public String requireSessionKey() throws java.io.IOException, JSONException {
        String token = SessionManager.getValidToken(SessionManager.generation, this, false);
        if (token == null || token.isEmpty()) throw new ApiClient.ApiException(401, "login_required", "请先登录。");
        return token;
    }

    /** A fresh session token after the server refused the last one. */
    public String refreshSessionKey() throws java.io.IOException, JSONException {
        String token = SessionManager.getValidToken(SessionManager.generation, this, true);
        if (token == null || token.isEmpty()) throw new ApiClient.ApiException(401, "login_required", "请先登录。");
        return token;
    }

    /** The video page is on screen with its player. */
    public boolean isPlayerShowing() {
        return videoActive && playbackMode == 3 && videoStatusView != null && videoStatusView.isAttachedToWindow();
    }

    /** The source of what plays (the site key), for the usage record. */
    public String usageSource() {
        return currentItem == null ? "" : currentItem.source;
    }

    /**
     * Sound-only sources (radio, audio programmes): their start is said in the status line, not
     * with a toast, since no picture follows.
     */
    public static boolean isSilentSource(String source) {
        String key = normalizeSource(source);
        return "radio".equals(key) || DownloadStore.isAudiobookSource(key);
    }

    /** What plays can be moved in: not live, and its length is known. */
    public boolean isSeekable() {
        return !isLive && durationMs() > 0;
    }

    /** The progress line starts again from positionMs (a new start, or back to the beginning). */
    public void updatePlaybackPosition(long positionMs) {
        resumePositionMs = (int) Math.max(0L, Math.min(Integer.MAX_VALUE, positionMs));
        refreshPlayerUi();
    }

    public void setPlaybackPaused(boolean paused) {
        videoPaused = paused;
        refreshPlayerUi();
    }

    /** A line that plays again clears the counts of its retries and errors. */
    public void resetRetryState() {
        playRetryCount = 0;
        playErrorCount = 0;
        recoveryPending = false;
        switchingSource = false;
    }

    // currentChannel (the live channel playing) is declared in 96-p5.wip: the live page sets it.
    /** The startup check of the current player, while one is queued. */
    public StartupTimeoutChecker startupTimeoutCheck;
    /** When the user last touched the screen: a startup retry waits while they act. */
    public long lastInteractionMs;

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        lastInteractionMs = System.currentTimeMillis();
    }

    /** The current line is started again after delayMs (twice at most per line). */
    public boolean retryWithDelay(int delayMs) {
        if (!videoActive || currentMediaUrl.isEmpty() || playRetryCount >= 2) return false;
        playRetryCount++;
        recoveryPending = true;
        final int playerId = videoGeneration;
        final int position = isLive ? 0 : currentPositionMs();
        final String url = currentMediaUrl;
        showVideoStatus("播放出错，正在重试。");
        mainHandler.postDelayed(() -> {
            if (playerId == videoGeneration && videoActive) startVideoPlayback(position, url);
        }, Math.max(0, delayMs));
        return true;
    }

    // -- The compatible decoder (LibVLC): taken when the device decoder cannot play a stream.

    /** The compatible-decoder load under way: its episode and stream (-1 / "" for none). */
    public int pendingVlcIndex = -1;
    public String pendingVlcUrl = "";
    /** Where the compatible decoder goes once it plays, in ms; -1 for the start. */
    public long pendingSeekTime = -1L;

    /** A stream address the players can open. */
    public boolean isValidMediaUrl(String url) {
        String value = url == null ? "" : url.trim().toLowerCase(java.util.Locale.US);
        return value.startsWith("http://") || value.startsWith("https://") || value.startsWith("rtmp")
                || value.startsWith("rtsp") || value.startsWith("content:") || value.startsWith("file:");
    }

    /** The compatible decoder is still wanted for what plays (the stream it was asked for). */
    public boolean shouldUseVlc() {
        return canUseSoftwareDecoder() && !currentMediaUrl.isEmpty() && currentMediaUrl.equals(fallbackMediaUrl);
    }

    /** The engine of the compatible decoder, with the User-Agent the source wants (worker thread). */
    public org.videolan.libvlc.LibVLC createLibVlc(String agent) {
        ArrayList<String> options = new ArrayList<>();
        options.add("--network-caching=1500");
        if (agent != null && !agent.trim().isEmpty()) options.add("--http-user-agent=" + agent.trim());
        return new org.videolan.libvlc.LibVLC(getApplicationContext(), options);
    }

    /** The load of the compatible decoder for url (VlcLoadTask), noted as the pending one. */
    public VlcLoadTask prepareVlcLoad(String agent, String url, int playerId, int resumeMs) {
        pendingVlcIndex = episodeIndex;
        pendingVlcUrl = url == null ? "" : url;
        loadingState.add("切换兼容解码");
        setLoadingOverlay(true);
        return new VlcLoadTask(this, agent, pendingVlcUrl, episodeIndex, playerId, resumeMs);
    }

    /**
     * The device decoder failed on what plays: the compatible decoder is loaded for it when that
     * is allowed and was not tried for this stream yet. True when the load was started.
     */
    public static boolean tryCompatRendering(MainActivity activity, int playerId, PlayerHolder target) {
        String url = activity.currentMediaUrl;
        if (playerId != activity.videoGeneration || target != activity.player || url.isEmpty() || activity.isExternalOutput()
                || !activity.canUseSoftwareDecoder() || activity.isSoftwareFallbackTried(url)) return false;
        activity.fallbackMediaUrl = url;
        activity.fallbackRequestId = activity.videoRequestId;
        logEvent(activity, "video_compat_rendering", "playerId=" + playerId + ", media=" + describeMedia(url));
        if (activity.libVlc != null) {
            activity.startVlcPlayback(activity.currentPositionMs(), url);
        } else {
            activity.prepareVlcLoad(activity.userAgent, url, playerId, activity.currentPositionMs())
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[0]);
        }
        return true;
    }

    /**
     * Plays url on the compatible decoder from positionMs: the device decoder is released, a VLC
     * player (a new videoGeneration) gets its VlcPlayerListener and the source's headers.
     */
    public void startVlcPlayback(int positionMs, String url) {
        pendingVlcIndex = -1;
        pendingVlcUrl = "";
        org.videolan.libvlc.LibVLC engine = libVlc;
        if (engine == null || !videoActive || url == null || url.isEmpty()) return;
        releasePlayer();
        currentMediaUrl = url;
        org.videolan.libvlc.MediaPlayer vlc = new org.videolan.libvlc.MediaPlayer(engine);
        vlcPlayer = vlc;
        softwareDecoding = true;
        final int playerId = ++videoGeneration;
        firstFrameShown = false;
        playbackFailed = false;
        playbackStopped = false;
        errorVisible = false;
        bufferLevel = 0f;
        bufferTimer.reset();
        vlc.setEventListener(new VlcPlayerListener(this, playerId, vlc));
        org.videolan.libvlc.Media media = new org.videolan.libvlc.Media(engine, android.net.Uri.parse(Nat64MirrorUtils.map(url)));
        if (!referer.isEmpty()) media.addOption(":http-referrer=" + referer);
        if (!userAgent.isEmpty()) media.addOption(":http-user-agent=" + userAgent);
        vlc.setMedia(media);
        media.release();
        pendingSeekTime = positionMs > 0 ? positionMs : -1L;
        loadingState.clear();
        loadingState.add("加载");
        setLoadingOverlay(true);
        updateLoadingTimeout(25000L);
        if (!videoPaused) vlc.play();
    }

    // -- The video catalog of a source (VideoParseTask): its categories, each opening a video page.

    /** The source (site key) whose catalog is shown or being read. */
    public String videoSource = "";
    /** The catalog entries read for catalogSource ({title, path}). */
    public JSONArray catalogEntries = new JSONArray();
    public String catalogSource = "";
    /** 重新读取目录 on the catalog screen (focused when a read brought nothing). */
    public Button catalogButton;

    /** A video source key the app knows (Rules' key set), not the generic resource sites. */
    public static boolean isSupportedVideoSource(String source) {
        String key = Rules.normalizeSourceKey(source);
        return !key.isEmpty() && !"all".equals(key) && key.equals(source);
    }

    /** A catalog path of source: an absolute path of plain URL characters (no query, no ..). */
    public static boolean isValidCatalogPath(String source, String path) {
        return isSupportedVideoSource(source) && path != null && path.length() <= 1500
                && path.matches("/[A-Za-z0-9_/-]{1,1499}") && !path.contains("//");
    }

    /** The name of videoSource as the app shows it (爱奇艺, 哔哩哔哩, ...). */
    public String videoSourceName() {
        return Rules.sourceLabel(ApiClient.baseUrl + "/api/video/detail?source=" + videoSource);
    }

    /**
     * Opens the catalog of source: the screen is shown at once (saying it is loading) and its
     * categories are read (VideoParseTask); a newer open or another screen drops the answer.
     */
    public void openVideoCatalog(String source) {
        if (!isSupportedVideoSource(source)) {
            showToast("不支持的视频来源");
            return;
        }
        videoSource = source;
        if (!source.equals(catalogSource)) {
            catalogEntries = new JSONArray();
            catalogSource = "";
        }
        long session = showCatalog(-1L, true);
        new VideoParseTask(videoGeneration, session, this, source).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Draws the catalog screen of videoSource: its entries (catalogEntries when they belong to
     * it), 重新读取目录 and 返回. sessionId is the screen session the entries were read for: when
     * it is still the current one the list is refilled in place; otherwise (or -1) the screen is
     * built anew. Returns the session of the screen shown.
     */
    public long showCatalog(long sessionId, boolean loading) {
        final String source = videoSource;
        boolean inPlace = sessionId >= 0 && screenSession.isCurrent(sessionId) && currentScreen == VIDEO_SCREEN && contentList != null;
        if (!inPlace) {
            LinearLayout buttons = showListScreen(VIDEO_SCREEN, videoSourceName());
            currentSection = 0;
            pageStack.clear();
            videoPageView = null;
            catalogButton = addListButton(buttons, "重新读取目录", v -> openVideoCatalog(source));
            addListButton(buttons, "返回", v -> returnToMainMenu());
        }
        final JSONArray entries = source.equals(catalogSource) ? catalogEntries : new JSONArray();
        ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            labels.add((i + 1) + ". " + (entry == null ? "" : entry.optString("title", "").trim()));
        }
        if (labels.isEmpty()) labels.add(loading ? "正在读取目录" : "目录为空");
        ListView list = contentList;
        list.setAdapter(new PlaylistAdapter(this, labels, false));
        list.setEnabled(entries.length() > 0);
        list.setOnItemClickListener((parent, view, position, id) -> {
            JSONObject entry = entries.optJSONObject(position);
            if (entry == null) return;
            String path = entry.optString("path", "");
            try {
                openVideoPage(new PageEntry(entry.optString("title", "").trim(),
                        "/api/video/parse?source=" + java.net.URLEncoder.encode(source, "UTF-8")
                                + "&path=" + java.net.URLEncoder.encode(path, "UTF-8")));
            } catch (java.io.UnsupportedEncodingException e) {
                showToast("无法打开这个分类");
            }
        });
        if (statusView != null) {
            TextSetter.setTextIfChanged(statusView, loading ? "正在读取" + videoSourceName() + "的目录"
                    : "共" + entries.length() + "个分类");
        }
        return screenSession.current();
    }

    /** The stream playing now is still source (a late check for an older line stops). */
    public boolean isCurrentSource(String source) {
        return source != null && !source.isEmpty() && source.equals(currentMediaUrl);
    }

    /**
     * Where the player's position 0 lies in the programme, in ms: a timeshift or replay stream
     * starts inside it (the live page sets streamOffsetMs); other streams start at 0.
     */
    public long streamOffsetMs;

    public long positionOffset(PlayerHolder target) {
        return target != null && target == player ? Math.max(0L, streamOffsetMs) : 0L;
    }

    // -- Live channels on the video page: a channel counts as stable once its picture has moved
    // on steadily for 15 s (LiveStableCheck); a stable channel gets its reconnect tries again.

    /** The live channel playing (its key) and whether it has played stably since it was opened. */
    public static final class LiveState {
        public final String key;
        public boolean stable;

        public LiveState(String key) {
            this.key = key == null ? "" : key;
        }
    }

    public LiveState liveState = new LiveState("");
    /** Raised for each stable check started, so only the latest one keeps polling. */
    public int liveCheckGeneration;

    /** Starts watching the current live player for a stable picture (after it is ready). */
    public void startLiveStableCheck() {
        ChannelItem channel = currentChannel;
        PlayerHolder target = player;
        if (!isLive || channel == null || target == null) return;
        if (!liveState.key.equals(channel.key)) liveState = new LiveState(channel.key);
        if (liveState.stable) playRetryCount = 0;
        int generation = ++liveCheckGeneration;
        long now = android.os.SystemClock.elapsedRealtime();
        RequestScoreTable.BurstDetector detector = new RequestScoreTable.BurstDetector(now);
        // Its trip is what records the catalog line playing as one that played (96-p5 line quality).
        watchLineAttempt(detector);
        mainHandler.postDelayed(new LiveStableCheck(this, generation, videoRequestId, videoGeneration, target, channel,
                currentMediaUrl, detector), 1000L);
        // The picture of a live channel is watched too (96-p5.post LivePlayerWatchdogTask).
        startVideoOutputWatchdog(target);
    }

    // -- Opening and closing the video page's playback (89-live openVideoPage / closeVideo call these).

    /**
     * Starts what the video page plays: the working state of the previous video is dropped (its
     * lines, retries, fallbacks, transcode), url becomes the only line, the request headers are
     * taken over, the subtitle reader is opened and the player starts at positionMs.
     */
    public void beginVideo(String title, String url, java.util.Map<String, String> headers, int positionMs) {
        videoTitle = title == null ? "" : title;
        requestHeaders.clear();
        referer = "";
        userAgent = "";
        if (headers != null) {
            for (java.util.Map.Entry<String, String> entry : headers.entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null) continue;
                if ("referer".equalsIgnoreCase(entry.getKey())) referer = entry.getValue();
                else if ("user-agent".equalsIgnoreCase(entry.getKey())) userAgent = entry.getValue();
                else requestHeaders.put(entry.getKey(), entry.getValue());
            }
        }
        String stream = url == null ? "" : url.trim();
        sourceList.clear();
        if (!stream.isEmpty()) sourceList.add(stream);
        sourceIndex = 0;
        // The channel (or play address) set before the page opened counts only for its own stream.
        if (currentChannel != null && !stream.equals(currentChannel.url) && !currentChannel.urls.contains(stream)) currentChannel = null;
        // A live line (or a channel the live page set) retries instead of changing lines.
        isLive = currentChannel != null || ApiClient.isLiveUrl(stream);
        if (currentItem != null && !stream.equals(currentItem.pageUrl) && !canRefresh(currentItem)) currentItem = null;
        canRefreshUrl = canRefresh(currentItem);
        resetRetryState();
        softwareFallbackUrls.clear();
        fallbackMediaUrl = "";
        transcodeRequested = false;
        transcodeBlocked = false;
        lastTranscodeUrl = "";
        pendingResumeMs = -1;
        resumePositionMs = positionMs;
        videoAspectRatio = 0f;
        openScanSession();
        startVideoPlayback(positionMs, stream);
    }

    /**
     * Ends the video page's playback: both decoders, their timers and the subtitle reader.
     * currentChannel / currentItem stay: the next beginVideo keeps them only for their own stream.
     */
    public void endVideo() {
        // A seek check (SeekCorrectionRunnable) of this video must not act on the next one.
        seekCheckToken++;
        releasePlayer();
        closeScanSession();
        isLive = false;
        isReplay = false;
        playbackStopped = true;
        errorVisible = false;
        loadingVisible = false;
        loadingState.clear();
    }

    /** The subtitle reader's host on the video page: its messages go to the status line; its key is the stream playing. */
    public final SubtitleHost subtitleHost = new SubtitleHost() {
        @Override
        public void showMessage(String message) {
            showVideoStatus(message);
        }

        @Override
        public String currentKey() {
            return currentMediaUrl;
        }
    };

    /**
     * Opens the subtitle reader (J19) for the video page: it reads its remembered setting and,
     * when on, reads the subtitles of the picture view's frames aloud.
     */
    public void openScanSession() {
        closeScanSession();
        SpeechEngine speaker = new SpeechEngine(this, this::showToast, false);
        scanSession = new ScanSession(this, subtitleHost, speaker, () -> videoSurface instanceof android.view.TextureView
                ? ((android.view.TextureView) videoSurface).getBitmap() : null);
        scanSession.start();
    }

    public void closeScanSession() {
        ScanSession session = scanSession;
        scanSession = null;
        if (session == null) return;
        session.release();
        session.speaker.release();
    }

    // -- Intro/outro skip settings of a video (片头片尾规则; SkipSettingsClickListener, SaveSkipSettingsTask).

    /** A time on the skip settings dialog, in whole seconds. */
    public static final class TimePoint {
        public int seconds;

        public TimePoint(int seconds) {
            this.seconds = Math.max(0, seconds);
        }
    }

    /**
     * The skip settings dialog of one episode while it is open: the video and episode it is for,
     * the episode list it was opened from, and the save or delete request running for it.
     */
    public static final class SkipRuleState {
        public final AppDialog dialog;
        public final Episode episode;
        public final int episodeIndex;
        public final EpisodeList episodeList;
        public final String videoId;
        public final String mixGuid;
        /** The save or delete request running; null when none. */
        public AsyncTask<Void, Void, JSONObject> task;
        public AsyncTask<Void, Void, JSONObject> pendingTask;
        public boolean closed;

        public SkipRuleState(AppDialog dialog, Episode episode, int episodeIndex, EpisodeList episodeList, String videoId, String mixGuid) {
            this.dialog = dialog;
            this.episode = episode;
            this.episodeIndex = episodeIndex;
            this.episodeList = episodeList;
            this.videoId = videoId == null ? "" : videoId;
            this.mixGuid = mixGuid == null ? "" : mixGuid;
        }

        /** The dialog is still shown and was not closed. */
        public boolean isOpen() {
            return !closed && dialog != null && dialog.isActive();
        }

        /** Requests for it may still change the screen. */
        public boolean isActive() {
            return isOpen();
        }
    }

    /** The skip settings dialog open now; null when none. */
    public SkipRuleState skipRuleState;
    /** The account's skip rules as the server last answered them. */
    public ArrayList<Rules.SkipRule> videoSkipRules = new ArrayList<>();
    /** The episode list is shown last episode first (倒序). */
    public boolean episodesReversed;

    /** How the episode list is ordered: 0 first to last, 1 reversed. */
    public int episodeOrderMode() {
        return episodesReversed ? 1 : 0;
    }

    /** The order of list under mode, as a skip rule records it ("asc" / "desc" and the count). */
    public static String episodeOrder(EpisodeList list, int mode) {
        int count = list == null ? 0 : list.episodes.size();
        return (mode == 1 ? "desc" : "asc") + ":" + count;
    }

    /** The identity of episode index: its play address (or name) and its number. */
    public static String episodeKey(Episode episode, int index) {
        String base = episode == null ? "" : ApiClient.firstNonBlank(episode.url, episode.title);
        return base + "#" + (index + 1);
    }
