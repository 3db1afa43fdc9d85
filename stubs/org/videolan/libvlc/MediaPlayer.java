// Stand-in for LibVLC Android 3.x org.videolan.libvlc.MediaPlayer. The real player decodes through
// native libraries the JVM host cannot load; this one opens the input (file, content Uri or http
// answer), then runs a playback clock over the media's probed length and sends libvlc's events in
// libvlc's order: Opening, Buffering 100, Playing, Vout, ... Paused, Stopped, EndReached or
// EncounteredError. It decodes nothing, so stream output (":sout=...", transcoding) ends in
// EncounteredError, as libvlc does when its output chain cannot be built.
package org.videolan.libvlc;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.videolan.libvlc.interfaces.AbstractVLCEvent;

public final class MediaPlayer {

    public static final class Event extends AbstractVLCEvent {
        public static final int MediaChanged = 0x100;
        public static final int Opening = 0x102;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int LengthChanged = 0x111;
        public static final int Vout = 0x112;

        public Event(int type, long arg1, float argf1) {
            super(type, arg1, argf1);
        }

        public int getVoutCount() {
            return (int) arg1;
        }

        public float getBuffering() {
            return argf1;
        }

        public long getTimeChanged() {
            return arg1;
        }

        public long getLengthChanged() {
            return arg1;
        }
    }

    public interface EventListener extends AbstractVLCEvent.Listener<Event> {
    }

    // libvlc_state_t values.
    public static final int STATE_NOTHING = 0;
    public static final int STATE_OPENING = 1;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_STOPPED = 5;
    public static final int STATE_ENDED = 6;
    public static final int STATE_ERROR = 7;

