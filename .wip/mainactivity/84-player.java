import android.widget.ListView;
import org.json.JSONObject;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import java.util.ArrayList;
import app.callback.PlayerHolder;

    // ---- The music player (J10): the queue the screens hand to PlaybackKeepAliveService (the
    // audio plays there, so it goes on behind other screens and the lock screen), and the
    // now-playing screen (playbackMode 12) that shows and steers it.

    /** The song the player was last asked to play, or the one the service moved on to; null when none. */
    public SongInfo currentSong;
    /** The playing queue: its songs, position and where they came from (album, playlist, search). */
    public PlaybackCallback playback;
    /** The songs of the list the queue was taken from (the album page or list now open). */
    public ArrayList<SongInfo> playlist = new ArrayList<>();
    public int playlistSize;
    /** Position of currentSong in playlist (and in the queue). */
    public int playIndex;
    /** What the list holds ("song", "album", "program", ...), as the queue is typed with it. */
    public String playType = "song";
    /** The play mode as chosen: a stored key ("list") or its label ("列表循环"); "" until read from the settings. */
    public String loopMode = "";
    /** Raised whenever the queue is replaced, so work for an older queue drops its result. */
    public int playGeneration;
    /** Raised with each play request (and when one is withdrawn), so its late callbacks are dropped. */
    public int playRequestId;
    /**
     * Raised each time another item starts playing (a request, or the service moving on by
     * itself), so a seek aimed at the previous item is not applied to the new one.
     */
    public int playbackSerial;
    /** Set from a play request until the service has the item open. */
    public boolean pendingPlay;
    /** The address the pending request plays ("" when the service resolves it from the queue). */
    public String pendingUrl = "";
    /** ApiClient.songKey of the item playing, to notice when the service moves to another item. */
    public String currentStreamKey = "";
    /** id of the PlaybackQueue handed to the service; 0 when none. */
    public long currentSessionId;
    /** SongInfo.kind of what plays, kept for when currentSong is gone. */
    public String currentMediaKind = "";
    /**
     * Whether a start may continue at the saved position. A record that vanished while it was
     * being opened (PlaybackRunnable) allows it again for the next start.
     */
    public boolean resumeAllowed = true;
    /** The last status text shown on the player, so the live region only speaks changes. */
    public String lastNotice = "";
    /** Subtitle read-aloud of the video now shown (J19); null while none runs. */
    public ScanSession scanSession;

    /** The now-playing screen and its views; null until first shown. */
    public View nowPlayingPage;
    public TextView nowPlayingTitle;
    public TextView nowPlayingStatus;
    public TextView nowPlayingTime;
    public AccessibleSeekBar progressBar;
    public Button playPauseButton;
    public Button previousButton;
    public Button nextButton;
    public Button loopButton;

    /** Steps of the progress bar: fine enough for a seek to land within a second of long programs. */
    public static final int PROGRESS_STEPS = 1000;
    /** The play modes PlaybackKeepAliveService knows, and what the user hears for them. */
    public static final String[] LOOP_MODES = {"sequence", "list", "single", "single_stop", "random", "reverse"};
    public static final String[] LOOP_LABELS = {"顺序播放", "列表循环", "单曲循环", "单曲播放", "随机播放", "倒序播放"};

    /** Re-reads the service once a second while the now-playing screen is shown. */
    public final Runnable playerTicker = new Runnable() {
        @Override
        public void run() {
            if (isNowPlayingShown()) updatePlayer();
            else if (playbackMode == 12) playbackMode = 0;
        }
    };

    // -- Play modes

    /** The stored key of a mode given as key or label ("列表循环" -> "list"); unknown ones are "sequence". */
    public static String toStoredLoopMode(String mode) {
        return PlaybackKeepAliveService.toLoopMode(mode);
    }

    /** The label of a mode given as key or label. */
    public static String loopModeLabel(String mode) {
        String key = toStoredLoopMode(mode);
        for (int i = 0; i < LOOP_MODES.length; i++) if (LOOP_MODES[i].equals(key)) return LOOP_LABELS[i];
        return LOOP_LABELS[0];
    }

    /** The stored key of the current mode, read from the settings the first time. */
    public String currentLoopMode() {
        if (loopMode == null || loopMode.trim().isEmpty()) {
            loopMode = getSharedPreferences("jalnevia_settings", MODE_PRIVATE).getString("music_loop_mode", "sequence");
        }
        return toStoredLoopMode(loopMode);
    }

    /** The label of the current mode (PlaybackKeepAliveService.toLoopMode takes it back). */
    public String loopModeName() {
        return loopModeLabel(currentLoopMode());
    }

    /**
     * Applies the current mode: to the queue the service plays (it picks the next item by it) and
     * to the player's mode button.
     */
    public void refreshLoopMode() {
        String mode = currentLoopMode();
        synchronized (PlaybackKeepAliveService.LOCK) {
            PlaybackQueue session = PlaybackKeepAliveService.session;
            if (session != null && session.id == currentSessionId) {
                PlaybackKeepAliveService.queueLoopMode = mode;
                PlaybackKeepAliveService.loopMode = mode;
                PlaybackKeepAliveService service = PlaybackKeepAliveService.instance;
                if (service != null && service.queueIntent != null) service.queueIntent.putExtra("queue_loop_mode", mode);
            }
        }
        if (loopButton != null) {
            loopButton.setText("播放模式：" + loopModeName());
        }
    }

    /** The mode picker of the player; the choice is kept in the settings. */
    public void showLoopModePicker() {
        String current = currentLoopMode();
        int checked = 0;
        for (int i = 0; i < LOOP_MODES.length; i++) if (LOOP_MODES[i].equals(current)) checked = i;
        new AlertDialog.Builder(this)
                .setTitle("播放模式")
                .setSingleChoiceItems(LOOP_LABELS, checked, (dialog, which) -> {
                    dialog.dismiss();
                    // 94-s19: kept, applied and said as the button's swipe choices are.
                    applyOption(LOOP_MODES[which], true);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    // -- Starting and stopping

    /**
     * Plays the queue at playIndex from its beginning, unless audio already plays or is paused:
     * a start that would cut into it (PlaylistApi after a playlist refresh) is left to the user.
     */
    public void startPlayback() {
        PlaybackCallback queue = playback;
        if (queue == null || queue.songs.isEmpty()) return;
        if (PlaybackKeepAliveService.isPlaying() || PlaybackKeepAliveService.isPaused()) return;
        startPlaybackAt(Math.max(0, Math.min(playIndex, queue.songs.size() - 1)), 0);
    }

    /** Makes queue the playing queue (its list becomes playlist) and plays it at its own index. */
    public void startPlayback(PlaybackCallback queue) {
        if (queue == null || queue.songs.isEmpty()) {
            showToast("没有可播放的内容。");
            return;
        }
        setQueue(queue, queue.index);
        startPlaybackAt(playIndex, 0);
    }

    /**
     * A quality chosen for the song that plays (SourceChoiceListener): it starts again at
     * positionMs from the chosen address. chosenQuality false (a default option) leaves the
     * address to the service, which resolves the song as it does without a saved quality.
     */
    public void startPlayback(SongInfo song, int positionMs, String url, boolean chosenQuality) {
        if (song == null) return;
        int index = playback == null ? -1 : indexInList(playback.songs, song);
        if (index < 0) {
            ArrayList<SongInfo> single = new ArrayList<>();
            single.add(song);
            setQueue(PlaylistApi.buildPlaylist(0, single), 0);
            index = 0;
        } else {
            setQueue(playback, index);
        }
        startPlaybackAt(index, Math.max(0, positionMs), chosenQuality ? url : null);
    }

    /** Takes queue as the playing queue positioned at index, without starting it. */
    public void setQueue(PlaybackCallback queue, int index) {
        playback = queue;
        playlist = queue.songs;
        playlistSize = playlist.size();
        playIndex = Math.max(0, Math.min(index, Math.max(0, playlistSize - 1)));
        queue.index = playIndex;
        if (!queue.type.isEmpty()) playType = queue.type;
        playGeneration++;
    }

    /**
     * Hands the queue to PlaybackKeepAliveService and has it play item index from positionMs: the
     * session is set first (the service takes it when the start arrives), then the start carries
     * the queue's addresses, titles, index and play mode. An item without a direct address is
     * resolved by the service from the queue.
     */
    public void startPlaybackAt(int index, int positionMs) {
        startPlaybackAt(index, positionMs, null);
    }

    /** As startPlaybackAt(index, positionMs), with address (when not null) played instead of the item's own. */
    public void startPlaybackAt(int index, int positionMs, String address) {
        PlaybackCallback queue = playback;
        if (queue == null || index < 0 || index >= queue.songs.size()) return;
        SongInfo song = queue.songs.get(index);
        // 我听的 keys a song's record by its id, read from videoTitle (as toListenRecord writes it back);
        // without it every song of one source shared the record "song|<source>|".
        if (song.videoTitle.isEmpty()) song.videoTitle = ApiClient.firstNonBlank(song.id, song.mid, song.key);
        queue.index = index;
        playIndex = index;
        currentSong = song;
        currentMediaKind = song == null ? "" : song.kind;
        currentStreamKey = ApiClient.songKey(song);
        playRequestId++;
        playbackSerial++;
        pendingPlay = true;
        pendingUrl = address != null && !address.isEmpty() ? address : PlaybackQueue.getDisplayName(song);
        lastNotice = "";
        PlaybackQueue session = new PlaybackQueue(queue);
        synchronized (PlaybackKeepAliveService.LOCK) {
            PlaybackKeepAliveService.session = session;
        }
        currentSessionId = session.id;
        // The start makes the item a 我听的 record at once (force: the service's saves only refresh a record).
        ListenProgressStore.saveListenRecord(this, queue, index, Math.max(0, positionMs), 0,
                address != null && !address.isEmpty() ? address : ApiClient.resolveUrl(song), true);
        String mode = currentLoopMode();
        Intent intent = new Intent(this, PlaybackKeepAliveService.class).setAction(PlaybackKeepAliveService.ACTION_PLAY);
        intent.putExtra("url", pendingUrl);
        intent.putExtra("title", PlaybackQueue.describeSong(song));
        intent.putStringArrayListExtra("queue_urls", PlaybackQueue.getSongSubtitles(queue));
        intent.putStringArrayListExtra("queue_titles", PlaybackQueue.getSongNames(queue));
        intent.putExtra("queue_index", index);
        intent.putExtra("queue_loop_mode", mode);
        intent.putExtra("position", Math.max(0, positionMs));
        PlaybackKeepAliveService.autoPlay = true;
        // A local document is opened first (78-h14); LocalFileOpenTask then sends the request.
        if (openLocalDocument(intent)) { updatePlayer(); return; }
        try {
            startForegroundService(intent);
        } catch (RuntimeException e) {
            pendingPlay = false;
            pendingUrl = "";
            logEvent(this, "audio_start_failed", String.valueOf(e));
            showToast("无法启动播放：" + describeError(e));
        }
        updatePlayer();
    }

    /**
     * Stops what the screen itself runs for the player (the once-a-second refresh, a start not
     * yet sent on). With stopService the service stops the audio as well; without it the audio
     * goes on, as when a queue is only being rebuilt around the playing item.
     */
    public void stopPlayer(boolean stopService) {
        mainHandler.removeCallbacks(playerTicker);
        pendingPlay = false;
        if (stopService) sendPlayerCommand(PlaybackKeepAliveService.ACTION_STOP);
    }

    /**
     * Forgets the play request: late callbacks of it are dropped (playRequestId), the service is
     * stopped when asked, and with dropQueue the queue handed to the service is withdrawn too, so
     * the notification's next/previous cannot start it again.
     */
    public void clearPlayback(boolean stopService, boolean dropQueue) {
        playRequestId++;
        pendingPlay = false;
        pendingUrl = "";
        stopPlayer(stopService);
        if (dropQueue) {
            synchronized (PlaybackKeepAliveService.LOCK) {
                PlaybackQueue session = PlaybackKeepAliveService.session;
                if (session != null && session.id == currentSessionId) {
                    PlaybackKeepAliveService.session = null;
                    PlaybackKeepAliveService.queueIndex = -1;
                }
            }
            currentSessionId = 0;
        }
        updatePlayer();
    }

    /** Sends a control (pause/continue, next, previous, stop) to the running service. */
    public boolean sendPlayerCommand(String action) {
        if (PlaybackKeepAliveService.instance == null) return false;
        try {
            startService(new Intent(this, PlaybackKeepAliveService.class).setAction(action));
            return true;
        } catch (RuntimeException e) {
            showToast("播放服务暂时无法响应，请重试。");
            return false;
        }
    }

    // -- Playing a song from the screens

    /**
     * Plays song of the list now open (playlist). record, when given, is the 我听的 record the
     * song was found through: unless fromStart, playing continues where that record stopped.
     * showPlayer opens the now-playing screen.
     */
    public void playSong(ListenRecord record, SongInfo song, boolean showPlayer, boolean fromStart) {
        if (song == null) return;
        if (!isPlayable(song)) {
            showToast("这一项不能直接播放。");
            return;
        }
        // Remote media is a membership benefit: the gate says why it does not play (the service checks again).
        if ((song.url.trim().isEmpty() || MobileDataGuard.isRemoteUrl(song.url.trim()))
                && !ensureReady(() -> playSong(record, song, showPlayer, fromStart), null)) return;
        int index = indexInList(playlist, song);
        PlaybackCallback queue = playback;
        if (index < 0) {
            ArrayList<SongInfo> single = new ArrayList<>();
            single.add(song);
            queue = PlaylistApi.buildPlaylist(0, single);
            index = 0;
        } else if (queue == null || !(queue.songs == playlist || PlaybackQueue.sameSongs(queue.songs, playlist))) {
            queue = new PlaybackCallback(new ArrayList<>(playlist), index, song.source, playType, "", 1, playlist.size(),
                    null, playlist.size(), playlist.size(), 1, true);
        }
        setQueue(queue, index);
        int position = 0;
        if (record != null && !fromStart && resumeAllowed) position = savedPosition(record, song);
        startPlaybackAt(index, position);
        if (showPlayer) showNowPlaying();
    }

    /** Plays song from its beginning, or continues it (fromStart false) when the queue holds it. */
    public void playSong(SongInfo song, boolean fromStart) {
        playSong(null, song, true, fromStart);
    }

    public void playSong(SongInfo song) {
        playSong(null, song, true, false);
    }

    public static void playSong(MainActivity activity, SongInfo song) {
        activity.playSong(null, song, true, false);
    }

    /** A posted play of one track (PlayTrackRunnable): the same as choosing it in its list. */
    public static void playTrack(MainActivity activity, SongInfo track) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        activity.playSong(null, track, true, false);
    }

    /**
     * The directory of the album could not be read: continues with the queue saved in the 我听的
     * record, if it still holds the last song. False when it does not (the caller plays the song
     * alone).
     */
    public boolean resumeFromRecord(PlaybackCallback saved, ListenRecord record, SongInfo lastSong) {
        if (saved == null || saved.songs == null || saved.songs.isEmpty() || lastSong == null) return false;
        int index = indexInList(saved.songs, lastSong);
        if (index < 0) return false;
        setQueue(saved, index);
        SongInfo song = saved.songs.get(index);
        startPlaybackAt(index, record != null && resumeAllowed ? savedPosition(record, song) : 0);
        showNowPlaying();
        return true;
    }

    /** Position of song in list by its identity (source and id), or -1. */
    public static int indexInList(ArrayList<SongInfo> list, SongInfo song) {
        if (list == null || song == null) return -1;
        int same = list.indexOf(song);
        if (same >= 0) return same;
        String key = ApiClient.songKey(song);
        for (int i = 0; i < list.size(); i++) {
            SongInfo entry = list.get(i);
            if (entry != null && key.equals(ApiClient.songKey(entry))) return i;
        }
        return -1;
    }

    /**
     * Where the record says playing of song stopped: the per-item progress of an audiobook album,
     * else the record's own position when it was saved for this very song.
     */
    public static int savedPosition(ListenRecord record, SongInfo song) {
        if (record == null || song == null) return 0;
        int saved = PlaybackProgressStore.getSavedProgress(record, song);
        if (saved > 0) return saved;
        boolean sameSong = !song.id.isEmpty() && song.id.equals(record.id)
                || !song.mid.isEmpty() && song.mid.equals(record.mid);
        if (!sameSong) return 0;
        // Played to the end (within 5 s): starting over is what the user wants.
        if (record.durationMs > 0 && record.positionMs >= record.durationMs - 5000) return 0;
        return Math.max(0, record.positionMs);
    }

    /**
     * Sources whose play addresses are signed for the moment and the music account (wyy, qq, kg,
     * xmla): a stored address would have expired, so records keep none of them.
     */
    public static boolean isVolatileUrlSource(String source) {
        return CryptoUtil.isSupportedSource(source);
    }

    // -- What plays, and seeking

    /** What the user hears a media kind called ("当前电台暂时无法调整进度"). */
    public static String mediaKindLabel(String kind) {
        String k = kind == null ? "" : kind.trim().toLowerCase(java.util.Locale.ROOT);
        if (k.contains("video") || k.equals("mv")) return "视频";
        if (k.contains("radio") || k.contains("live") || k.contains("broadcast") || k.contains("station")) return "电台";
        if (k.contains("program") || k.contains("episode") || k.contains("chapter") || k.contains("book") || k.contains("album")) return "节目";
        if (k.contains("song") || k.contains("music")) return "歌曲";
        return "音频";
    }

    /** The position (ms) a progress bar value stands for. */
    public static int progressToPosition(MainActivity activity, int durationMs, int progress, int max) {
        if (durationMs <= 0 || max <= 0) return 0;
        long position = (long) durationMs * Math.max(0, Math.min(progress, max)) / max;
        return (int) Math.min(durationMs, position);
    }

    /**
     * Moves the playing item to positionMs (clamped to its length). quiet: the caller says where
     * it went itself; otherwise the new position is announced.
     */
    public void seekTo(int positionMs, boolean quiet) {
        PlaybackKeepAliveService service = PlaybackKeepAliveService.instance;
        if (service == null || PlaybackKeepAliveService.currentPosition() < 0) {
            showToast("当前没有正在播放的内容。");
            return;
        }
        int duration = PlaybackKeepAliveService.getDurationMs();
        int target = Math.max(0, duration > 0 ? Math.min(positionMs, duration) : positionMs);
        service.seekTo(target);
        // The new position is what 我听的 continues from, even if the app is closed right away.
        service.saveProgress(true);
        if (!quiet) announce("已定位到 " + formatTime(target));
        updatePlayer();
    }

    /** Seeks by deltaMs from where the item plays now. */
    public void seekBy(int deltaMs) {
        int position = PlaybackKeepAliveService.currentPosition();
        if (position < 0) {
            showToast("当前没有正在播放的内容。");
            return;
        }
        if (PlaybackKeepAliveService.getDurationMs() <= 0) {
            announce("当前" + mediaKindLabel(currentSong == null ? currentMediaKind : currentSong.kind) + "暂时无法调整进度。");
            return;
        }
        seekTo(position + deltaMs, false);
    }

    // -- The now-playing screen

    /** Whether the now-playing screen is the one shown. */
    public boolean isNowPlayingShown() {
        return playbackMode == 12 && nowPlayingPage != null && nowPlayingPage.getParent() != null;
    }

    /** Shows the now-playing screen: what plays, its progress, and the player's controls. */
    public void showNowPlaying() {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(16), dp(12), dp(16), dp(12));
        TextView heading = addLabel(page, "正在播放");
        heading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        heading.setAccessibilityHeading(true);
        nowPlayingTitle = addLabel(page, "");
        nowPlayingTitle.setFocusable(true);
        nowPlayingStatus = addLabel(page, "");
        nowPlayingStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        nowPlayingTime = addLabel(page, "");
        nowPlayingTime.setFocusable(true);
        progressBar = new AccessibleSeekBar(this);
        progressBar.setMax(PROGRESS_STEPS);
        progressBar.setOnSeekBarChangeListener(new ProgressSeekListener(this));
        page.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
        playPauseButton = addButton(page, "播放");
        playPauseButton.setOnClickListener(v -> togglePlayback());
        previousButton = addButton(page, "上一首");
        previousButton.setOnClickListener(v -> skipTrack(-1));
        nextButton = addButton(page, "下一首");
        nextButton.setOnClickListener(v -> skipTrack(1));
        addButton(page, "后退15秒").setOnClickListener(v -> seekBy(-15000));
        addButton(page, "前进15秒").setOnClickListener(v -> seekBy(15000));
        loopButton = addButton(page, "播放模式");
        loopButton.setOnClickListener(v -> showLoopModePicker());
        // Swiping up or down on the button picks the next or previous mode (94-s19 applyOption).
        bindSelection(loopButton, new SelectableItemsModel(this, false));
        // The playing song's qualities (94-s4 showQualityChooser, SourceChoiceListener).
        addButton(page, "选择音质").setOnClickListener(v -> showQualityChooser());
        addButton(page, "停止播放").setOnClickListener(v -> {
            clearPlayback(true, false);
            showToast("已停止播放");
        });
        addButton(page, "返回").setOnClickListener(v -> leaveNowPlaying());
        for (int i = 0; i < page.getChildCount(); i++) {
            View child = page.getChildAt(i);
            if (child instanceof Button) applyButtonTheme((Button) child);
            else if (child instanceof TextView) applyTextTheme((TextView) child);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(page);
        // 返回 goes back to the song list when the player was opened from it.
        if (currentScreen != 12) {
            returnScreen = currentScreen;
            returnTitle = currentScreen == 11 && listTitleView != null ? String.valueOf(listTitleView.getText()) : "";
        }
        nowPlayingPage = scroll;
        playbackMode = 12;
        currentScreen = 12;
        screenSession.next();
        contentList = null;
        statusView = nowPlayingStatus;
        // The new status line is empty: the state is shown again even when it did not change.
        lastNotice = "";
        showPage(scroll, true, false);
        refreshLoopMode();
        updatePlayer();
    }

    /**
     * Sets a label's text when it changed, without the toast TextSetter adds: the player's time
     * changes every second and its live status line already speaks what matters.
     */
    public static void setQuietly(TextView view, String text) {
        String value = text == null ? "" : text;
        if (!value.contentEquals(view.getText())) view.setText(value);
    }

    /** The screen the player was opened from (11 the song list) and that list's title. */
    public int returnScreen;
    public String returnTitle = "";

    /** Leaves the now-playing screen (the audio plays on): back to the song list it came from, else to the main menu. */
    public void leaveNowPlaying() {
        mainHandler.removeCallbacks(playerTicker);
        if (playbackMode == 12) playbackMode = 0;
        if (returnScreen == 11 && currentAlbum != null || returnScreen == 11 && !playlist.isEmpty()) {
            showSongListPage(returnTitle);
            updateListView(true);
        } else {
            returnToMainMenu();
        }
    }

    /** 播放/暂停: pauses or continues the open item; with nothing open, plays the queue again. */
    public void togglePlayback() {
        if (PlaybackKeepAliveService.isPlaying() || PlaybackKeepAliveService.isPaused()) {
            sendPlayerCommand(PlaybackKeepAliveService.ACTION_TOGGLE);
        } else if (playback != null && !playback.songs.isEmpty()) {
            startPlaybackAt(Math.max(0, Math.min(playIndex, playback.songs.size() - 1)), 0);
        } else {
            showToast("没有可播放的内容，请先选择歌曲。");
        }
        updatePlayer();
    }

    /**
     * 上一首/下一首: the service moves through its queue by the play mode; with no service
     * running, the neighbouring item of the queue is started here.
     */
    public void skipTrack(int direction) {
        String action = direction > 0 ? PlaybackKeepAliveService.ACTION_NEXT : PlaybackKeepAliveService.ACTION_PREVIOUS;
        PlaybackQueue session = PlaybackKeepAliveService.session;
        if (session != null && session.id == currentSessionId && sendPlayerCommand(action)) {
            playbackSerial++;
            return;
        }
        if (playback == null || playback.songs.isEmpty()) {
            showToast("没有可播放的内容，请先选择歌曲。");
            return;
        }
        int target = playIndex + (direction > 0 ? 1 : -1);
        if (target < 0 || target >= playback.songs.size()) {
            showToast(direction > 0 ? "已经是最后一项。" : "已经是第一项。");
            return;
        }
        startPlaybackAt(target, 0);
    }

    /** Enables the controls that can act now and names the play/pause button for what it does. */
    public void updateControls() {
        boolean open = PlaybackKeepAliveService.isPlaying() || PlaybackKeepAliveService.isPaused();
        boolean hasQueue = playback != null && !playback.songs.isEmpty();
        if (playPauseButton != null) {
            String label = PlaybackKeepAliveService.isPlaying() ? "暂停" : open ? "继续播放" : "播放";
            if (!label.contentEquals(playPauseButton.getText())) playPauseButton.setText(label);
            playPauseButton.setEnabled(open || hasQueue);
        }
        if (previousButton != null) previousButton.setEnabled(hasQueue);
        if (nextButton != null) nextButton.setEnabled(hasQueue);
        if (progressBar != null) progressBar.setEnabled(open && PlaybackKeepAliveService.getDurationMs() > 0);
        if (loopButton != null) loopButton.setText("播放模式：" + loopModeName());
    }

    /**
     * Brings the player in line with the service: takes over the item the service moved on to,
     * shows title, state, time and progress, and keeps refreshing while the screen is shown.
     */
    public void updatePlayer() {
        PlaybackKeepAliveService service = PlaybackKeepAliveService.instance;
        PlaybackQueue session = PlaybackKeepAliveService.session;
        if (service != null && session != null && session.id == currentSessionId) {
            SongInfo playing = service.currentSong();
            String key = ApiClient.songKey(playing);
            if (playing != null && !key.equals(currentStreamKey)) {
                // The service went on through the queue by itself (item ended, notification).
                currentSong = playing;
                currentStreamKey = key;
                currentMediaKind = playing.kind;
                playIndex = PlaybackKeepAliveService.queueIndex;
                if (playback != null && playIndex >= 0 && playIndex < playback.songs.size()) playback.index = playIndex;
                playbackSerial++;
            }
        }
        int position = PlaybackKeepAliveService.currentPosition();
        int duration = PlaybackKeepAliveService.getDurationMs();
        // Opened, or the service turned the start down (it is up but neither plays nor resolves).
        if (pendingPlay && (position >= 0 || service != null && !service.playing && !service.resolving)) pendingPlay = false;
        String status;
        if (service != null && (service.playing || service.resolving)) {
            status = service.statusText == null || service.statusText.isEmpty() ? (service.paused ? "已暂停" : "正在播放") : service.statusText;
        } else if (pendingPlay) {
            status = "正在准备播放…";
        } else {
            status = currentSong == null ? "没有正在播放的内容" : "已停止";
        }
        if (nowPlayingTitle != null) {
            String title = currentSong == null ? "未选择歌曲" : PlaybackQueue.describeSong(currentSong);
            if (playback != null && playback.songs.size() > 1 && playIndex >= 0) {
                title = title + "，第" + (playIndex + 1) + "项，共" + playback.songs.size() + "项";
            }
            setQuietly(nowPlayingTitle, title);
        }
        if (nowPlayingStatus != null && !status.equals(lastNotice)) {
            lastNotice = status;
            nowPlayingStatus.setText(status);
        }
        if (nowPlayingTime != null) {
            String time = position < 0 ? "" : duration > 0
                    ? formatTime(position) + " / " + formatTime(duration) : "已播放 " + formatTime(position);
            setQuietly(nowPlayingTime, time);
        }
        if (progressBar != null) {
            if (duration > 0 && position >= 0) {
                progressBar.progressDescription = "播放进度，" + formatTime(position) + "，共" + formatTime(duration);
                progressBar.setProgressQuietly((int) ((long) Math.min(position, duration) * PROGRESS_STEPS / duration));
            } else {
                progressBar.progressDescription = "播放进度，" + mediaKindLabel(currentSong == null ? currentMediaKind : currentSong.kind) + "暂时无法调整进度";
            }
        }
        updateControls();
        mainHandler.removeCallbacks(playerTicker);
        if (isNowPlayingShown()) mainHandler.postDelayed(playerTicker, 1000L);
    }


    // -- The album page a 我听的 record reopens (SongLoadTask): which album and page the list
    // shows, and the gate every start of a remote item passes.

    // currentAlbum/currentAlbumId, listLoading/listReady and pendingResume are 86-lists' (the album page).
    /** The album a record was last reopened in, and the playlist client of that request. */
    public SongInfo lastAlbum;
    public PlaylistApi lastGuard;
    /** The filter typed over the list; a freshly loaded page shows unfiltered (""). */
    public String pendingQuery = "";

    /** One page of an album's (or list's) tracks, as the queue pages it (PlaybackQueue.fetchSongs). */
    public TrackListResult loadTrackList(SongInfo album, int page, PersonalContent.RequestDescriptor descriptor) throws Exception {
        return PlaybackQueue.fetchSongs(album, page, descriptor, null, null);
    }

    /**
     * A loaded page becomes the queue's context: its songs, page and totals, the album they
     * belong to, and what the saved queue (when given) knew of where they came from (personal
     * playlist, list id, search).
     */
    public static void applyTrackList(MainActivity activity, TrackListResult result, int page, PlaybackCallback saved) {
        ArrayList<SongInfo> songs = result == null ? new ArrayList<>() : result.tracks;
        SongInfo album = activity.currentAlbum;
        PlaybackCallback queue = new PlaybackCallback(songs, activity.playIndex, album == null ? "" : album.source,
                activity.playType, album == null ? "" : album.kind, page, songs.size(), album,
                result == null ? songs.size() : result.totalCount, result == null ? songs.size() : result.pageSize,
                result == null ? 1 : result.totalPages, result == null || result.fixedOrder);
        if (saved != null) {
            queue.personalPlaylistId = saved.personalPlaylistId;
            queue.personalPlaylistName = saved.personalPlaylistName;
            queue.listId = saved.listId;
            queue.listType = saved.listType;
            queue.key = saved.key;
            queue.keyword = saved.keyword;
            queue.searchType = saved.searchType;
        }
        activity.playback = queue;
        activity.playlist = songs;
        activity.playlistSize = songs.size();
        activity.playGeneration++;
    }

    /** The page of the album's tracks the song list shows (1 is the first). */
    public int currentPage = 1;

    /**
     * Shows playlist on the song list (86-lists' refreshPlaylist draws it); focusCurrent moves
     * the focus onto the track at playIndex.
     */
    public void updateListView(boolean focusCurrent) {
        refreshPlaylist(false);
        if (focusCurrent && contentList != null && playIndex >= 0 && playIndex < playlist.size()) focusListItem(contentList, playIndex);
    }

    /** Redraws the rows of the screen's list and says how many tracks it holds. */
    public void refreshList() {
        ListView list = contentList;
        android.widget.ListAdapter adapter = list == null ? null : list.getAdapter();
        if (adapter instanceof android.widget.BaseAdapter) ((android.widget.BaseAdapter) adapter).notifyDataSetChanged();
        else if (list != null) list.invalidateViews();
        if (statusView != null && list != null) {
            setQuietly(statusView, listLoading ? "正在加载列表" : "共" + playlistSize + "项");
        }
    }

    /** refreshList, and with announce the count is spoken as well. */
    public void refreshList(boolean announce) {
        refreshList();
        if (announce && statusView != null) announce(String.valueOf(statusView.getText()));
    }

    /**
     * The playback-access gate (membership) before a remote item starts. True when the cached
     * answer already allows it; otherwise the answer is fetched on a worker and retry runs once
     * it allows (a refusal is said), and false is returned so the caller stops for now.
     */
    public boolean ensureReady(final Runnable retry, View anchor) {
        final String token = savedToken();
        if (token.isEmpty()) {
            showToast("请先登录后再播放。");
            return false;
        }
        if (AppUtils.hasPlaybackAccess(token) && !AppUtils.needsAccessCheck(token)) return true;
        final long generation = SessionManager.generation;
        new Thread(() -> {
            boolean allowed;
            String message;
            try {
                allowed = PlaybackAccess.ensurePlaybackAccess(getApplicationContext(), false);
                message = allowed ? "" : "会员已到期或尚未开通，暂时无法播放。";
            } catch (Exception e) {
                allowed = false;
                message = "播放权限验证失败：" + describeError(e);
            }
            final boolean ok = allowed;
            final String text = message;
            mainHandler.post(() -> {
                // A login change meanwhile makes the answer someone else's.
                if (isFinishing() || isDestroyed() || generation != SessionManager.generation) return;
                if (ok && retry != null) retry.run();
                else if (!ok) showToast(text);
            });
        }, "JalneViaAccessCheck").start();
        return false;
    }

    // -- 我听的 entries the player opens

    /**
     * Continues a 我听的 record: with the queue it saved, at the song it stopped on and where it
     * stopped; a record whose queue no longer holds the song plays that song alone.
     */
    public void startListenRecord(ListenRecord record) {
        SongInfo song = record == null ? null : songOf(record);
        if (song == null) {
            showToast("这条收听记录缺少歌曲信息，无法继续播放。");
            return;
        }
        if (resumeFromRecord(playbackOf(record.contextJson), record, song)) return;
        ArrayList<SongInfo> single = new ArrayList<>();
        single.add(song);
        playlist = single;
        playback = null;
        playSong(record, song, true, false);
    }

    /**
     * A tap on a 我听的 row grouped by artist: a group of one record (no artist) continues that
     * record; a group of an artist opens to show its records ("进入查看").
     */
    public void playTrack(ArtistGroup group) {
        if (group == null || group.songs.isEmpty()) return;
        if (group.artistName.isEmpty() || group.songs.size() == 1) startListenRecord(group.songs.get(0));
        else openArtistGroup(group);
    }

    /** Lists an artist's 我听的 records; choosing one continues it. */
    public void openArtistGroup(final ArtistGroup group) {
        if (group == null || group.songs.isEmpty()) return;
        final ArrayList<ListenRecord> records = new ArrayList<>(group.songs);
        String[] labels = new String[records.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = describeListenRecord(records.get(i));
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(group.artistName.isEmpty() ? "收听记录" : group.artistName)
                .setItems(labels, (d, which) -> {
                    if (which < 0 || which >= records.size()) return;
                    // A record deleted from its menu meanwhile (94-s5 showRecordMenu) is not played, which would save it again.
                    if (!hasListenRecord(records.get(which).key)) showToast("这条收听记录已删除。");
                    else startListenRecord(records.get(which));
                })
                .setPositiveButton("全部播放", new ListCopyClickListener(this, records))
                .setNegativeButton("返回", null)
                .show();
        // A long press on a record offers its menu (删除, 管理好听记录, 加入歌单: 94-s5 showRecordMenu).
        ListView list = dialog.getListView();
        if (list != null) list.setOnItemLongClickListener(new ListItemLongClickListener(list, this, records));
    }

    /** A downloaded item offered for playing (DialogClickHandler2 kind 3): its file when saved, else its address. */
    public void playTrack(DownloadCallback track) {
        if (track == null) return;
        SongInfo song = new SongInfo();
        song.title = orDefault(track.title, track.name);
        song.artist = track.artist;
        song.source = track.source;
        song.kind = track.mediaType;
        java.io.File file = track.fileName.isEmpty() ? null : new java.io.File(DownloadStore.resolveSaveDir(track), track.fileName);
        song.url = file != null && file.isFile() ? file.getAbsolutePath() : track.playUrl;
        song.playable = !song.url.isEmpty();
        if (!song.playable) {
            showToast("这一项还没有可播放的文件。");
            return;
        }
        playSong(null, song, true, true);
    }

    /** The offer to play a downloaded item was turned down: the list keeps the focus. */
    public void handleTrackDeclined() {
        announce("未播放");
        if (contentList != null) requestFocusFor(contentList);
    }

    // -- Menu entries of the video lists and the support contacts

    /** 收藏视频: adds the video of a list's menu to the signed-in user's video favourites. */
    public void openPayload(JSONObject detailInfo) {
        // 我的收藏 adds it as its pending action, on the 视频 type.
        openFavorites(null, detailInfo);
    }

    /** Opens a support contact given as its JSON entry: a QQ number in QQ, anything else by its link. */
    public void openEntry(JSONObject entryJson) {
        CustomerSupport.ContactEntry entry;
        try {
            entry = new CustomerSupport.ContactEntry(entryJson);
        } catch (Exception e) {
            showToast("联系方式无效");
            return;
        }
        if ("qq".equals(entry.kind) && !entry.number.isEmpty()) openContact(entry.number);
        else if (!entry.link.isEmpty() && openLink(entry.link)) return;
        else if (!entry.number.isEmpty()) copyToClipboard(entry.copyLabel.isEmpty() ? entry.contactTitle : entry.copyLabel, entry.number, null);
        else showToast("无法打开这个联系方式。");
    }

    // -- Refreshing the shown screen

    /** Set while a refresh of the shown screen is posted (MainActivityTask kind 2), so it is posted once. */
    public boolean uiUpdateScheduled;

    /** Asks for one refresh of the shown screen on a later main-loop turn. */
    public void scheduleUiUpdate() {
        if (uiUpdateScheduled) return;
        uiUpdateScheduled = true;
        mainHandler.post(new MainActivityTask(this, 2));
    }

    /** Refreshes what the shown screen reads from state: the player, or the list's rows. */
    public void updateUi() {
        if (isFinishing() || isDestroyed()) return;
        if (isNowPlayingShown()) updatePlayer();
        else refreshList();
    }

    /**
     * The signed-in account changed (login, logout): the screen shows the new state; announce
     * also says who is signed in now.
     */
    public void updateState(boolean announce) {
        updateUi();
        if (announce) {
            String user = savedToken().isEmpty() ? "" : savedPhone();
            announce(user.isEmpty() ? "当前未登录" : "已登录：" + user);
        }
    }

    /** What the post-login 我听的 sync runs when it is done (MainActivityTask kind 4): the shown screen refreshes. */
    public final Runnable lastRequest = new MainActivityTask(this, 2);
