/*
 * Runs a foreground media service that lets media buttons, the media session and a notification
 * action drive a PlaybackController registered elsewhere. State is shared through public static
 * fields: a weak controller reference, a pending action and a generation counter. A start intent
 * runs the pending action only after audio focus is granted. Each handled start intent then shows
 * the notification and activates the session. Every intent is ignored unless its generation extra
 * equals the current counter. Releasing the controller or destroying the service bumps the counter
 * and tears down the session, wake lock, focus and foreground state.
 */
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
import android.os.PowerManager;
import android.view.KeyEvent;

import java.lang.ref.WeakReference;

/** Foreground service that exposes the novel reader to media controls. */
public final class NovelPlaybackService extends Service {
  /**
   * The service plays nothing itself; every command goes through this interface, and isAvailable
   * decides whether the controller counts as active.
   */
  public interface PlaybackController {
    boolean isAvailable();
    boolean isPlaying();
    String getTitle();
    void play();
    void pause();
    void skip(int delta);
    void showError(String message);
  }
  /**
   * Action of the notification button's intent; onStartCommand toggles play and pause for it
   * instead of taking the start path.
   */
  private static final String ACTION_CONTROL = "com.jalnevia.app.NOVEL_CONTROL";
  private static final String EXTRA_GENERATION = "generation";
  private static final String CHANNEL_ID = "jalnevia_novel";
  private static final int NOTIFICATION_ID = 1038;
  /**
   * Transport actions advertised in every PlaybackState; MediaCallback handles each of them.
   */
  private static final long ACTIONS = PlaybackState.ACTION_PLAY
      | PlaybackState.ACTION_PAUSE
      | PlaybackState.ACTION_PLAY_PAUSE
      | PlaybackState.ACTION_SKIP_TO_NEXT
      | PlaybackState.ACTION_SKIP_TO_PREVIOUS
      | PlaybackState.ACTION_STOP;
  public static NovelPlaybackService instance;
  public static Runnable pendingAction;
  /**
   * Incremented on every release or destroy; a notification built at generation 3 does nothing
   * once a release has moved it to 4.
   */
  public static long generation;
  /**
   * Held weakly so the service never keeps the controller alive; a collected or unavailable
   * controller reads as none.
   */
  public static WeakReference<PlaybackController> controller = new WeakReference<>(null);
  /**
   * Key code and down time of the last press acted on, used to drop a repeated delivery; -1 means
   * none.
   */
  public static long lastKeyDownTime = -1L;
  public static int lastKeyCode = -1;
  public MediaSession mediaSession;
  public AudioManager audioManager;
  public AudioFocusRequest focusRequest;
  public PowerManager.WakeLock wakeLock;
  public boolean hasAudioFocus;
  public final AudioFocusListener focusListener = new AudioFocusListener(this);

  @Override public IBinder onBind(Intent intent) {
    return null;
  }

