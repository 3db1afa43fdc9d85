import android.util.Log;
import android.view.MotionEvent;
import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

    // ==== H3 (s3): the chapter reader as a page-by-page reader (J22/J23), and the players'
    // release off the main thread.

    // -- Page turns on the chapter reader: its pages are the chapters. NovelSearchPanel.startReading
    // hands the reader it opens to attachReader; a swipe on its text (SwipeTouchListener2) turns to
    // the next or previous chapter through turnPage and a posted ReaderRefreshRunnable.

    /** The view of the open chapter reader that takes page-turn swipes (its text list); null before one opens. */
    public View readerView;
    /** How the open reader turns its pages: 3 = chapter by chapter, by a swipe on the text; 0 = no reader. */
    public int readerMode;
    /** A turn is posted and has not run yet: touches on the text wait for it. */
    public boolean pageTurning;
    /**
     * Set while the reader's text is being selected for copying, so a drag is not taken as a turn.
     * The chapter reader has no selection of its own yet, so nothing sets it now.
     */
    public boolean selectionMode;
    /** Raised each time the reader shows another page, so a swipe begun on an older page does nothing. */
    public int pageVersion;
    /** The page shown when the touch went down (the page a swipe turns from). */
    public int touchStartPage;
    /**
     * Set when a touch on the text was already taken by something else (a long press), so its
     * release is not also read as a swipe. Nothing on the chapter reader takes a long press yet.
     */
    public boolean touchHandled;

    /** The chapter reader open on the novel page, or null. */
    public NovelSearchPanel.ChapterReader openReader() {
        return currentPanel instanceof NovelSearchPanel ? ((NovelSearchPanel) currentPanel).readerSession : null;
    }

    /** A chapter reader was opened: its text turns pages by swipe, and its voice says the page turned to. */
    public void attachReader(NovelSearchPanel.ChapterReader reader) {
        readerView = reader.chapterList;
        readerMode = 3;
        pageTurning = false;
        pageVersion++;
        speechState = 3;
        reader.chapterList.setOnTouchListener(new SwipeTouchListener2(this));
    }

    /** The page (chapter index) the open reader shows or is loading; -1 without a reader. */
    public int currentPageIndex() {
        NovelSearchPanel.ChapterReader reader = openReader();
        return reader == null ? -1 : reader.paragraphIndex;
    }

    /**
     * A one-finger swipe from (x, y) at downTime to event: sideways as the video page takes it
     * (isHorizontalSwipe), or straight up or down by at least minDistance, half again as far as
     * across, within 1200 ms (the video page's vertical swipe).
     */
    public static boolean isSwipeGesture(MainActivity activity, float x, float y, long downTime, MotionEvent event, int minDistance) {
        if (isHorizontalSwipe(activity, x, y, downTime, event, minDistance)) return true;
        float dx = event.getX() - x;
        float dy = event.getY() - y;
        long duration = event.getEventTime() - downTime;
        return duration >= 0 && duration <= 1200L && Math.abs(dy) >= minDistance && Math.abs(dy) >= Math.abs(dx) * 1.5f;
    }

    /**
     * Turns from startPage by direction (1 on, -1 back) if the reader still shows startPage. The
     * turn runs posted (ReaderRefreshRunnable), and the title of the page turned to is said once
     * the turns stop coming (PendingSpeechRunnable).
     */
    public static void turnPage(MainActivity activity, int startPage, int direction) {
        NovelSearchPanel.ChapterReader reader = activity.openReader();
        if (reader == null || !reader.isAvailable() || activity.currentPageIndex() != startPage || activity.pageTurning) return;
        int target = startPage + direction;
        if (target < 0 || target >= reader.chapters.size()) {
            activity.announce(direction < 0 ? "已经是第一章" : "已经是最后一章");
            return;
        }
        activity.pageTurning = true;
        activity.mainHandler.post(new ReaderRefreshRunnable(activity, target, 0));
        activity.requestSpeech(1, reader.chapters.get(target).title);
    }

    /**
     * Shows page position of the open reader from offset (a character offset into its text): the
     * reading stops (its record is kept), and the chapter loads, read aloud when 自动朗读 is on.
     */
    public void refreshReader(int position, int offset) {
        pageTurning = false;
        NovelSearchPanel.ChapterReader reader = openReader();
        if (reader == null || !reader.isAvailable() || position < 0 || position >= reader.chapters.size()) return;
        reader.stopReading();
        reader.paragraphIndex = position;
        reader.startOffset = Math.max(0, offset);
        pageVersion++;
        reader.loadChapter(false, reader.owner.autoReadCheck.isChecked());
    }

    // -- A short text said by the reader's voice (the title of a page turned to). Requests made in
    // quick succession replace one another, so only the last is said (PendingSpeechRunnable).

    /** Raised by each request; a posted PendingSpeechRunnable of an older one finds it changed and does nothing. */
    public int pendingSpeechSequence;
    public String pendingSpeechText = "";
    public int pendingSpeechFlags;
    public Runnable pendingSpeechRunnable;
    /** The reader's voice: 0 no reader page, 3 a reader page is open whose voice may say short texts. */
    public int speechState;

    /**
     * Says text after a short pause unless another request comes first. flags: 1 = the screen
     * reader is told the text as well.
     */
    public void requestSpeech(int flags, String text) {
        if (pendingSpeechRunnable != null) mainHandler.removeCallbacks(pendingSpeechRunnable);
        pendingSpeechText = text == null ? "" : text;
        pendingSpeechFlags = flags;
        pendingSpeechRunnable = new PendingSpeechRunnable(this, ++pendingSpeechSequence);
        mainHandler.postDelayed(pendingSpeechRunnable, 400L);
    }

    /** The open reader can speak: it is still usable and its voice is neither released nor switched off. */
    public boolean isSpeechReady() {
        NovelSearchPanel.ChapterReader reader = openReader();
        if (reader == null || !reader.isAvailable() || !(reader.player.engine instanceof SpeechEngine)) return false;
        SpeechEngine engine = (SpeechEngine) reader.player.engine;
        return !engine.released && engine.isSpeechEnabled();
    }

    /** Says text by the open reader's voice unless it is reading aloud (flags as requestSpeech). */
    public void speakText(int flags, String text) {
        NovelSearchPanel.ChapterReader reader = openReader();
        if (reader == null) return;
        if ((flags & 1) != 0) announce(text);
        // The chapter's own reading has the voice: a title would cut into it.
        if (reader.isPlaying()) return;
        ((SpeechEngine) reader.player.engine).speak(text, null, null);
    }

    // -- The online read-aloud player (PlaybackCompletionListener, PlaybackErrorListener): one
    // MediaPlayer playing a downloaded audio file, deleted once played. Nothing in the app starts
    // such a reading yet (the server has no read-aloud audio), so the player stays null.

    /** The online read-aloud player now playing, and its audio file. */
    public android.media.MediaPlayer currentPlayer;
    public File currentPlayerFile;

    /** The online reading's audio came to its end: its player and file go, and the screen shows it stopped. */
    public void onPlaybackFinished() {
        releaseOnlinePlayer();
        announce("在线朗读完毕");
        updateUi();
    }

    /** Releases the online read-aloud player and deletes its file. */
    public void releaseOnlinePlayer() {
        android.media.MediaPlayer player = currentPlayer;
        File file = currentPlayerFile;
        currentPlayer = null;
        currentPlayerFile = null;
        if (player != null) cleanupPlayer(player, file);
    }

    /** Releases a read-aloud player and deletes the audio file it played (a failing release is ignored). */
    public static void cleanupPlayer(android.media.MediaPlayer player, File file) {
        try {
            player.release();
        } catch (RuntimeException e) {
            Log.w(TAG, "read-aloud player release failed", e);
        }
        if (file != null && file.exists() && !file.delete()) Log.w(TAG, "read-aloud file not deleted: " + file);
    }

    // -- The download folder a waiting download writes to (FileReadyConsumer): the item whose
    // download waits for the folder, and the folder it runs with.

    /** The item (name) whose download is waiting for the download folder; "" when none. */
    public String activeItemName = "";
    /** The download folder the running download writes to ("" = the saved download root). */
    public String activeRootPath = "";

    /** Whether name is the item still waiting for the download folder. */
    public boolean isActiveItem(String name) {
        return name != null && !name.isEmpty() && name.equals(activeItemName);
    }

    // -- The compatible decoder (LibVLC) is released off the main thread: a release can take long
    // while the decoder's threads stop (PlayerDetachRunnable, then PlayerReleaseRunnable).

    public final ExecutorService releaseExecutor = Executors.newSingleThreadExecutor(new DaemonThreadFactory(9));

    /**
     * Stops (stopFirst) and releases player on the calling (release) thread. callback runs on the
     * main thread: after the release when waitForRelease, otherwise at once while the release goes
     * on.
     */
    public static void releasePlayer(MainActivity activity, org.videolan.libvlc.MediaPlayer player, boolean stopFirst,
            boolean waitForRelease, Runnable callback) {
        if (callback != null && !waitForRelease) activity.mainHandler.post(callback);
        try {
            if (player != null) {
                if (stopFirst) player.stop();
                player.release();
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "VLC release failed", e);
        } finally {
            if (callback != null && waitForRelease) activity.mainHandler.post(callback);
        }
    }