    // Events leave on their own thread, as libvlc's come from its native event thread, so a
    // listener may wait for them on any thread without blocking their delivery.
    public static final ScheduledExecutorService events = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "libvlc-events");
        thread.setDaemon(true);
        return thread;
    });

    public final LibVLC libVLC;
    public Media media;
    public volatile EventListener listener;
    public int state = STATE_NOTHING;
    // Each play/stop/seek starts a new run; work scheduled for an older run is dropped.
    public int run;
    // Playback clock: position at clockStart (ms, from System.nanoTime) while playing.
    public long position;
    public long clockStart;
    public long length;
    public int voutCount;
    public int volume = 100;
    public boolean released;
    public ScheduledFuture<?> endTimer;

    public MediaPlayer(LibVLC libVLC) {
        if (libVLC == null || libVLC.released) throw new IllegalStateException("LibVLC is released");
        this.libVLC = libVLC;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public synchronized void setMedia(Media media) {
        if (released) throw new IllegalStateException("MediaPlayer is released");
        if (media != null && !media.retain()) throw new IllegalStateException("Media is released");
        stopLocked(false);
        if (this.media != null) this.media.release();
        this.media = media;
        state = STATE_NOTHING;
        send(Event.MediaChanged, 0L, 0f);
    }

    public synchronized void play() {
        if (released || media == null) return;
        if (state == STATE_PLAYING || state == STATE_OPENING) return;
        if (state == STATE_PAUSED) {
            state = STATE_PLAYING;
            clockStart = System.nanoTime();
            send(Event.Playing, 0L, 0f);
            scheduleEnd();
            return;
        }
        state = STATE_OPENING;
        position = 0L;
        final int thisRun = ++run;
        final Media opened = media;
        send(Event.Opening, 0L, 0f);
        events.execute(() -> open(thisRun, opened));
    }

    // Runs on the event thread: the input is opened there, outside the caller's thread.
    public void open(int thisRun, Media opened) {
        boolean ok = !opened.hasOption(":sout") && opened.openInput();
        long probed = ok ? opened.probeLength() : 0L;
        synchronized (this) {
            if (released || run != thisRun || media != opened || state != STATE_OPENING) return;
            if (!ok) {
                state = STATE_ERROR;
                send(Event.EncounteredError, 0L, 0f);
                return;
            }
            length = probed;
            if (length > 0L) send(Event.LengthChanged, length, 0f);
            send(Event.Buffering, 0L, 100f);
            state = STATE_PLAYING;
            clockStart = System.nanoTime();
            send(Event.Playing, 0L, 0f);
            if (!libVLC.hasOption("--no-video") && !opened.hasOption(":no-video")) {
                voutCount = 1;
                send(Event.Vout, voutCount, 0f);
            }
            scheduleEnd();
        }
    }

    public synchronized void pause() {
        if (released || state != STATE_PLAYING) return;
        position = currentPosition();
        state = STATE_PAUSED;
        cancelEnd();
        send(Event.Paused, 0L, 0f);
    }

    public synchronized void stop() {
        if (released) return;
        stopLocked(true);
    }

    public void stopLocked(boolean notify) {
        cancelEnd();
        run++;
        boolean active = state == STATE_OPENING || state == STATE_PLAYING || state == STATE_PAUSED;
        position = 0L;
        if (state != STATE_NOTHING) state = STATE_STOPPED;
        if (voutCount > 0) {
            voutCount = 0;
            if (notify) send(Event.Vout, 0L, 0f);
        }
        if (active && notify) send(Event.Stopped, 0L, 0f);
    }

    public synchronized boolean isPlaying() {
        return state == STATE_PLAYING;
    }

    public synchronized int getPlayerState() {
        return state;
    }

    /** Current time in ms; -1 while no input is open, as libvlc answers. */
    public synchronized long getTime() {
        if (state != STATE_PLAYING && state != STATE_PAUSED && state != STATE_ENDED) return -1L;
        return currentPosition();
    }

    /** Seeks within the open input; ignored while none is open, as in libvlc. */
    public synchronized void setTime(long time) {
        if (released || (state != STATE_PLAYING && state != STATE_PAUSED)) return;
        long target = Math.max(0L, time);
        if (length > 0L) target = Math.min(target, length);
        position = target;
        clockStart = System.nanoTime();
        send(Event.TimeChanged, position, 0f);
        if (state == STATE_PLAYING) scheduleEnd();
    }

    /** Length in ms; 0 when the input does not tell it, -1 while none is open. */
    public synchronized long getLength() {
        if (state == STATE_NOTHING || state == STATE_STOPPED || state == STATE_OPENING || state == STATE_ERROR) return -1L;
        return length;
    }

    /** 0..200 as libvlc takes it; returns 0 when set, -1 when refused. */
    public synchronized int setVolume(int volume) {
        if (released || volume < 0 || volume > 200) return -1;
        this.volume = volume;
        return 0;
    }

    /** The video output goes with the views; a shown picture is reported gone (Vout 0). */
    public synchronized void detachViews() {
        if (voutCount > 0) {
            voutCount = 0;
            send(Event.Vout, 0L, 0f);
        }
    }

    public synchronized void release() {
        if (released) return;
        stopLocked(false);
        released = true;
        listener = null;
        if (media != null) media.release();
        media = null;
    }

    public long currentPosition() {
        if (state != STATE_PLAYING) return position;
        long now = position + (System.nanoTime() - clockStart) / 1_000_000L;
        return length > 0L ? Math.min(now, length) : now;
    }

    // Only a known length ends playback; an unknown one (live) plays on until stopped.
    public void scheduleEnd() {
        cancelEnd();
        if (length <= 0L) return;
        final int thisRun = run;
        long remaining = Math.max(0L, length - currentPosition());
        endTimer = events.schedule(() -> {
            synchronized (MediaPlayer.this) {
                if (released || run != thisRun || state != STATE_PLAYING) return;
                if (currentPosition() < length) {
                    scheduleEnd();
                    return;
                }
                position = length;
                state = STATE_ENDED;
                send(Event.EndReached, 0L, 0f);
            }
        }, remaining, TimeUnit.MILLISECONDS);
    }

    public void cancelEnd() {
        if (endTimer != null) endTimer.cancel(false);
        endTimer = null;
    }

    // Delivered in order on the event thread; a listener set to null stops getting them.
    public void send(int type, long arg1, float argf1) {
        final Event event = new Event(type, arg1, argf1);
        events.execute(() -> {
            EventListener current = listener;
            if (current != null) current.onEvent(event);
        });
    }
}
