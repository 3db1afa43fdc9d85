import android.widget.EditText;

    // ---- 广播 (J21), H8: the broadcast page's station search (RadioCatalog.search over the name
    // index radio-search.hzg, each hit checked against its region's slice of the catalogue), and
    // the radio confirm: a chosen station is polled with PlaybackCheckRunnable2 until the player
    // is first seen playing it (LiveStableCheck watches a picture, which a station has none of).

    /** The broadcast page's search box and the line that says how the search went (a live region). */
    public EditText radioSearchInput;
    public TextView radioSearchStatus;

    /** Puts the search box, 搜索电台 and the search's status line on the broadcast page (openRadioPage). */
    public void addRadioSearch(LinearLayout page) {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setHint("电台名称");
        input.setContentDescription("搜索电台");
        page.addView(input);
        radioSearchInput = input;
        addButton(page, "搜索电台").setOnClickListener(v -> searchRadio(input.getText().toString()));
        TextView status = new TextView(this);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        page.addView(status);
        radioSearchStatus = status;
    }

    /** Says text on the broadcast page's status line (spoken as a live region) and announces it. */
    public void showRadioSearchStatus(String text) {
        if (radioSearchStatus != null) radioSearchStatus.setText(text);
        announce(text);
    }

    /**
     * Searches the broadcast catalogue for stations whose name holds keyword (off the main
     * thread: the first search reads and checks the whole index). The hits are listed like a
     * region (showChannelGroup); a newer search, a region opened or the page left drops them.
     */
    public void searchRadio(String keyword) {
        final String words = keyword == null ? "" : keyword.trim();
        if (SearchHistorySync.normalize(words).isEmpty()) {
            showRadioSearchStatus("请输入电台名称。");
            return;
        }
        // A region read still under way is superseded, as opening another region would.
        final long generation = ++broadcastGeneration;
        final int serial = ++requestSerial;
        final long session = SessionManager.generation;
        final ListView list = contentList;
        final ShouldAbortWait cancelled = new ShouldAbortWait(this, serial, session);
        showRadioSearchStatus("正在搜索电台：" + words);
        LIST_LOADER.execute(() -> {
            ArrayList<ChannelItem> items = new ArrayList<>();
            String failure = null;
            try {
                for (RadioCatalog.Station station : RadioCatalog.search(this, words, cancelled)) items.add(radioChannel(station));
            } catch (java.util.concurrent.CancellationException e) {
                return;
            } catch (RuntimeException e) {
                failure = messageOr(e.getMessage(), "广播搜索失败，请重试。");
            }
            final String error = failure;
            runOnUiThread(() -> {
                if (serial != requestSerial || session != SessionManager.generation || generation != broadcastGeneration
                        || contentList != list || broadcastMode != 0 || isFinishing() || isDestroyed()) return;
                if (error != null) showRadioSearchStatus(error);
                else if (items.isEmpty()) showRadioSearchStatus("没有找到名称包含“" + words + "”的电台。");
                else {
                    announce("找到" + items.size() + "个电台");
                    showChannelGroup(new ChannelGroup("radio-search:" + words, "搜索：" + words, items));
                }
            });
        });
    }

    /** A station of the catalogue as a channel to play: its addresses are its lines, its region its group. */
    public static ChannelItem radioChannel(RadioCatalog.Station station) {
        ChannelItem channel = new ChannelItem(station.name, station.urls.get(0), "", "", "");
        channel.urls = new ArrayList<>(station.urls);
        channel.backupUrls = new ArrayList<>(station.urls.subList(1, station.urls.size()));
        channel.group = station.region;
        channel.groupName = station.region;
        channel.kind = "radio";
        channel.source = "radio";
        return channel;
    }

    /** Set when a station was chosen and the player has not yet been seen playing it (PlaybackCheckRunnable2 clears it). */
    public boolean awaitingPlayback;

    /** Plays a chosen station on the player page and waits for its confirm. */
    public void playRadioStation(ChannelItem station) {
        startLivePlayback(station, station.urls, true, null);
        awaitingPlayback = true;
        mainHandler.removeCallbacks(radioPlaybackTicker);
        mainHandler.postDelayed(radioPlaybackTicker, 500L);
    }

    /**
     * Runs PlaybackCheckRunnable2 every 500 ms while a chosen station waits for its confirm; it
     * stops once confirmed, or when the player page closed or plays something other than a station.
     */
    public final Runnable radioPlaybackTicker = new Runnable() {
        @Override
        public void run() {
            mainHandler.removeCallbacks(this);
            if (!awaitingPlayback) return;
            if (playbackMode != 3 || currentChannel == null || isExcludedChannel(currentChannel) || isFinishing()) {
                awaitingPlayback = false;
                return;
            }
            new PlaybackCheckRunnable2(MainActivity.this).run();
            if (awaitingPlayback) mainHandler.postDelayed(this, 500L);
        }
    };

    /**
     * The radio confirm leaves out what is not a station of the broadcast catalogue: a TV
     * channel is confirmed by LiveStableCheck once its picture moves steadily.
     */
    public static boolean isExcludedChannel(ChannelItem channel) {
        return channel == null || !"radio".equals(channel.kind);
    }

    /** While the page says it is loading: the notice ends once the player is seen playing (a missed ready event would leave it up). */
    public void refreshRadioBusy() {
        boolean playing;
        try {
            playing = player != null ? player.isPlaying() : vlcPlayer != null && vlcPlayer.isPlaying();
        } catch (RuntimeException e) {
            // A player being released counts as not playing; the next check looks again.
            playing = false;
        }
        if (playing) setLoadingOverlay(false);
    }

    /**
     * The chosen station was seen playing for the first time: like a stable TV channel
     * (LiveStableCheck), its reconnect tries count afresh, and the page says the station plays.
     */
    public void onPlaybackConfirmed() {
        ChannelItem channel = currentChannel;
        if (channel == null) return;
        if (!liveState.key.equals(channel.key)) liveState = new LiveState(channel.key);
        liveState.stable = true;
        showVideoStatus("广播正在播放：" + channel.name);
        logEvent(this, "radio_playback_confirmed", "channel=" + channel.name);
    }