  @Override public void onCreate() {
    super.onCreate();
    instance = this;
    audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    mediaSession = new MediaSession(this, "好追小说朗读");
    mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
    // Callbacks arrive on the main thread.
    mediaSession.setCallback(new MediaCallback(), new Handler(Looper.getMainLooper()));
    PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
    if (power != null) {
      wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "jalnevia:novel");
      // Not reference counted, so a single release frees the lock however many acquires preceded
      // it.
      wakeLock.setReferenceCounted(false);
    }
    NotificationManager notifications = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    notifications.createNotificationChannel(new NotificationChannel(
        CHANNEL_ID, "小说朗读", NotificationManager.IMPORTANCE_LOW));
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    PlaybackController active = getActiveController();
    // A null intent (a system restart) or a missing controller leaves nothing to serve, so the
    // service stops.
    if (intent == null || active == null) {
      stopSelf();
      return START_NOT_STICKY;
    }
    if (ACTION_CONTROL.equals(intent.getAction())) {
      // A button from an older notification carries an outdated generation and is ignored.
      if (intent.getLongExtra(EXTRA_GENERATION, -1L) == generation) {
        if (active.isPlaying()) active.pause(); else active.play();
      }
      return START_NOT_STICKY;
    }
    if (intent.getLongExtra(EXTRA_GENERATION, -1L) != generation) return START_NOT_STICKY;
    try {
      updateNotification();
      // With no work queued, the notification and session are shown without requesting audio
      // focus.
      if (pendingAction == null) {
        mediaSession.setActive(true);
        return START_NOT_STICKY;
      }
      if (!hasAudioFocus) {
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build())
            .setOnAudioFocusChangeListener(focusListener)
            .build();
        // A denied request throws and falls into the catch block below.
        if (audioManager.requestAudioFocus(focusRequest) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) throw new IllegalStateException();
        hasAudioFocus = true;
      }
      mediaSession.setActive(true);
      // The action is cleared before running, so it runs at most once.
      Runnable action = pendingAction;
      pendingAction = null;
      // Dropped if a different controller became active during the focus request.
      if (action != null && active == getActiveController()) action.run();
      // Refreshed because the action may have changed the playing state.
      updateNotification();
    } catch (Exception error) {
      pendingAction = null;
      active.showError("无法取得朗读音频控制，请停止其他播放后重试。");
      releaseController(active);
    }
    return START_NOT_STICKY;
  }

  @Override public void onDestroy() {
    try {
      // Shared state is cleared before pause runs, so pause sees no active controller.
      if (instance == this) {
        PlaybackController active = controller.get();
        controller.clear();
        pendingAction = null;
        generation++;
        instance = null;
        if (active != null) active.pause();
      }
    } catch (RuntimeException ignored) {
    } finally {
      // Runs even when pause throws.
      releaseResources();
      super.onDestroy();
    }
  }

  public static void releaseController(PlaybackController dyingController) {
    // A controller that no longer owns the slot cannot tear down a newer one's session.
    if (controller.get() != dyingController) return;
    pendingAction = null;
    generation++;
    controller.clear();
    lastKeyDownTime = -1L;
    lastKeyCode = -1;
    NovelPlaybackService service = instance;
    if (service != null) {
      // Cleared before stopSelf, so the following onDestroy sees instance != this and skips
      // clearing shared state again.
      instance = null;
      service.releaseResources();
      service.stopSelf();
    }
  }

  /** Releases the media session, wake lock, audio focus and foreground state. */
  public void releaseResources() {
    // Fields are nulled before the calls, so a second call finds nothing left to release.
    MediaSession session = mediaSession;
    PowerManager.WakeLock lock = wakeLock;
    AudioManager manager = audioManager;
    AudioFocusRequest request = focusRequest;
    mediaSession = null;
    wakeLock = null;
    audioManager = null;
    focusRequest = null;
    hasAudioFocus = false;
    if (session != null) {
      try { session.setActive(false); } catch (RuntimeException ignored) {}
      try { session.release(); } catch (RuntimeException ignored) {}
    }
    if (lock != null) {
      boolean held;
      // If the check fails, the lock is assumed held and a release is attempted.
      try { held = lock.isHeld(); } catch (RuntimeException ignored) { held = true; }
      if (held) try { lock.release(); } catch (RuntimeException ignored) {}
    }
    if (manager != null) {
      try {
        // Uses the request-based abandon when a request was built, otherwise the listener-based
        // call.
        if (request != null) manager.abandonAudioFocusRequest(request);
        else manager.abandonAudioFocus(focusListener);
      } catch (RuntimeException ignored) {}
    }
    // Passing true also removes the notification.
    try { stopForeground(true); } catch (RuntimeException ignored) {}
  }

  public static boolean handleMediaKey(KeyEvent event) {
    PlaybackController active = getActiveController();
    if (active == null || event == null) return false;
    int key = event.getKeyCode();
    // Recognized media keys are always consumed; they act once on key-up and
    // repeated deliveries of the same press are ignored.
    if (key != KeyEvent.KEYCODE_HEADSETHOOK && key != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
        && key != KeyEvent.KEYCODE_MEDIA_PLAY && key != KeyEvent.KEYCODE_MEDIA_PAUSE
        && key != KeyEvent.KEYCODE_MEDIA_STOP
        && key != KeyEvent.KEYCODE_MEDIA_NEXT && key != KeyEvent.KEYCODE_MEDIA_PREVIOUS) return false;
    // Down events, cancelled presses and auto-repeats are consumed without acting.
    if (event.getAction() != KeyEvent.ACTION_UP || event.isCanceled()
        || event.getRepeatCount() != 0) return true;
    // A second ACTION_UP with the same key and down time is the same press delivered again.
    if (lastKeyCode == key && lastKeyDownTime == event.getDownTime()) return true;
    lastKeyCode = key; lastKeyDownTime = event.getDownTime();
    if (key == KeyEvent.KEYCODE_MEDIA_NEXT) active.skip(1);
    else if (key == KeyEvent.KEYCODE_MEDIA_PREVIOUS) active.skip(-1);
    else if (key == KeyEvent.KEYCODE_MEDIA_PAUSE || key == KeyEvent.KEYCODE_MEDIA_STOP) active.pause();
    else {
      boolean playing = active.isPlaying();
      // PLAY only starts playback; HEADSETHOOK and PLAY_PAUSE toggle it.
      if (key == KeyEvent.KEYCODE_MEDIA_PLAY) {
        if (!playing) active.play();
      } else if (playing) { active.pause(); }
      else active.play();
    }
    return true;
  }

  public static PlaybackController getActiveController() {
    PlaybackController active = controller.get();
    // An unavailable controller is treated as absent.
    return active == null || !active.isAvailable() ? null : active;
  }

  public void updateNotification() {
    PlaybackController active = getActiveController();
    if (active == null) return;
    boolean playing = active.isPlaying();
    mediaSession.setMetadata(new MediaMetadata.Builder()
        .putString(MediaMetadata.METADATA_KEY_TITLE, active.getTitle())
        .putString(MediaMetadata.METADATA_KEY_ARTIST, "阅读").build());
    mediaSession.setPlaybackState(new PlaybackState.Builder()
        .setActions(ACTIONS)
        .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
            PlaybackState.PLAYBACK_POSITION_UNKNOWN, playing ? 1f : 0f)
        .build());
    Intent activityIntent = new Intent(this, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent contentIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, activityIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // The fixed request code plus FLAG_UPDATE_CURRENT replaces the earlier intent's extras, so the
    // button always carries the latest generation.
    PendingIntent controlIntent = PendingIntent.getService(this, NOTIFICATION_ID,
        new Intent(this, NovelPlaybackService.class).setAction(ACTION_CONTROL)
            .putExtra(EXTRA_GENERATION, generation),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // The notification is ongoing only while playing; compact view shows action 0, its only
    // action.
    Notification notification = new Notification.Builder(this, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_media_play)
        .setContentTitle(active.getTitle()).setContentText(playing ? "正在朗读" : "朗读已停止")
        .setContentIntent(contentIntent).setOnlyAlertOnce(true).setOngoing(playing)
        .addAction(playing ? android.R.drawable.ic_media_pause
                : android.R.drawable.ic_media_play,
            playing ? "停止" : "朗读", controlIntent)
        .setStyle(new Notification.MediaStyle()
            .setMediaSession(mediaSession.getSessionToken())
            .setShowActionsInCompactView(0))
        .build();
    // API 29 and later take a foreground service type, here media playback.
    if (Build.VERSION.SDK_INT >= 29) {
      startForeground(NOTIFICATION_ID, notification,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    } else startForeground(NOTIFICATION_ID, notification);
    // The wake lock is held exactly while the controller reports playing.
    if (wakeLock != null) {
      if (playing && !wakeLock.isHeld()) wakeLock.acquire();
      else if (!playing && wakeLock.isHeld()) wakeLock.release();
    }
  }
}
