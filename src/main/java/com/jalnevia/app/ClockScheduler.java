/*
 * Lets one spoken-clock announcement run at a time and tracks it until it ends. scheduleAlarm
 * builds an AlarmSession and asks the shared TriggerGate for permission. On success it stores the
 * session as activeSession, holds a partial wake lock and a 60-second timeout, and passes the
 * session to the single-thread executor as a ClockSyncTask. The is*-checks let later steps confirm
 * that the session is still current, that its user and generation are unchanged, that its context
 * is alive and that it started recently. releaseSession and cancelForContext undo the timeout,
 * wake lock, audio focus and gate state under the class lock, and buildAudioList turns the
 * session's time and settings into sound file paths.
 */
package com.jalnevia.app;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import app.util.MediaUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ClockScheduler {
    /**
     * Runs on the main looper; scheduleAlarm posts each session's timeout here and releaseSession
     * removes it.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Shared by all sessions; its own monitor guards its fields, and scheduleAlarm also holds the
     * class lock around tryAcquire so acquiring the gate and setting activeSession happen
     * together.
     */
    public static final TriggerGate triggerGate = new TriggerGate();

    /**
     * Stopped under its own lock when a session is cancelled for its context.
     */
    public static final AlarmPlaylistPlayer clockPlayback = new AlarmPlaylistPlayer();

    /**
     * A single worker thread, so preparation tasks run one after another in the order they are
     * submitted.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(4));

    /**
     * The session that holds the gate, or null; releaseSession acts only when passed this exact
     * instance, so a stale session cannot release a newer one.
     */
    public static AlarmSession activeSession;

    /**
     * Set only after focus was granted; abandonAudioFocus clears it and focusRequest, so a second
     * abandon returns at once.
     */
    public static AudioManager audioManager;

    public static AudioFocusRequest focusRequest;

    // Focus changes are ignored; focus is only held while the clock speaks.
    public static final AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> {
    };

    /**
     * Ends the active session only when it was started from this exact context instance. Playback
     * stops first, then the session is released with its dismissed flag as preserveLastKey and
     * with the trigger recorded, which starts the one-second cooldown. If the session is gone by
     * the second read, focus and the gate are reset by hand with the same cooldown.
     */
    public static synchronized void cancelForContext(Context context) {
        AlarmSession session = activeSession;
        if (session != null && session.contextRef.get() == context) {
            synchronized (ClockScheduler.class) {
                AlarmSession current = activeSession;
                synchronized (clockPlayback.lock) {
                    clockPlayback.stop(false);
                }
                if (current != null) {
                    releaseSession(current, current.dismissed, true);
                } else {
                    abandonAudioFocus();
                    long now = System.currentTimeMillis();
                    synchronized (triggerGate) {
                        triggerGate.busy = false;
                        triggerGate.cooldownUntil = now + 1000L;
                    }
                }
            }
        }
    }

    /**
     * Returns without effect for a null context or mode 0. A refusal from the gate (busy, cooling
     * down, hour already announced, or too close to the full hour) drops the request silently.
     */
    public static void scheduleAlarm(Context context, int mode, long startTime) {
        if (context == null || mode == 0) {
            return;
        }
        AlarmSession session = new AlarmSession(context, mode, startTime);
        synchronized (ClockScheduler.class) {
            int status = triggerGate.tryAcquire(mode, session.dateKey, System.currentTimeMillis());
            // 1 means the gate was acquired for this session.
            if (status != 1) {
                return;
            }
            activeSession = session;
            try {
                // Any runtime failure while getting the wake lock or posting the timeout releases
                // the session with recordTrigger true, which clears busy and starts the cooldown.
                PowerManager powerManager = (PowerManager) session.appContext.getSystemService(Context.POWER_SERVICE);
                if (powerManager == null) {
                    throw new IllegalStateException("missing power service");
                }
                session.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "jalnevia:clock-prepare");
                // Not reference counted, so the single release in releaseSession frees the lock
                // however often it was acquired.
                session.wakeLock.setReferenceCounted(false);
                // The lock's own 60-second timeout matches the timeoutTask delay, so the device is
                // held awake for at most a minute by this lock.
                session.wakeLock.acquire(60000L);
                mainHandler.postDelayed(session.timeoutTask, 60000L);
            } catch (RuntimeException exception) {
                releaseSession(session, false, true);
                return;
            }
        }
        // Submitted after the class lock is let go, so slow preparation does not block
        // cancelForContext or releaseSession.
        executor.execute(new ClockSyncTask(session, 0));
    }

    /**
     * True while the current user id and SessionManager.generation still equal the values captured
     * when the session was built; a different user or a changed generation makes it false.
     */
    public static boolean isConfigMatching(AlarmSession session) {
        return session.key.equals(AccountStore.currentUserId(session.appContext))
            && session.version == SessionManager.generation;
    }

    /**
     * Activities count as alive until they are finishing or destroyed, and the service while it is
     * not destroyed and is still the current instance. Any other context counts as alive as long
     * as its weak reference holds.
     */
    public static boolean isContextAlive(AlarmSession session) {
        Context context = session.contextRef.get();
        if (context == null) {
            return false;
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        if (context instanceof JalneviaClockService) {
            JalneviaClockService service = (JalneviaClockService) context;
            return !service.destroyed && JalneviaClockService.instance == service;
        }
        return true;
    }

    /**
     * Sessions created without a content view always pass. Otherwise the captured view must still
     * be the first child of the activity's content frame, so a replaced layout fails the check.
     */
    public static boolean isViewAlive(AlarmSession session) {
        return !session.hasView
            || (session.viewRef.get() != null
            && session.viewRef.get() == findContentChild(session.contextRef.get()));
    }

    /**
     * Synchronized so that activeSession is read under the same class lock that scheduleAlarm and
     * releaseSession use to write it.
     */
    public static synchronized boolean isSessionValid(AlarmSession session) {
        return activeSession == session && isConfigMatching(session) && isContextAlive(session);
    }

    /**
     * Uses elapsedRealtime, so wall-clock changes do not matter. For example, a session started at
     * 1000 ms is fresh at 60999 but not at 61000, and it is fresh only while the default zone id
     * is still the one captured.
     */
    public static boolean isSessionFresh(AlarmSession session) {
        long now = SystemClock.elapsedRealtime();
        return now >= session.startElapsed
            && now - session.startElapsed < 60000L
            && session.zone.getID().equals(TimeZone.getDefault().getID());
    }

    /**
     * Does nothing unless the session is still active, which makes repeated calls harmless. With
     * recordTrigger set, the gate gets a one-second cooldown from now. Without it only busy is
     * cleared, and the hour key may be rolled back.
     */
    public static void releaseSession(AlarmSession session, boolean preserveLastKey, boolean recordTrigger) {
        synchronized (ClockScheduler.class) {
            if (activeSession != session) {
                return;
            }
            // Removed first so the timeout cannot fire for a session that is already released.
            mainHandler.removeCallbacks(session.timeoutTask);
            if (session.wakeLock != null && session.wakeLock.isHeld()) {
                session.wakeLock.release();
            }
            session.wakeLock = null;
            activeSession = null;
            abandonAudioFocus();
            if (recordTrigger) {
                recordTrigger(System.currentTimeMillis(), session.dateKey, preserveLastKey);
            } else {
                String dateKey = session.dateKey;
                synchronized (triggerGate) {
                    triggerGate.busy = false;
                    // An abandoned hourly session may run again for the same hour.
                    if (!preserveLastKey && dateKey != null && !dateKey.isEmpty()
                        && dateKey.equals(triggerGate.lastKey)) {
                        // Restores the key saved by tryAcquire, so tryAcquire stops returning 4
                        // for this hour.
                        triggerGate.lastKey = triggerGate.previousKey;
                    }
                }
            }
        }
    }

    /**
     * Both branches clear busy and set cooldownUntil to endTime plus one second. Without preserve,
     * a matching lastKey is also emptied so the same hour can be announced again after the
     * cooldown; previousKey is left unchanged.
     */
    public static synchronized void recordTrigger(long endTime, String key, boolean preserve) {
        if (!preserve) {
            synchronized (triggerGate) {
                if (key != null && !key.isEmpty() && key.equals(triggerGate.lastKey)) {
                    triggerGate.lastKey = "";
                }
                triggerGate.busy = false;
                triggerGate.cooldownUntil = endTime + 1000L;
            }
        } else {
            synchronized (triggerGate) {
                triggerGate.busy = false;
                triggerGate.cooldownUntil = endTime + 1000L;
            }
        }
    }

    /**
     * Asks for transient focus that lets other apps duck, tagged as speech media. On a grant it
     * keeps the manager so abandonAudioFocus can release focus later; on a refusal it drops the
     * request object and returns false.
     */
    public static synchronized boolean requestAudioFocus(AudioManager manager) {
        int result;
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build())
            .setOnAudioFocusChangeListener(focusListener)
            .build();
        result = manager.requestAudioFocus(focusRequest);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            audioManager = manager;
            return true;
        }
        focusRequest = null;
        return false;
    }

    public static synchronized void abandonAudioFocus() {
        if (audioManager == null) {
            return;
        }
        // Without a stored request object, falls back to the listener-based abandon call.
        if (focusRequest != null) {
            audioManager.abandonAudioFocusRequest(focusRequest);
        } else {
            audioManager.abandonAudioFocus(focusListener);
        }
        audioManager = null;
        focusRequest = null;
    }

    /**
     * Reads hour and minute in the zone the session captured, not the current default. Mode 1
     * plays only when the scheme is non-zero and the hour falls inside the window, and returns an
     * empty list otherwise. Mode 4 plays the scheme's hour files with no window, and any other
     * mode speaks the full time.
     */
    public static List<String> buildAudioList(AlarmSession session, ClockSettingsStore.ClockSettings settings) {
        Calendar calendar = Calendar.getInstance(session.zone);
        calendar.setTimeInMillis(session.startTime);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        boolean twelveHour = settings.twelveHour;
        int scheme = settings.scheme;
        if (session.mode == 1) {
            if (scheme != 0) {
                int startHour = settings.startHour;
                MediaUtils.checkHour(startHour);
                int endHour = settings.endHour;
                MediaUtils.checkHour(endHour);
                MediaUtils.checkHour(hour);
                // A window whose start lies after its end wraps past midnight.
                boolean inWindow = startHour <= endHour
                    ? hour >= startHour && hour <= endHour
                    : hour >= startHour || hour <= endHour;
                // For example, with start 22 and end 6, hours 23 and 3 are inside and 12 is
                // outside; with start 8 and end 20, both 8 and 20 are inside.
                if (inWindow) {
                    return MediaUtils.getHourSoundFiles(scheme, hour, twelveHour);
                }
            }
            return Collections.emptyList();
        } else if (session.mode == 4) {
            return MediaUtils.getHourSoundFiles(scheme, hour, twelveHour);
        } else {
            MediaUtils.checkHour(hour);
            if (minute < 0 || minute > 59) {
                throw new IllegalArgumentException("minute out of range");
            }
            // Copied into a new list so the minute file can be appended. At minute 0 only the hour
            // files are returned, while 7:05 adds 分/05.mp3.
            List<String> files = new ArrayList<>(MediaUtils.getTimeSoundFiles(hour, twelveHour));
            if (minute > 0) {
                files.add(String.format(Locale.US, "分/%02d.mp3", minute));
            }
            return files;
        }
    }

    /**
     * Compares field by field; manualMode and shortcutAction use equals, so on the first argument
     * neither may be null.
     */
    public static boolean isSameSettings(ClockSettingsStore.ClockSettings first, ClockSettingsStore.ClockSettings second) {
        return first.scheme == second.scheme
            && first.startHour == second.startHour
            && first.endHour == second.endHour
            && first.twelveHour == second.twelveHour
            && first.manualMode.equals(second.manualMode)
            && first.shortcutAction.equals(second.shortcutAction);
    }

    /**
     * Returns the first child of the activity's content frame, which is the root of its layout.
     * Returns null for a non-activity context, a missing frame or an empty one; this same lookup
     * both captures and later rechecks the session's view.
     */
    public static View findContentChild(Context context) {
        if (!(context instanceof Activity)) {
            return null;
        }
        View content = ((Activity) context).findViewById(android.R.id.content);
        if (content instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) content;
            return group.getChildCount() > 0 ? group.getChildAt(0) : null;
        }
        return null;
    }

    /**
     * lastKey is the hour key of the last accepted mode-1 trigger and previousKey the one before
     * it, kept for rollback. busy marks a running session, and cooldownUntil is the wall-clock
     * time in ms before which nothing may start.
     */
    public static final class TriggerGate {
        public String lastKey = "";
        public String previousKey = "";
        public boolean busy;
        public long cooldownUntil;

        // Returns 1 when acquired, 2 when busy, 3 while cooling down,
        // 4 for an hour already announced and 5 too close to the full hour.
        public final synchronized int tryAcquire(int mode, String key, long now) {
            // The duplicate-hour check comes before the busy check, so a repeat for the same hour
            // reports 4 even while another session runs.
            if (mode == 1
                && key != null
                && key.equals(lastKey)) {
                return 4;
            }
            if (busy) {
                return 2;
            }
            if (now < cooldownUntil) {
                return 3;
            }
            if (mode != 1) {
                // Gives milliseconds into the current local hour: the zone offset shifts UTC to
                // local time, and floorMod keeps the result non-negative. Non-hourly modes are
                // refused in the first and last 10 seconds of each hour; for example, 12:00:05
                // gives 5000 and returns 5.
                long elapsed = Math.floorMod(now + TimeZone.getDefault().getOffset(now), 3600000L);
                if (elapsed <= 10000L
                    || elapsed >= 3590000L) {
                    return 5;
                }
            }
            busy = true;
            if (mode == 1) {
                // Only mode 1 moves the keys, saving the old one so releaseSession can restore it.
                previousKey = lastKey;
                lastKey = key == null ? "" : key;
            }
            return 1;
        }
    }

    /**
     * Holds everything an announcement depends on, captured once in the constructor so later
     * checks can detect changes: user id, generation, zone and elapsed start. The starting context
     * and its content view are held weakly, so a session does not keep an activity alive.
     */
    public static final class AlarmSession {
        public final Context appContext;
        public final WeakReference<Context> contextRef;
        public final WeakReference<View> viewRef;
        public final boolean hasView;
        public final int mode;
        public final long startTime;
        public final TimeZone zone;
        public final String key;
        public final long version;
        public final long startElapsed;
        public final String dateKey;
        /**
         * Posted with a 60-second delay by scheduleAlarm and removed by releaseSession.
         */
        public final DelegatedActionRunnable timeoutTask = new DelegatedActionRunnable(this, 2);
        /**
         * Set under the class lock in scheduleAlarm and set back to null in releaseSession.
         */
        public PowerManager.WakeLock wakeLock;

        /**
         * Passed as preserveLastKey when cancelForContext releases this session.
         */
        public boolean dismissed;

        public boolean prepared;
        public ClockSettingsStore.ClockSettings settings;
        public AccountStore store;

        public AlarmSession(Context context, int mode, long startTime) {
            this.appContext = context.getApplicationContext();
            this.contextRef = new WeakReference<>(context);
            View hostView = findContentChild(context);
            this.viewRef = new WeakReference<>(hostView);
            this.hasView = hostView != null;
            this.mode = mode;
            this.startTime = startTime;
            this.zone = TimeZone.getDefault();
            this.key = AccountStore.currentUserId(appContext);
            this.version = SessionManager.generation;
            this.startElapsed = SystemClock.elapsedRealtime();
            if (mode == 1) {
                // The hour key is written as year-month-day-hour in the session's zone,
                // zero-padded, with the month shifted from Calendar's zero-based value.
                // TriggerGate compares it to refuse a second hourly announcement; other modes get
                // an empty key, which the key checks in recordTrigger and releaseSession skip.
                Calendar calendar = Calendar.getInstance(zone == null ? TimeZone.getDefault() : zone);
                calendar.setTimeInMillis(startTime);
                this.dateKey = String.format(Locale.US, "%04d-%02d-%02d-%02d",
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY));
            } else {
                this.dateKey = "";
            }
        }
    }
}
