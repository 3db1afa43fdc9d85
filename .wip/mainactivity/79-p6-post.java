import android.media.AudioManager;
import android.view.MotionEvent;
import android.widget.SeekBar;

    // ---- P6 (post part; joins with 85-video.post, whose player it drives): the video page's
    // progress bar and its gesture area. attachVideoControls(page) adds both to a video page
    // (89-live openVideoPage / the page beginVideo plays on). The seek bar is a SeekBar for screen
    // readers only while what plays can be moved in (SeekAccessibilityDelegate); the gesture area
    // takes swipes (SwipeTouchListener): left/right seek, one finger up/down the volume (next or
    // previous episode under touch exploration), two fingers up/down the next or previous episode.

    /** The video page's progress bar and the row it sits in (with the progress text). */
    public SeekBar seekBar;
    public LinearLayout progressContainer;
    public TextView progressText;
    /** Set while the user drags the progress bar: the once-a-second refresh leaves it alone then. */
    public boolean seekDragging;
    /** The gesture area of the video page shown; a listener of an earlier page does nothing. */
    public LinearLayout gestureLayout;
    /** Swipes act on the video page (off while the controls are locked or a dialog owns the screen). */
    public boolean gesturesEnabled = true;
    /** Raised for each gesture area built, so a gesture begun on an older page is dropped. */
    public int gestureGeneration;
    /** Gestures wait while the page is busy with something they must not disturb (a source switch). */
    public boolean gesturesSuspended;
    /** 锁定 of the video page: touches do nothing until it is unlocked. */
    public boolean controlsLocked;
    /** The touch-down of the gesture in progress: where, when, the position playing and the volume then. */
    public float touchDownX;
    public float touchDownY;
    public long touchDownTime;
    public int touchDownPosition;
    public int touchMaxVolume = 100;
    public int touchStartVolume = 100;
    public AudioManager audioManager;

    /** Adds the progress row and the gesture area to a video page; their state starts fresh. */
    public void attachVideoControls(LinearLayout page) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.addView(text);
        SeekBar bar = new SeekBar(this);
        bar.setContentDescription("播放进度");
        row.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
        page.addView(row);
        LinearLayout area = new LinearLayout(this);
        area.setOrientation(LinearLayout.VERTICAL);
        area.setFocusable(true);
        area.setContentDescription("手势区：左右滑动快退快进，上下滑动调节音量，两指上下滑动切换剧集");
        page.addView(area, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(200)));
        seekBar = bar;
        progressContainer = row;
        progressText = text;
        gestureLayout = area;
        seekDragging = false;
        gestureGeneration++;
        bar.setAccessibilityDelegate(new SeekAccessibilityDelegate(this, row));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                if (fromUser) updateProgressUi(progress, durationMs());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {
                seekDragging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
                seekDragging = false;
                if (seek != seekBar || !isSeekable()) return;
                int target = FileUtils.clamp(seek.getProgress(), durationMs());
                seekVideo(target);
                showVideoStatus("已定位到 " + formatTime(target));
            }
        });
        area.setOnTouchListener(new SwipeTouchListener(this, area));
        styleTree(row);
        startSeekBarUpdates();
    }

    /** Keeps the progress row in step with the player once a second while the video page shows it. */
    public final Runnable seekBarTicker = new Runnable() {
        @Override
        public void run() {
            mainHandler.removeCallbacks(this);
            if (seekBar == null || !seekBar.isAttachedToWindow() || playbackMode != 3) return;
            if (!seekDragging) {
                int position = currentPositionMs();
                updateSeekBar(position);
                updateProgressUi(position, durationMs());
            }
            mainHandler.postDelayed(this, 1000L);
        }
    };

    public void startSeekBarUpdates() {
        mainHandler.removeCallbacks(seekBarTicker);
        mainHandler.post(seekBarTicker);
    }

    /** A seek of the user's is under way: the refresh must not move the bar back before it lands. */
    public void stopTracking() {
        mainHandler.removeCallbacks(seekBarTicker);
        mainHandler.postDelayed(seekBarTicker, 1000L);
    }

    /** Whether a length of ms can be moved in (a known length of a stream that is not live). */
    public boolean isDurationKnown(int durationMs) {
        return durationMs > 0 && !isLive;
    }

    /** What the progress bar says: where the video is and how long it is, or why it cannot be moved. */
    public String formatProgress(int positionMs, int durationMs) {
        if (isLive) return "直播，无法调整进度";
        if (!isDurationKnown(durationMs)) return "播放进度 " + formatTime(positionMs) + "，总时长未知";
        return "播放进度 " + formatTime(positionMs) + " / " + formatTime(durationMs);
    }

    /**
     * The value a screen reader sets on the progress bar, in the bar's range units (its range is
     * 0 to the length in ms), as a position in ms.
     */
    public static int percentToMs(long value) {
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, value));
    }

    /** Puts the bar at positionMs of what plays (range 0 to its length), without a seek of its own. */
    public void updateSeekBar(int positionMs) {
        SeekBar bar = seekBar;
        if (bar == null) return;
        int duration = durationMs();
        bar.setMax(Math.max(1, duration));
        bar.setProgress(Math.max(0, Math.min(positionMs, Math.max(1, duration))));
        bar.setEnabled(isDurationKnown(duration));
    }

    /** The progress text and the bar's spoken state for positionMs of durationMs. */
    public void updateProgressUi(int positionMs, int durationMs) {
        String text = formatProgress(positionMs, durationMs);
        if (progressText != null) TextSetter.setTextIfChanged(progressText, text);
        if (seekBar != null) seekBar.setStateDescription(text);
    }

    /** Moves the video playing to positionMs (the software decoder when it plays, else the player). */
    public void seekVideo(int positionMs) {
        int target = Math.max(0, positionMs);
        try {
            if (vlcPlayer != null && softwareDecoding) vlcPlayer.setTime(target);
            else if (player != null) {
                // Some lines cannot move there and start over instead: the position is checked
                // after the seek (SeekCorrectionRunnable seeks again, then restores or says so).
                int before = currentPositionMs();
                player.seekTo(target);
                seekCheckToken++;
                mainHandler.postDelayed(new SeekCorrectionRunnable(this, seekCheckToken, target, before, 0), 900L);
            }
        } catch (RuntimeException e) {
            showVideoStatus("定位失败，请稍后再试。");
        }
    }

    /**
     * One step back (direction -1) or on (1) from fromMs: the larger of 15 s and a twentieth of
     * the length, within the video.
     */
    public static void seekStep(MainActivity activity, int fromMs, int direction) {
        int duration = activity.durationMs();
        if (!activity.isDurationKnown(duration)) {
            activity.showVideoStatus("当前播放流暂时无法调整进度，请稍后再试。");
            return;
        }
        int step = Math.max(15000, Math.max(1, duration) / 20);
        int target = FileUtils.clamp(fromMs + (direction < 0 ? -step : step), duration);
        activity.seekVideo(target);
        activity.updateSeekBar(target);
        activity.updateProgressUi(target, duration);
        activity.showVideoStatus((direction < 0 ? "快退到 " : "快进到 ") + formatTime(target));
    }

    /**
     * A one-finger swipe from (x, y) at downTime to event was mostly sideways: at least minDistance
     * across, half again as far across as up or down, within 450 ms.
     */
    public static boolean isHorizontalSwipe(MainActivity activity, float x, float y, long downTime, MotionEvent event, int minDistance) {
        float dx = event.getX() - x;
        float dy = event.getY() - y;
        long duration = event.getEventTime() - downTime;
        return duration >= 0 && duration <= 450L && Math.abs(dx) >= minDistance && Math.abs(dx) >= Math.abs(dy) * 1.5f;
    }

    /** Whether there is another episode to go to (an episode of a list plays on the video page). */
    public boolean canSwitchItem() {
        EpisodeList list = episodeList;
        return playbackMode == 3 && list != null && list.episodes.size() > 1 && episodeIndex >= 0;
    }

    /** The next (forward) or previous episode of the list plays; at either end the page says so. */
    public void switchItem(boolean forward) {
        EpisodeList list = episodeList;
        if (list == null || episodeIndex < 0) return;
        int next = episodeIndex + (forward ? 1 : -1);
        if (next < 0 || next >= list.episodes.size()) {
            showVideoStatus(forward ? "已经是最后一集" : "已经是第一集");
            return;
        }
        showVideoStatus("正在切换到" + episodeTitle(list.episodes.get(next), next));
        playEpisode(next);
    }

    /** Sets the media volume to level (0 to the stream's maximum); with announce the new level is said. */
    public void setVolume(int level, boolean announce) {
        if (audioManager == null) audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        AudioManager manager = audioManager;
        if (manager == null) return;
        int max = Math.max(1, manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        int value = Math.max(0, Math.min(max, level));
        try {
            manager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
        } catch (SecurityException e) {
            showVideoStatus("无法调节音量。");
            return;
        }
        if (announce) showVideoStatus("音量 " + Math.round(value * 100f / max) + "%");
    }

    // ---- P6 (post): the episode list of a video (screenMode 2) in either order
    // (ReverseOrderClickListener 倒序/正序, ListScrollListener keeps the focused episode)

    /** The episode the list has in focus (an index of episodeList, not a row); not the one playing. */
    public int currentEpisode;

    /** The video page shows its episode list now. */
    public boolean isEpisodeListShown() {
        return currentScreen == VIDEO_SCREEN && screenMode == 2 && episodeList != null && contentList != null;
    }

    /** The row showing episode index in the present order; -1 when there is no such episode. */
    public int displayIndexOf(int episode) {
        int size = episodeList == null ? 0 : episodeList.episodes.size();
        if (episode < 0 || episode >= size) return -1;
        return episodesReversed ? size - 1 - episode : episode;
    }

    /** The episode shown in row (the inverse of displayIndexOf); -1 outside the list. */
    public int episodeAtDisplayIndex(int row) {
        int size = episodeList == null ? 0 : episodeList.episodes.size();
        if (row < 0 || row >= size) return -1;
        return episodesReversed ? size - 1 - row : row;
    }

    /** The focused episode follows the scrolling; one off the list leaves the focus where it was. */
    public void setFocusedEpisode(int episode) {
        if (episode >= 0) currentEpisode = episode;
    }
