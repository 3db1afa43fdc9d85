import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;

    // ---- Volume keys (J25, J26): the
    // volume keys go through the clock's shortcuts. dispatchKeyEvent captures them;
    // VolumeKeyRunnable kind 0 reads the timer's volume-key actions (TimerPage 音量加键/音量减键)
    // off the main thread and KeyDispatchRunnable runs them; any other volume key (no dialog
    // open) gets the key owner's clock settings read (VolumeKeyRunnable kind 1) and comes to
    // InstallResult kind 11 -> handleVolumeShortcut: the 快捷键报时 gesture (long_up, long_down,
    // double_up, double_down) announces the time, everything else acts as the volume key does.

    /**
     * Volume keys are taken here (KeyDispatchRunnable hands back what is not a shortcut through
     * dispatchCapturedKey, which sets redispatchingKey, so that key passes through).
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        if (redispatchingKey || (code != KeyEvent.KEYCODE_VOLUME_UP && code != KeyEvent.KEYCODE_VOLUME_DOWN)) {
            return super.dispatchKeyEvent(event);
        }
        BackgroundExecutor.executor.execute(new VolumeKeyRunnable(this, new Checker(event, AccountStore.currentUserId(this)), 0));
        return true;
    }

    /** The latest key of the gesture in progress (kept in flight so the next key continues it); null when none. */
    public Checker volumeGestureKey;

    /** The gesture's timed steps: the long press at 1 s, a single tap resolved 450 ms after its release. */
    public final Runnable volumeKeyPoll = new Runnable() {
        @Override
        public void run() {
            pollVolumeGesture();
        }
    };

    /**
     * InstallResult kind 11: a volume key no timer shortcut took, with the clock settings of the
     * user it was pressed for (null when they could not be read). With 快捷键报时 on that key's
     * gesture the key is held back until the gesture is known (LongPressTracker); a press that
     * turns out not to be the gesture is an ordinary volume step. Keys of other settings, of
     * another login or of the other volume key act as usual.
     */
    public void handleVolumeShortcut(Checker key, ClockSettingsStore.ClockSettings settings) {
        if (key == null || !key.isValid()) return;
        KeyEvent event = key.event;
        boolean up = event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP;
        String gesture = settings == null ? "" : settings.shortcutAction;
        boolean shortcut = settings != null && "shortcut".equals(settings.manualMode)
                && ClockSettingsStore.isGestureMode(gesture) && key.key.equals(AccountStore.currentUserId(this))
                && gesture.endsWith(up ? "_up" : "_down");
        LongPressTracker tracker = volumeKeyTracker;
        if (!shortcut) {
            // A tap still waiting for its second press is a plain step before this key acts.
            if (tracker != null && tracker.pendingTapDelta != 0) stepVolume(tracker.pendingTapDelta);
            endVolumeGesture(key);
            dispatchCapturedKey(event);
            return;
        }
        if (tracker == null || !gesture.equals(tracker.activeLongKey)) tracker = volumeKeyTracker = new LongPressTracker(gesture);
        volumeGestureKey = key;
        int delta = up ? 1 : -1;
        int action = event.getAction();
        if (gesture.startsWith("long_")) {
            if (action == KeyEvent.ACTION_DOWN) {
                if (event.getRepeatCount() == 0 || tracker.expectedDelta == 0) {
                    tracker.expectedDelta = delta;
                    tracker.downUptime = event.getDownTime();
                    tracker.consumedByLongPress = false;
                    mainHandler.removeCallbacks(volumeKeyPoll);
                    mainHandler.postDelayed(volumeKeyPoll, 1000L);
                } else if (tracker.poll(event.getEventTime()) == 1) {
                    announceByShortcut();
                }
                // Held: the key stays in flight until its release.
                return;
            }
            if (action == KeyEvent.ACTION_UP && !tracker.consumedByLongPress) {
                // Released before the long press fired: the volume step the press meant.
                if (tracker.expectedDelta != 0 && tracker.poll(event.getEventTime()) == 1) announceByShortcut();
                else stepVolume(delta);
            }
            endVolumeGesture(key);
            return;
        }
        // double_up / double_down: acted on at each release.
        if (action == KeyEvent.ACTION_DOWN) return;
        if (action != KeyEvent.ACTION_UP) {
            endVolumeGesture(key);
            return;
        }
        if (tracker.pendingTapDelta == delta && event.getEventTime() - tracker.pendingTapUptime <= 450L) {
            tracker.pendingTapDelta = 0;
            tracker.pendingTapUptime = 0L;
            announceByShortcut();
            endVolumeGesture(key);
            return;
        }
        tracker.pendingTapDelta = delta;
        tracker.pendingTapUptime = event.getEventTime();
        mainHandler.removeCallbacks(volumeKeyPoll);
        mainHandler.postDelayed(volumeKeyPoll, 460L);
    }

    /** A timed step of the gesture: the long press fires, or a lone tap becomes its volume step. */
    public void pollVolumeGesture() {
        LongPressTracker tracker = volumeKeyTracker;
        if (tracker == null) return;
        int result = tracker.poll(SystemClock.uptimeMillis());
        if (result == 1) {
            // The release still comes and ends the gesture.
            announceByShortcut();
        } else if (result == 2 || result == 3) {
            stepVolume(result == 2 ? 1 : -1);
            endVolumeGesture(volumeGestureKey);
        } else if (tracker.pendingTapDelta != 0 || (tracker.expectedDelta != 0 && !tracker.consumedByLongPress)) {
            // Not due yet (the key's own time ran ahead of the handler's): looked at again shortly.
            mainHandler.postDelayed(volumeKeyPoll, 100L);
        }
    }

    /** The gesture is over: its timer stops and the key is no longer in flight (the next key starts anew). */
    public void endVolumeGesture(Checker key) {
        mainHandler.removeCallbacks(volumeKeyPoll);
        volumeKeyTracker = null;
        volumeGestureKey = null;
        finishKey(key);
    }

    /** One volume step of the media sound, with the system's volume panel, as the key itself gives. */
    public void stepVolume(int direction) {
        AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audio == null) return;
        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                direction > 0 ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
    }

    /** 快捷键报时: the time is announced now, as a shake does in 摇一摇报时 (ClockScheduler mode 2). */
    public void announceByShortcut() {
        ClockScheduler.scheduleAlarm(this, 2, System.currentTimeMillis());
    }
