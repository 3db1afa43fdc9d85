package com.jalnevia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.widget.Toast;

import app.audio.DelayedTask;
import app.callback.PlayerHolder;
import media.CodeException;
import media.FrameSize;
import media.PlaybackEvents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * The app's audio playback service (music, audiobooks, radio). It holds the player, the playing
 * queue and its loop mode, the sleep timer, the intro/outro skip of the current album and the
 * listening progress, and stays in the foreground with its notification while audio plays, so
 * playback goes on with the screen off or the app in the background. Every step runs on the main
 * looper; the network steps (address resolving, the next page of a list, the membership check)
 * run on threads of their own and come back through {@link #handler} only while their request is
 * still the current one.
 */
public final class PlaybackKeepAliveService extends Service {
    public static final String TAG = "PlaybackKeepAlive";
    public static final String ACTION_PLAY = "com.jalnevia.app.action.PLAY_AUDIO";
    public static final String ACTION_SLEEP_TIMER = "com.jalnevia.app.action.SET_AUDIO_SLEEP_TIMER";
    public static final String ACTION_TOGGLE = "com.jalnevia.app.action.TOGGLE_AUDIO";
    public static final String ACTION_NEXT = "com.jalnevia.app.action.NEXT_AUDIO";
    public static final String ACTION_PREVIOUS = "com.jalnevia.app.action.PREVIOUS_AUDIO";
    public static final String ACTION_STOP = "com.jalnevia.app.action.STOP_AUDIO";
    /** notifyError type of a failed membership check: the notification leads to the account. */
    public static final int ERROR_TYPE_AUTH = 2;
    private static final String CHANNEL_ID = "jalnevia_playback";
    private static final int NOTIFICATION_ID = 1037;
    /** Progress is saved to 我听的 and the outro checked at this interval while playing. */
    private static final long TICK_MS = 1000L;
    private static final long SAVE_INTERVAL_MS = 10000L;
    private static final long ACTIONS = PlaybackState.ACTION_PLAY
            | PlaybackState.ACTION_PAUSE
            | PlaybackState.ACTION_PLAY_PAUSE
            | PlaybackState.ACTION_SKIP_TO_NEXT
            | PlaybackState.ACTION_SKIP_TO_PREVIOUS
            | PlaybackState.ACTION_SEEK_TO
            | PlaybackState.ACTION_STOP;

    /** Guards the shared queue state below; PlaylistApi swaps the queue under it (as lock). */
    public static final Object LOCK = new Object();
    public static final Object lock = LOCK;
    /** The running service; currentInstance is the same reference, kept for the auth retries. */
    public static volatile PlaybackKeepAliveService instance;
    public static volatile PlaybackKeepAliveService currentInstance;
    /** The background task whose result may still apply (ActionRunnable kind 8 checks it under LOCK). */
    public static DelayedTask currentTask;
    /** The media address now playing, for AccountSessions' local-file exemption. */
    public static volatile String currentMedia = "";
    /** The playing queue; currentQueue and session always name the same object. */
    public static volatile PlaybackQueue session;
    public static volatile PlaybackQueue currentQueue;
    /** The queue as the start intent carries it (queue_urls, queue_titles, queue_index, queue_loop_mode). */
    public static ArrayList<String> queueUrls = new ArrayList<>();
    public static ArrayList<String> queueTitles = new ArrayList<>();
    public static int queueIndex = -1;
    public static String queueLoopMode = "sequence";
    /** The loop mode the next item is started with; follows queueLoopMode. */
    public static String loopMode = "sequence";
    /** Whether a prepared item starts by itself or waits paused. */
    public static volatile boolean autoPlay = true;
    /** Set while the foreground keep-alive is up, so a start of the same session keeps it. */
    public static volatile boolean restoreActive;

    public final Handler handler = new Handler(Looper.getMainLooper());
    /** The same handler: every step of the service runs on the main looper. */
    public final Handler mainHandler = handler;
    public final Random random = new Random();

    public volatile boolean destroyed;
    /** The startId of the latest onStartCommand. */
    public volatile int currentStartId;
    /** Request numbers: generation counts them, currentGeneration (= sessionId) is the live one. */
    public int generation;
    public volatile int currentGeneration;
    public volatile int sessionId;
    /** The startId whose play command is still being prepared (held paused until it opens). */
    public int pauseRequestId;
    public boolean pausePending;
    public boolean authPending;
    public boolean runningAction;
    public boolean resolving;
    public boolean restartPending;
    public Runnable pendingRetry;
    public Runnable pendingStart;
    public Runnable pendingReconnect;
    public int reconnectAttempts;
    public int reconnectId;
    public boolean reconnecting;
    /** Stream failures of the current item since it last became ready; three end it. */
    public int streamFailures;
    /** The intent of the playing queue; PlaylistApi rewrites its queue extras after a playlist edit. */
    public Intent queueIntent;
    /** The intent of the item now open, used to reopen it after a stream failure. */
    public Intent playIntent;
    /** Position (ms) the next opened item starts at; 0 uses the intent's saved position. */
    public int startOffset;
    /** Where the last released item stopped, so 播放 can continue it. */
    public int lastPosition;
    /**
     * The queue and index of the item the open player plays: its progress is saved there, since
     * a new start switches session and queueIndex before the old player is released.
     */
    public MainActivity.PlaybackCallback openQueue;
    public int openIndex = -1;

    /** The skip key of the playing item: currentKey, playingKey and activeSource are the same key. */
    public String currentKey = "";
    public String playingKey = "";
    public String activeSource = "";
    public long sessionGeneration;
    public String accountKey = "";
    public int[] skipRange = new int[]{0, 0};
    public boolean skipStartApplied;
    public boolean skipEndApplied;

    public PlayerHolder player;
    /** The local engine of the open item when it is a document from the storage picker (player is null then). */
    public VlcPlayer localPlayer;
    /** A document the screen opened for the start it sends next (LocalFileOpenTask), with its address; under LOCK. */
    public static ParcelFileDescriptor offeredDescriptor;
    public static String offeredUri = "";
    public SessionCallback playerCallback;
    public boolean playing;
    public boolean paused;
    public String title = "";
    public String statusText = "";
    public int errorType;
    public long lastSaveTime;
    public long sleepDeadline;

    public MediaSession mediaSession;
    public AudioManager audioManager;
    public AudioFocusRequest focusRequest;
    public boolean hasAudioFocus;
    public PowerManager.WakeLock wakeLock;
    public boolean foreground;
    /** The playing notification is up (foreground or left behind after it); updates go to it. */
    public boolean noticeShown;

    public final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            onProgressTick();
        }
    };
    public final Runnable sleepTask = new Runnable() {
        @Override
        public void run() {
            // The timer ends playback; the notification goes with it.
            sleepDeadline = 0L;
            logEvent("audio_sleep_timer", "");
            showStatus("定时已到，已停止播放。");
            stopPlayback(true);
        }
    };

    /** What a local player engine reports to (VlcPlayer). */
    public interface PlayerCallback extends VlcPlayer.KeepAliveHost {
        boolean isActive();

        PlaybackKeepAliveService getService();
    }

    /**
     * Listens to one opened item's player. A callback whose item has been replaced (another
     * request, a stop) is no longer active and its events are dropped.
     */
    public static final class SessionCallback implements PlaybackEvents.Listener, PlayerCallback,
            MobileDataGuard.MobileDataCallback {
        public final PlaybackKeepAliveService service;
        public final int requestId;
        public final PlayerHolder player;
        public boolean readyReported;
        public boolean endedReported;

        public SessionCallback(PlaybackKeepAliveService service, int requestId, PlayerHolder player) {
            this.service = service;
            this.requestId = requestId;
            this.player = player;
        }

        @Override
        public boolean isActive() {
            return !service.destroyed && service.playerCallback == this && service.currentGeneration == requestId;
        }

        @Override
        public PlaybackKeepAliveService getService() {
            return service;
        }

        public void onPlayerStateChanged(int state) {
            if (!isActive()) return;
            service.onPlayerState(this, state);
        }

        @Override
        public void onStateChanged(int state) {
            onPlayerStateChanged(state);
        }

        @Override
        public void onFirstFrame() {
            // Audio only: there are no frames to show.
        }

        @Override
        public void onVideoSize(FrameSize size) {
            // Audio only: a video track's size is of no use here.
        }

        @Override
        public void onError(CodeException error) {
            if (!isActive()) return;
            service.onPlayerError(error);
        }

        @Override
        public boolean isPlaying() {
            return isActive() && service.playing && !service.paused;
        }

        @Override
        public void pauseForMobileData() {
            if (!isActive()) return;
            service.pausePlayback();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        currentInstance = this;
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        NotificationManager notifications = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notifications != null) {
            notifications.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, "音频播放", NotificationManager.IMPORTANCE_LOW));
        }
        mediaSession = new MediaSession(this, "好听音频播放");
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                resumePlayback();
            }

            @Override
            public void onPause() {
                pausePlayback();
            }

            @Override
            public void onSkipToNext() {
                skip(1);
            }

            @Override
            public void onSkipToPrevious() {
                skip(-1);
            }

            @Override
            public void onSeekTo(long position) {
                seekTo(position);
                updateNotification();
            }

            @Override
            public void onStop() {
                stopPlayback(true);
            }
        }, handler);
        PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
        if (power != null) {
            wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "jalnevia:playback");
            // Not reference counted, so one release undoes any number of acquires.
            wakeLock.setReferenceCounted(false);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (intent == null) {
            // Not sticky, so a null intent only comes from a restart without a request.
            if (!playing) finishService(true);
            return START_NOT_STICKY;
        }
        if (ACTION_SLEEP_TIMER.equals(action)) {
            setSleepTimer(intent.getLongExtra("sleep_timer_ms", 0L));
            if (player == null && localPlayer == null && !resolving) stopSelfResult(startId);
            return START_NOT_STICKY;
        }
        if (ACTION_TOGGLE.equals(action)) {
            if (playing && !paused) pausePlayback(); else resumePlayback();
            return START_NOT_STICKY;
        }
        if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) {
            skip(ACTION_NEXT.equals(action) ? 1 : -1);
            return START_NOT_STICKY;
        }
        if (ACTION_STOP.equals(action)) {
            stopPlayback(true);
            return START_NOT_STICKY;
        }
        // A play request: the foreground notice goes up at once (a foreground start must show one
        // within seconds), then the command is traced and dispatched on the handler. Control
        // intents above keep currentStartId, so they never drop a start in progress.
        currentStartId = startId;
        title = PlaybackQueue.trimOrEmpty(intent.getStringExtra("title"));
        statusText = "正在准备播放…";
        pausePending = true;
        pauseRequestId = startId;
        new KeepAliveStartRunnable(startId, this, true).run();
        // Refused the foreground, the service is already stopping: nothing may play unseen.
        if (!foreground) return START_NOT_STICKY;
        handler.post(new ServiceCommandRunnable(this, intent, startId, true));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        synchronized (LOCK) {
            currentTask = null;
        }
        cancelPending();
        handler.removeCallbacks(sleepTask);
        sleepDeadline = 0L;
        saveProgress(true);
        releasePlayer();
        releaseAudioFocus();
        releaseWakeLock();
        if (mediaSession != null) {
            try { mediaSession.setActive(false); } catch (RuntimeException ignored) {}
            try { mediaSession.release(); } catch (RuntimeException ignored) {}
            mediaSession = null;
        }
        playing = false;
        paused = false;
        restoreActive = false;
        if (instance == this) instance = null;
        if (currentInstance == this) currentInstance = null;
        currentMedia = "";
        super.onDestroy();
    }

    // ---- Static answers for the screens (read on the main thread) ----

    /** True while audio plays or an item is being prepared to play. */
    public static boolean isPlaying() {
        PlaybackKeepAliveService service = instance;
        return service != null && service.playing && !service.paused;
    }

    /** True while an item is open but paused. */
    public static boolean isPaused() {
        PlaybackKeepAliveService service = instance;
        return service != null && service.playing && service.paused;
    }

    /** The position of the playing item in ms; -1 when nothing is open. */
    public static int currentPosition() {
        PlaybackKeepAliveService service = instance;
        if (service == null || (service.player == null && service.localPlayer == null)) return -1;
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, service.openPosition()));
    }

    /** The duration of the playing item in ms; 0 when unknown (a live stream, nothing open). */
    public static int getDurationMs() {
        PlaybackKeepAliveService service = instance;
        if (service == null) return 0;
        long duration = service.openDuration();
        if (duration == PlaybackEvents.TIME_UNSET || duration <= 0L) return 0;
        return (int) Math.min(Integer.MAX_VALUE, duration);
    }

    public static int currentDurationMs() {
        return getDurationMs();
    }

    /** The user's text for a failure: the server's message when it gave one. */
    public static String describeError(Throwable error) {
        String fallback = "播放失败，请稍后重试。";
        if (error != null && !(error instanceof MainActivity.ApiClient.ApiException)) {
            String message = error.getMessage();
            if (message != null && !message.trim().isEmpty() && !(error instanceof java.io.IOException)) {
                fallback = message.trim();
            }
        }
        return MainActivity.ApiClient.describeError(fallback, error);
    }

    /** The stored loop mode for a mode name or label (as the queue_loop_mode extra carries it). */
    public static String toLoopMode(String mode) {
        String m = PlaybackQueue.trimOrEmpty(mode);
        switch (m) {
            case "list": case "列表循环": return "list";
            case "single": case "单曲循环": return "single";
            case "single_stop": case "单曲播放": case "播完停止": return "single_stop";
            case "random": case "随机播放": return "random";
            case "reverse": case "倒序播放": return "reverse";
            default: return "sequence";
        }
    }

    /** The usage record of a play: the resource the start task noted, else the address. */
    public static String usageKeyOf(Intent intent) {
        String resource = PlaybackQueue.trimOrEmpty(intent.getStringExtra("usage_resource"));
        return resource.isEmpty() ? PlaybackQueue.trimOrEmpty(intent.getStringExtra("url")) : resource;
    }

    public static String usageLabelOf(Intent intent) {
        return PlaybackQueue.trimOrEmpty(intent.getStringExtra("title"));
    }

    public static String traceTitle(Intent intent) {
        String t = PlaybackQueue.trimOrEmpty(intent.getStringExtra("title"));
        return t.isEmpty() ? "音频" : t;
    }

    public static String traceDetail(Intent intent) {
        return MainActivity.describeMedia(PlaybackQueue.trimOrEmpty(intent.getStringExtra("url")));
    }

    // ---- Requests ----

    /** Starts a new request: older ones (and their retries) stop applying. */
    public final int beginRequest() {
        cancelPending();
        // A background task of the previous request no longer applies (ActionRunnable kind 8).
        synchronized (LOCK) {
            currentTask = null;
        }
        int id = ++generation;
        currentGeneration = id;
        sessionId = id;
        return id;
    }

    public final boolean isCurrentRequest(int id) {
        return !destroyed && id == currentGeneration;
    }

    /** Called from the start threads, so it reads only volatile state. */
    public final boolean isCurrentStart(int id) {
        return !destroyed && id == currentGeneration;
    }

    public final boolean isCurrentReconnect(int id) {
        return !destroyed && reconnecting && id == reconnectId;
    }

    /** Posts a start step's result, dropped on arrival if a newer request came meanwhile. */
    public final void postIfCurrent(final int id, final Runnable step) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isCurrentStart(id)) step.run();
            }
        });
    }

    public final void cancelPending() {
        if (pendingRetry != null) handler.removeCallbacks(pendingRetry);
        if (pendingStart != null) handler.removeCallbacks(pendingStart);
        if (pendingReconnect != null) handler.removeCallbacks(pendingReconnect);
        pendingRetry = null;
        pendingStart = null;
        pendingReconnect = null;
        reconnecting = false;
        reconnectAttempts = 0;
        authPending = false;
        resolving = false;
    }

    /** A copy of a request that comes back to this service, tagged with the current request. */
    public final Intent buildPlayIntent(Intent intent) {
        Intent copy = new Intent(intent);
        copy.setClass(this, PlaybackKeepAliveService.class);
        copy.setAction(ACTION_PLAY);
        // The request an intent belongs to is fixed when its start begins, not when a worker
        // thread copies it.
        if (!copy.hasExtra("request_id")) copy.putExtra("request_id", currentGeneration);
        return copy;
    }

    /**
     * The request for one queue item. keepPosition false drops a position carried over from the
     * previous item, so the caller's saved position (or the start) applies.
     */
    public final Intent buildPlaybackIntent(Intent intent, boolean keepPosition) {
        Intent copy = buildPlayIntent(intent);
        if (!keepPosition) copy.removeExtra("position");
        if (!copy.hasExtra("queue_loop_mode")) copy.putExtra("queue_loop_mode", queueLoopMode);
        return copy;
    }

    /** After the trace of a play command: a new session from the screen. */
    public final void dispatchIntent(Intent intent, boolean fromStart) {
        if (destroyed) return;
        synchronized (LOCK) {
            currentQueue = session;
        }
        sessionGeneration = SessionManager.generation;
        accountKey = ListenProgressStore.readOwner(this);
        takeQueueExtras(intent);
        // A start by the user gets the mobile-data notice like every automatic next item.
        if (!intent.hasExtra("mobile_data_play_notice")) intent.putExtra("mobile_data_play_notice", true);
        playing = true;
        paused = false;
        String url = PlaybackQueue.trimOrEmpty(intent.getStringExtra("url"));
        if (!url.isEmpty()) {
            startPlayer(intent, fromStart);
        } else if (!restartPlayback(0, fromStart)) {
            showStatus("没有可播放的内容。");
            finishService(true);
        }
    }

    /** Copies the queue extras of a request into the shared queue state. */
    public final void takeQueueExtras(Intent intent) {
        ArrayList<String> urls = intent.getStringArrayListExtra("queue_urls");
        ArrayList<String> titles = intent.getStringArrayListExtra("queue_titles");
        synchronized (LOCK) {
            if (urls != null) queueUrls = new ArrayList<>(urls);
            if (titles != null) queueTitles = new ArrayList<>(titles);
            if (intent.hasExtra("queue_index")) queueIndex = intent.getIntExtra("queue_index", -1);
            if (intent.hasExtra("queue_loop_mode")) {
                queueLoopMode = toLoopMode(intent.getStringExtra("queue_loop_mode"));
            }
            loopMode = queueLoopMode;
            queueIntent = new Intent(intent);
        }
    }

    /**
     * Opens one item: its address is resolved on a thread of its own (PlaybackStartTask2) and
     * comes back through handleIntent while this request is current.
     */
    public final void startPlayer(Intent intent, boolean fromStart) {
        int id = beginRequest();
        streamFailures = 0;
        takeQueueExtras(intent);
        title = PlaybackQueue.trimOrEmpty(intent.getStringExtra("title"));
        playing = true;
        paused = false;
        pausePending = true;
        pauseRequestId = currentStartId;
        resolving = true;
        updateStatus("正在准备播放…");
        logEvent("audio_start", "request=" + id + ", index=" + queueIndex);
        String url = PlaybackQueue.trimOrEmpty(intent.getStringExtra("url"));
        // The unresolved address is kept: a reconnect resolves it again (a resolved one expires).
        intent.putExtra("source_url", url);
        intent.putExtra("request_id", id);
        new Thread(new PlaybackStartTask2(this, intent, url,
                currentStartId, fromStart), "JalneViaAudioStart").start();
    }

    /** The resolved item of the current start. */
    public final void handleIntent(Intent intent, boolean restart) {
        if (intent.getIntExtra("request_id", currentGeneration) != currentGeneration || destroyed) return;
        resolving = false;
        handlePlayIntent(intent, restart);
    }

    /**
     * The last checks before opening: the mobile-data notice where the request asks for it
     * (starts, automatic next items, continuing), then the membership check for media that is
     * not the user's own file.
     */
    public final void handlePlayIntent(final Intent intent, boolean restart) {
        final String url = PlaybackQueue.trimOrEmpty(intent.getStringExtra("url"));
        if (url.isEmpty()) {
            pausePending = false;
            showStatus("当前音频没有可用播放地址。");
            setPlayingState(false);
            return;
        }
        if (intent.getBooleanExtra("mobile_data_play_notice", false)) {
            MobileDataGuard.getInstance(this).warnIfMobileData(url);
        }
        if (!MobileDataGuard.isRemoteUrl(url)) {
            openMedia(intent);
            return;
        }
        authPending = true;
        final int id = currentGeneration;
        new Thread(new ServiceStartTask(this, id, PlaybackEvents.TIME_UNSET, restart, 0, new Runnable() {
            @Override
            public void run() {
                if (isCurrentRequest(id)) openMedia(intent);
            }
        }), "JalneViaAudioAuth").start();
    }

    /** Local membership state of the signed-in user (the server check has just refreshed it). */
    public final boolean isMembershipActive() {
        String token = getSharedPreferences("jalnevia_settings", MODE_PRIVATE).getString("user_token", "");
        return token != null && !token.isEmpty() && AppUtils.hasPlaybackAccess(token);
    }

    /** Opens the resolved item in a new player. */
    public final void openMedia(Intent intent) {
        String url = PlaybackQueue.trimOrEmpty(intent.getStringExtra("url"));
        pausePending = false;
        releasePlayer();
        playIntent = new Intent(intent);
        currentMedia = url;
        PlaybackQueue opened = session;
        openQueue = opened == null ? null : opened.getQueue();
        openIndex = queueIndex;
        MainActivity.SongInfo song = currentSong();
        String key = SkipSettings.buildSkipKey(song, accountKey);
        setSkipKey(key);
        int start = startOffset > 0 ? startOffset : Math.max(0, intent.getIntExtra("position", 0));
        startOffset = 0;
        if (!requestAudioFocus()) {
            showStatus("无法取得音频焦点，请停止其他播放后重试。");
            setPlayingState(false);
            return;
        }
        if (AudioFileHelper.isContentUri(url)) {
            openLocal(url, start);
            return;
        }
        PlayerHolder p = new PlayerHolder(this);
        SessionCallback callback = new SessionCallback(this, currentGeneration, p);
        player = p;
        playerCallback = callback;
        p.addListener(callback);
        MobileDataGuard.getInstance(this).register(callback);
        try {
            // The media address the server named may be one of its fixed hosts (mapped where the setting applies).
            p.setMediaItem(Nat64MirrorUtils.map(url), playHeaders(song));
            if (start > 0) p.seekTo(start);
            p.setPlayWhenReady(autoPlay);
            p.prepare();
        } catch (RuntimeException e) {
            onPlayerError(new CodeException(describeError(e), e, CodeException.ERROR_CODE_UNSPECIFIED));
            return;
        }
        playing = true;
        paused = !autoPlay;
        lastSaveTime = android.os.SystemClock.elapsedRealtime();
        updateStatus(paused ? "已暂停" : "正在播放");
        setPlayingState(true);
        // The state may already have moved while the listener was being added.
        handler.post(new TaskDispatchRunnable2(callback, p, 3));
        handler.removeCallbacks(progressTick);
        handler.postDelayed(progressTick, TICK_MS);
    }

    /**
     * A document from the storage picker plays on the local engine (VlcPlayer): from the
     * descriptor the screen opened for it when there is one, else the engine opens it itself.
     */
    public final void openLocal(String url, int start) {
        SessionCallback callback = new SessionCallback(this, currentGeneration, null);
        VlcPlayer engine = new VlcPlayer(this, callback);
        playerCallback = callback;
        localPlayer = engine;
        ParcelFileDescriptor fd = takeDescriptor(url);
        if (fd != null) engine.play(fd, start, autoPlay); else engine.open(url, start, autoPlay);
        playing = true;
        paused = !autoPlay;
        lastSaveTime = android.os.SystemClock.elapsedRealtime();
        updateStatus(paused ? "已暂停" : "正在播放");
        setPlayingState(true);
        handler.removeCallbacks(progressTick);
        handler.postDelayed(progressTick, TICK_MS);
    }

    /** Hands over a local document the screen opened for its next start; an older one not taken is closed. */
    public static void offerDescriptor(String uri, ParcelFileDescriptor fd) {
        ParcelFileDescriptor old;
        synchronized (LOCK) {
            old = offeredDescriptor;
            offeredDescriptor = fd;
            offeredUri = PlaybackQueue.trimOrEmpty(uri);
        }
        if (old != fd) VlcPlayer.closeQuietly(old);
    }

    /** The offered descriptor if it is for uri (the taker closes it); null otherwise. */
    public static ParcelFileDescriptor takeDescriptor(String uri) {
        synchronized (LOCK) {
            if (offeredDescriptor == null || !offeredUri.equals(PlaybackQueue.trimOrEmpty(uri))) return null;
            ParcelFileDescriptor fd = offeredDescriptor;
            offeredDescriptor = null;
            offeredUri = "";
            return fd;
        }
    }

    /** The open item's position in ms, whichever engine plays it; 0 when nothing is open. */
    public final long openPosition() {
        if (player != null) return player.getCurrentPosition();
        return localPlayer == null ? 0L : localPlayer.getTime();
    }

    /** The open item's duration in ms; TIME_UNSET while unknown or nothing is open. */
    public final long openDuration() {
        if (player != null) return player.getDuration();
        long duration = localPlayer == null ? 0L : localPlayer.getDuration();
        return duration > 0L ? duration : PlaybackEvents.TIME_UNSET;
    }

    public final void seekTo(long positionMs) {
        if (player != null) player.seekTo(positionMs);
        else if (localPlayer != null) localPlayer.seekTo(positionMs);
    }

    /** Headers the song's source asks for (one "Name: value" a line). */
    public static HashMap<String, String> playHeaders(MainActivity.SongInfo song) {
        HashMap<String, String> headers = new HashMap<>();
        if (song == null) return headers;
        for (String line : PlaybackQueue.trimOrEmpty(song.playHeaders).split("\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        return headers;
    }

    /** The queue's song at the playing index, or null without a queue. */
    public final MainActivity.SongInfo currentSong() {
        PlaybackQueue q = session;
        MainActivity.PlaybackCallback list = q == null ? null : q.getQueue();
        int index = queueIndex;
        if (list == null || index < 0 || index >= list.songs.size()) return null;
        return list.songs.get(index);
    }

    public final void setSkipKey(String key) {
        currentKey = key;
        playingKey = key;
        activeSource = key;
        skipRange = SkipSettings.loadSkipRange(this, key);
        skipStartApplied = false;
        skipEndApplied = false;
    }

    // ---- Player events ----

    public final void onPlayerState(SessionCallback callback, int state) {
        PlayerHolder p = callback.player;
        if (state == PlaybackEvents.STATE_READY) {
            if (!callback.readyReported) {
                callback.readyReported = true;
                streamFailures = 0;
                logEvent("audio_ready", "request=" + callback.requestId);
            }
            applySkipStart(p);
            updateNotification();
        } else if (state == PlaybackEvents.STATE_ENDED && !callback.endedReported) {
            // The listener and the posted state check may both see the end; it counts once.
            callback.endedReported = true;
            onItemEnded();
        }
    }

    /** The intro is skipped once per item, and only when the item is longer than both skips. */
    public final void applySkipStart(PlayerHolder p) {
        if (skipStartApplied) return;
        skipStartApplied = true;
        int start = skipRange[0];
        long duration = p.getDuration();
        if (start <= 0 || duration == PlaybackEvents.TIME_UNSET || duration <= (long) start + skipRange[1]) return;
        if (p.getCurrentPosition() < start) p.seekTo(start);
    }

    public final void onProgressTick() {
        if ((player == null && localPlayer == null) || destroyed) return;
        long position = openPosition();
        long duration = openDuration();
        int end = skipRange[1];
        if (!skipEndApplied && end > 0 && duration != PlaybackEvents.TIME_UNSET
                && duration > (long) skipRange[0] + end && position >= duration - end) {
            skipEndApplied = true;
            logEvent("audio_skip_outro", "ms=" + end);
            saveProgress(true);
            onItemEnded();
            return;
        }
        long now = android.os.SystemClock.elapsedRealtime();
        if (now - lastSaveTime >= SAVE_INTERVAL_MS) {
            lastSaveTime = now;
            saveProgress(false);
        }
        if (playing && !paused) handler.postDelayed(progressTick, TICK_MS);
    }

    /** Saves the listening progress of the playing item to 我听的. */
    public final void saveProgress(boolean force) {
        MainActivity.PlaybackCallback list = openQueue;
        if ((player == null && localPlayer == null) || list == null || openIndex < 0) return;
        if (!force && (paused || !playing)) return;
        int position = (int) Math.max(0L, Math.min(Integer.MAX_VALUE, openPosition()));
        int duration = getDurationMs();
        try {
            PlaybackProgressStore.savePlaybackRecord(this, list, openIndex, position, duration, currentMedia);
        } catch (RuntimeException e) {
            logEvent("audio_progress_save_failed", MainActivity.describeError(e));
        }
    }

    /** An item played to its end (or to its outro): the loop mode picks what follows. */
    public final void onItemEnded() {
        saveProgress(true);
        String mode = queueLoopMode;
        if ("single".equals(mode) && (localPlayer != null || player != null)) {
            if (playerCallback != null) playerCallback.endedReported = false;
            if (localPlayer != null) {
                localPlayer.seekTo(0L);
                localPlayer.resume();
            } else {
                player.seekTo(0L);
                player.setPlayWhenReady(true);
            }
            skipStartApplied = false;
            skipEndApplied = false;
            handler.removeCallbacks(progressTick);
            handler.postDelayed(progressTick, TICK_MS);
            return;
        }
        if ("single_stop".equals(mode) || !restartPlayback(1, true)) {
            PlaybackQueue q = session;
            MainActivity.PlaybackCallback list = q == null ? null : q.getQueue();
            // At the end of a personal playlist, a refresh that brings more songs (PlaylistApi)
            // continues from here.
            restartPending = !"single_stop".equals(mode) && list != null && !list.personalPlaylistId.isEmpty();
            releasePlayer();
            // 播放 after the end starts the item again from its beginning.
            lastPosition = 0;
            playing = false;
            paused = false;
            updateStatus("播放结束");
            setPlayingState(false);
        }
    }

    /** A failure of the open item: a stream gets up to three reconnects, a local file none. */
    public final void onPlayerError(CodeException error) {
        logEvent("audio_player_error", "code=" + error.errorCode + ", " + MainActivity.describeError(error));
        Intent intent = playIntent;
        PlayerHolder p = player;
        if (intent != null && MobileDataGuard.isRemoteUrl(currentMedia) && streamFailures < 3) {
            streamFailures++;
            startOffset = p == null ? 0 : (int) Math.max(0L, Math.min(Integer.MAX_VALUE, p.getCurrentPosition()));
            releasePlayer();
            reconnecting = true;
            reconnectId = ++generation;
            currentGeneration = reconnectId;
            sessionId = reconnectId;
            updateStatus("网络中断，正在重新连接…");
            resolveReconnect(intent, reconnectId);
            return;
        }
        boolean remote = MobileDataGuard.isRemoteUrl(currentMedia);
        releasePlayer();
        showStatus(remote ? "音频播放失败：" + describeError(error) : "本地文件无法播放，请检查文件、读取授权或格式。");
        setPlayingState(false);
    }

    /**
     * The address to open for url (worker thread): the song's own address takes the quality
     * remembered for its source, as a queue step does (PlaybackStartTask); an address chosen for
     * this start, or a local file, stays.
     */
    public final String rememberedQualityUrl(String url) throws java.io.IOException {
        MainActivity.SongInfo song = currentSong();
        MainActivity.QualityOption remembered = song == null || "local".equals(song.source) || !url.equals(PlaybackQueue.getDisplayName(song)) ? null : QualityPrefs.resolveQuality(this, song, "");
        return remembered != null ? remembered.url : url;
    }

    /** Resolves the item's address again off the main thread and reopens it where it stopped. */
    public final void resolveReconnect(final Intent intent, final int id) {
        pendingReconnect = null;
        final String source = PlaybackQueue.trimOrEmpty(intent.getStringExtra("source_url"));
        final String url = source.isEmpty() ? PlaybackQueue.trimOrEmpty(intent.getStringExtra("url")) : source;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String resolved = MainActivity.ApiClient.resolveUrl(rememberedQualityUrl(url), "", false);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isCurrentReconnect(id)) return;
                            finishReconnect(true);
                            Intent reopened = new Intent(intent);
                            reopened.putExtra("url", resolved);
                            openMedia(reopened);
                        }
                    });
                } catch (Exception e) {
                    handler.post(new ErrorReportTask(PlaybackKeepAliveService.this, id, e, intent, 0));
                }
            }
        }, "JalneViaAudioReconnect").start();
    }

    public final void finishReconnect(boolean reconnected) {
        reconnecting = false;
        reconnectAttempts = 0;
        pendingReconnect = null;
        if (reconnected) return;
        stopPlayback();
        showErrorNotification(statusText, false);
        try {
            stopForeground(false);
        } catch (RuntimeException ignored) {
        }
        foreground = false;
    }

    // ---- Queue ----

    public final boolean hasQueue() {
        PlaybackQueue q = session;
        MainActivity.PlaybackCallback list = q == null ? null : q.getQueue();
        return list != null && !list.songs.isEmpty();
    }

    /**
     * Starts the item direction steps away in the queue (0 = the queue's own index), loading the
     * adjacent page when the step leaves this one. False when there is nothing to move to.
     */
    public final boolean restartPlayback(int direction, boolean keepAlive) {
        PlaybackQueue q = session;
        MainActivity.PlaybackCallback list = q == null ? null : q.getQueue();
        if (list == null || list.songs.isEmpty()) return false;
        String mode = queueLoopMode;
        int size = list.songs.size();
        int index = queueIndex >= 0 ? queueIndex : list.index;
        int sourceMode = 0;
        int target = index;
        if (direction != 0) {
            if ("random".equals(mode) && size > 1) {
                do {
                    target = random.nextInt(size);
                } while (target == index);
            } else {
                int step = "reverse".equals(mode) ? -direction : direction;
                target = index + step;
                while (target >= 0 && target < size && !MainActivity.isPlayable(list.songs.get(target))) target += step;
                if (target < 0 || target >= size) {
                    if (PlaybackQueue.canMove(list, step, mode)) {
                        sourceMode = step;
                        target = index;
                    } else if ("list".equals(mode)) {
                        target = step > 0 ? 0 : size - 1;
                    } else {
                        return false;
                    }
                }
            }
        }
        if (target < 0 || target >= size) return false;
        int id = beginRequest();
        // The item being left stops now; its progress was saved by the caller (skip, end).
        releasePlayer();
        MainActivity.SongInfo song = list.songs.get(target);
        Intent base = queueIntent == null ? new Intent(this, PlaybackKeepAliveService.class) : new Intent(queueIntent);
        base.putStringArrayListExtra("queue_urls", PlaybackQueue.getSongSubtitles(list));
        base.putStringArrayListExtra("queue_titles", PlaybackQueue.getSongNames(list));
        base.putExtra("queue_index", target);
        base.putExtra("queue_loop_mode", mode);
        base.putExtra("url", PlaybackQueue.getDisplayName(song));
        base.putExtra("title", PlaybackQueue.describeSong(song));
        base.removeExtra("position");
        base.putExtra("request_id", id);
        synchronized (LOCK) {
            loopMode = mode;
        }
        autoPlay = true;
        playing = true;
        paused = false;
        resolving = true;
        restartPending = false;
        title = PlaybackQueue.describeSong(song);
        updateStatus("正在准备下一项…");
        new Thread(new PlaybackStartTask(this, id, sourceMode, list, base, q, 0, keepAlive),
                "JalneViaAudioQueue").start();
        return true;
    }

    /** A user's next/previous: the current item's progress is kept first. */
    public final void skip(int direction) {
        saveProgress(true);
        if (!restartPlayback(direction, true)) showStatus(direction > 0 ? "已经是最后一项。" : "已经是第一项。");
    }

    /** The queue is gone: nothing follows the current item. */
    public final void releaseQueue() {
        synchronized (LOCK) {
            session = null;
            currentQueue = null;
            queueUrls = new ArrayList<>();
            queueTitles = new ArrayList<>();
            queueIndex = -1;
            queueIntent = null;
        }
        restartPending = false;
    }

    /** A queue step failed for good: its pending retries stop and playback ends here. */
    public final void clearQueueState() {
        if (pendingStart != null) handler.removeCallbacks(pendingStart);
        if (pendingRetry != null) handler.removeCallbacks(pendingRetry);
        pendingStart = null;
        pendingRetry = null;
        resolving = false;
        restartPending = false;
        releasePlayer();
        playing = false;
        paused = false;
        setPlayingState(false);
    }

    // ---- Play state ----

    public final void pausePlayback() {
        if (player == null && localPlayer != null) {
            localPlayer.pause();
        } else if (player == null) {
            // A pause while the item is still being prepared ends that start.
            if (resolving || authPending || pausePending) {
                stopPlayback();
                updateStatus("已停止");
                setPlayingState(false);
            }
            return;
        } else {
            player.setPlayWhenReady(false);
        }
        paused = true;
        saveProgress(true);
        updateStatus("已暂停");
        setPlayingState(true);
    }

    public final void resumePlayback() {
        if (player == null && localPlayer == null) {
            Intent last = playIntent;
            if (last != null && !resolving) {
                // Continuing the last item where it stopped, as a new request.
                startOffset = lastPosition;
                int id = beginRequest();
                playing = true;
                paused = false;
                handler.post(new app.core.ActionRunnable(this, id, new Intent(last), 9));
                return;
            }
            // Nothing open: the queue's item starts again.
            if (!restartPlayback(0, true)) {
                showStatus("没有可播放的内容。");
                finishService(true);
            }
            return;
        }
        MobileDataGuard.getInstance(this).warnIfMobileData(currentMedia);
        if (!requestAudioFocus()) {
            showStatus("无法取得音频焦点，请停止其他播放后重试。");
            return;
        }
        if (localPlayer != null) {
            localPlayer.resume();
        } else {
            if (player.getPlaybackState() == PlaybackEvents.STATE_ENDED) player.seekTo(0L);
            player.setPlayWhenReady(true);
        }
        playing = true;
        paused = false;
        updateStatus("正在播放");
        setPlayingState(true);
        handler.removeCallbacks(progressTick);
        handler.postDelayed(progressTick, TICK_MS);
    }

    /** Applies the play state to the notification, media session and keep-alive. */
    public final void setPlayingState(boolean active) {
        if (!active) {
            playing = false;
            paused = false;
            if (player != null) player.setPlayWhenReady(false);
            if (localPlayer != null) localPlayer.pause();
        }
        handler.post(new ModeRunnable(this, active && playing && !paused, 2));
        reportNowPlaying(active && playing ? (paused ? "paused" : "playing") : "stopped");
    }

    /**
     * Tells the account's activity report and playback status (SessionManager) what plays now:
     * the kind, title and source of the open item, its key, and the state ("stopped" clears it).
     */
    public final void reportNowPlaying(String state) {
        boolean stopped = "stopped".equals(state);
        MainActivity.SongInfo song = stopped ? null : currentSong();
        String source = song == null ? "" : MainActivity.normalizeSource(song.source);
        String kind = stopped ? "" : song == null ? "audio" : MainActivity.mediaTypeOf(source);
        SessionManager.updatePlaybackState(this, kind, stopped ? "" : title, source,
                MainActivity.ApiClient.songKey(song), state);
    }

    public final void setPlaying(boolean active) {
        setPlayingState(active);
    }

    /** Stops the open item; the service and its notification stay. */
    public final void stopPlayback() {
        saveProgress(true);
        cancelPending();
        generation++;
        currentGeneration = generation;
        sessionId = generation;
        pausePending = false;
        releasePlayer();
        releaseAudioFocus();
        playing = false;
        paused = false;
        currentMedia = "";
        updateMediaSession();
        reportNowPlaying("stopped");
    }

    /** Stops playback; finish also ends the service and removes its notification. */
    public final void stopPlayback(boolean finish) {
        stopPlayback();
        if (finish) finishService(true);
        else setPlayingState(false);
    }

    /** Everything back to idle after a failed start: no player, no queue, no service. */
    public final void reset() {
        stopPlayback();
        releaseQueue();
        finishService(true);
    }

    /** Ends the open item without touching the queue (a failed membership check). */
    public final void resetPlayback() {
        stopPlayback();
        setPlayingState(false);
    }

    /** Ends the service: no foreground, and removeNotification also takes the notice away. */
    public final void finishService(boolean removeNotification) {
        if (player != null || playing) stopPlayback();
        handler.removeCallbacks(sleepTask);
        sleepDeadline = 0L;
        releaseWakeLock();
        restoreActive = false;
        try {
            // false detaches the notice from the service, so it outlives it (a failure shown there).
            stopForeground(removeNotification);
        } catch (RuntimeException ignored) {
        }
        foreground = false;
        noticeShown = false;
        if (removeNotification) {
            NotificationManager notifications = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notifications != null) notifications.cancel(NOTIFICATION_ID);
        }
        stopSelf();
    }

    public final void stopService(boolean removeNotification) {
        finishService(removeNotification);
    }

    public final void releasePlayer() {
        handler.removeCallbacks(progressTick);
        VlcPlayer engine = localPlayer;
        localPlayer = null;
        if (engine != null) {
            lastPosition = (int) Math.max(0L, Math.min(Integer.MAX_VALUE, engine.getTime()));
            engine.release();
        }
        PlayerHolder p = player;
        if (p != null) lastPosition = (int) Math.max(0L, Math.min(Integer.MAX_VALUE, p.getCurrentPosition()));
        SessionCallback callback = playerCallback;
        player = null;
        playerCallback = null;
        if (callback != null) MobileDataGuard.getInstance(this).unregister(callback);
        if (p != null) {
            try {
                p.removeListener(callback);
                p.release();
            } catch (RuntimeException ignored) {
            }
        }
    }

    // ---- Sleep timer ----

    public final void setSleepTimer(long ms) {
        handler.removeCallbacks(sleepTask);
        if (ms <= 0L) {
            sleepDeadline = 0L;
            logEvent("audio_sleep_timer_off", "");
        } else {
            sleepDeadline = android.os.SystemClock.elapsedRealtime() + ms;
            handler.postDelayed(sleepTask, ms);
            logEvent("audio_sleep_timer_on", "ms=" + ms);
        }
        updateNotification();
    }

    // ---- Keep-alive (foreground, wake lock) ----

    /**
     * Puts the service in the foreground with its notification (enabled) or lets it go back
     * (not enabled). False when the system refuses the foreground start.
     */
    public final boolean startKeepAlive(int startId, boolean enabled) {
        if (!enabled) {
            updateKeepAlive(false, true);
            return true;
        }
        try {
            Notification notification = buildNotification();
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
            foreground = true;
            noticeShown = true;
            restoreActive = false;
            if (wakeLock != null && !wakeLock.isHeld()) wakeLock.acquire();
            if (mediaSession != null) mediaSession.setActive(true);
            return true;
        } catch (RuntimeException e) {
            logEvent("audio_foreground_failed", "startId=" + startId + ", " + MainActivity.describeError(e));
            return false;
        }
    }

    /** The system refused the foreground: nothing may play unseen, so the service ends. */
    public final void stopKeepAlive() {
        releaseWakeLock();
        restoreActive = false;
        try {
            stopForeground(true);
        } catch (RuntimeException ignored) {
        }
        foreground = false;
        noticeShown = false;
        if (player == null && localPlayer == null && !resolving && !authPending && !destroyed) {
            releaseAudioFocus();
            stopSelf();
        }
    }

    /**
     * Follows the play state: foreground and wake lock while playing; paused or stopped, the
     * notification stays but can be swiped away. force rebuilds even without a change.
     */
    public final void updateKeepAlive(boolean active, boolean force) {
        if (destroyed) return;
        if (active) {
            if ((!foreground || force) && !startKeepAlive(currentStartId, true)) {
                stopKeepAlive();
                return;
            }
            restoreActive = true;
            updateNotification();
            return;
        }
        releaseWakeLock();
        if (foreground || force) {
            try {
                stopForeground(false);
            } catch (RuntimeException ignored) {
            }
            foreground = false;
        }
        restoreActive = false;
        updateNotification();
    }

    public final void releaseWakeLock() {
        PowerManager.WakeLock w = wakeLock;
        if (w == null) return;
        try {
            if (w.isHeld()) w.release();
        } catch (RuntimeException ignored) {
        }
    }

    public final boolean requestAudioFocus() {
        if (hasAudioFocus) return true;
        if (audioManager == null) return true;
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build())
                .setOnAudioFocusChangeListener(new AudioManager.OnAudioFocusChangeListener() {
                    @Override
                    public void onAudioFocusChange(int change) {
                        // Another app took the audio: pause here and let the user resume.
                        if (change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                            if (change == AudioManager.AUDIOFOCUS_LOSS) hasAudioFocus = false;
                            pausePlayback();
                        }
                    }
                }, handler)
                .build();
        try {
            hasAudioFocus = audioManager.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } catch (RuntimeException e) {
            hasAudioFocus = false;
        }
        return hasAudioFocus;
    }

    public final void releaseAudioFocus() {
        AudioManager manager = audioManager;
        AudioFocusRequest request = focusRequest;
        hasAudioFocus = false;
        focusRequest = null;
        if (manager != null && request != null) {
            try { manager.abandonAudioFocusRequest(request); } catch (RuntimeException ignored) {}
        }
    }

    // ---- Messages and notification ----

    public final void logEvent(String event, String detail) {
        MainActivity.logEvent(this, event, detail);
    }

    /** The state line of the notification. */
    public final void updateStatus(String text) {
        statusText = text == null ? "" : text;
        updateNotification();
    }

    /** A message the user hears now (a toast, which screen readers speak) and sees in the notice. */
    public final void showStatus(final String text) {
        updateStatus(text);
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

    public final void notifyUser(String text) {
        logEvent("audio_notice", text);
        showStatus(text);
    }

    public final void reportFailure(String text) {
        logEvent("audio_failure", text);
        showStatus(text);
    }

    public final void notifyError(String text, int type) {
        errorType = type;
        logEvent(type == ERROR_TYPE_AUTH ? "audio_auth_error" : "audio_error", text);
        showStatus(text);
        showErrorNotification(text, false);
    }

    /**
     * A failure as the notification: while foreground it replaces the playing notice, otherwise
     * it is posted on its own and stays after the foreground ends.
     */
    public final void showErrorNotification(String text, boolean keepForeground) {
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle(errorType == ERROR_TYPE_AUTH ? "会员状态核验失败" : "播放失败")
                .setContentText(text)
                .setContentIntent(activityIntent())
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .build();
        if (keepForeground && foreground) {
            try {
                startForeground(NOTIFICATION_ID, notification);
                return;
            } catch (RuntimeException ignored) {
            }
        }
        NotificationManager notifications = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notifications != null) notifications.notify(NOTIFICATION_ID, notification);
    }

    public final PendingIntent activityIntent() {
        Intent activity = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(this, NOTIFICATION_ID, activity,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public final PendingIntent controlIntent(String action, int requestCode) {
        return PendingIntent.getService(this, requestCode,
                new Intent(this, PlaybackKeepAliveService.class).setAction(action),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public final Notification buildNotification() {
        boolean active = playing && !paused;
        String text = statusText;
        if (sleepDeadline > 0L) {
            long left = Math.max(0L, sleepDeadline - android.os.SystemClock.elapsedRealtime());
            text = text + "（" + (left + 59999L) / 60000L + " 分钟后停止）";
        }
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(active ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(title.isEmpty() ? "好听" : title)
                .setContentText(text)
                .setContentIntent(activityIntent())
                .setOnlyAlertOnce(true)
                .setOngoing(active)
                .addAction(new Notification.Action.Builder(android.R.drawable.ic_media_previous, "上一首",
                        controlIntent(ACTION_PREVIOUS, 1)).build())
                .addAction(new Notification.Action.Builder(active ? android.R.drawable.ic_media_pause
                        : android.R.drawable.ic_media_play, active ? "暂停" : "播放",
                        controlIntent(ACTION_TOGGLE, 2)).build())
                .addAction(new Notification.Action.Builder(android.R.drawable.ic_media_next, "下一首",
                        controlIntent(ACTION_NEXT, 3)).build())
                .addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel, "停止",
                        controlIntent(ACTION_STOP, 4)).build());
        if (mediaSession != null) {
            builder.setStyle(new Notification.MediaStyle()
                    .setMediaSession(mediaSession.getSessionToken())
                    .setShowActionsInCompactView(0, 1, 2));
        }
        return builder.build();
    }

    public final void updateMediaSession() {
        MediaSession s = mediaSession;
        if (s == null) return;
        boolean active = playing && !paused;
        s.setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title.isEmpty() ? "好听" : title)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, getDurationMs())
                .build());
        int state = player == null && localPlayer == null ? (resolving || authPending ? PlaybackState.STATE_CONNECTING : PlaybackState.STATE_STOPPED)
                : active ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
        s.setPlaybackState(new PlaybackState.Builder()
                .setActions(ACTIONS)
                .setState(state, Math.max(0, currentPosition()), active ? 1f : 0f)
                .build());
    }

    /** Rebuilds the notification in place (only while it is shown). */
    public final void updateNotification() {
        if (destroyed) return;
        updateMediaSession();
        if (!noticeShown) return;
        NotificationManager notifications = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notifications == null) return;
        try {
            notifications.notify(NOTIFICATION_ID, buildNotification());
        } catch (RuntimeException ignored) {
        }
    }
}
