// Stand-in for LibVLC Android 3.x org.videolan.libvlc.MediaPlayer. The real player decodes through
// native libraries the JVM host cannot load; this one opens the input (file, content Uri or http
// answer), then runs a playback clock over the media's probed length and sends libvlc's events in
// libvlc's order: Opening, Buffering 100, Playing, Vout, ... Paused, Stopped, EndReached or
// EncounteredError (at once for bytes none of Media.probeLength's readers takes). It decodes
// nothing. Stream output (":sout=") is carried out only for the one
// chain it can honour, #transcode{acodec=mp3|mpga,ab,channels,samplerate}:standard{access=file,
// mux=raw,dst='...'}: it writes silent MPEG-1 Layer III frames (the requested bit rate, rate and
// channels, no audio from the input) to dst for the input's declared length (Media.containerLength),
// paced at SOUT_SPEED times real time with the clock, then EndReached; any other chain, or an input
// of unknown length, ends in EncounteredError, as libvlc does when its output chain cannot be built.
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
    // How many media milliseconds pass per real one: 1 when playing, SOUT_SPEED when transcoding.
    public long speed = 1L;
    public static final long SOUT_SPEED = 10L;
    public Mp3Output output;
    public ScheduledFuture<?> writer;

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
        String sout = opened.optionValue(":sout=");
        Mp3Output out = sout == null ? null : Mp3Output.parse(sout);
        boolean ok = (sout == null || out != null) && opened.openInput();
        long probed = !ok ? 0L : out != null ? opened.containerLength() : opened.probeLength();
        synchronized (this) {
            if (released || run != thisRun || media != opened || state != STATE_OPENING) return;
            // An input no demuxer takes fails as libvlc's does, before anything plays.
            if (!ok || probed < 0L || (out != null && (probed <= 0L || !out.open()))) {
                state = STATE_ERROR;
                send(Event.EncounteredError, 0L, 0f);
                return;
            }
            length = probed;
            if (length > 0L) send(Event.LengthChanged, length, 0f);
            send(Event.Buffering, 0L, 100f);
            state = STATE_PLAYING;
            clockStart = System.nanoTime();
            speed = out != null ? SOUT_SPEED : 1L;
            output = out;
            send(Event.Playing, 0L, 0f);
            if (out != null) {
                writer = events.scheduleWithFixedDelay(() -> {
                    synchronized (MediaPlayer.this) {
                        if (run == thisRun && output == out && !out.write(currentPosition())) fail();
                    }
                }, 100L, 100L, TimeUnit.MILLISECONDS);
            }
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
        closeOutput();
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
        long now = position + (System.nanoTime() - clockStart) / 1_000_000L * speed;
        return length > 0L ? Math.min(now, length) : now;
    }

    // Only a known length ends playback; an unknown one (live) plays on until stopped.
    public void scheduleEnd() {
        cancelEnd();
        if (length <= 0L) return;
        final int thisRun = run;
        long remaining = Math.max(0L, length - currentPosition()) / speed;
        endTimer = events.schedule(() -> {
            synchronized (MediaPlayer.this) {
                if (released || run != thisRun || state != STATE_PLAYING) return;
                if (currentPosition() < length) {
                    scheduleEnd();
                    return;
                }
                position = length;
                // The output is complete (every frame up to the end) before the end is told.
                if (output != null && !output.write(length)) {
                    fail();
                    return;
                }
                closeOutput();
                state = STATE_ENDED;
                send(Event.EndReached, 0L, 0f);
            }
        }, remaining, TimeUnit.MILLISECONDS);
    }

    public void cancelEnd() {
        if (endTimer != null) endTimer.cancel(false);
        endTimer = null;
    }

    public void fail() {
        cancelEnd();
        closeOutput();
        state = STATE_ERROR;
        send(Event.EncounteredError, 0L, 0f);
    }

    public void closeOutput() {
        if (writer != null) writer.cancel(false);
        writer = null;
        if (output != null) output.close();
        output = null;
        speed = 1L;
    }

    /**
     * The one stream output chain this stand-in carries out (see the file's header): MPEG-1 Layer
     * III frames with zero side information (silence), at a bit rate, 32/44.1/48 kHz and one or
     * two channels, written to a file as the clock passes over the input.
     */
    public static final class Mp3Output {
        static final int[] BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        static final int[] RATES = {44100, 48000, 32000};
        public final String path;
        public final int bitrateIndex;
        public final int rateIndex;
        public final int channels;
        public java.io.OutputStream stream;
        public long frames;

        Mp3Output(String path, int bitrateIndex, int rateIndex, int channels) {
            this.path = path;
            this.bitrateIndex = bitrateIndex;
            this.rateIndex = rateIndex;
            this.channels = channels;
        }

        /** The chain of a ":sout=" option, or null when it is not one this stand-in can carry out. */
        public static Mp3Output parse(String sout) {
            java.util.regex.Matcher chain = java.util.regex.Pattern
                    .compile("#transcode\\{([^}]*)\\}:standard\\{(.*)\\}").matcher(sout.trim());
            if (!chain.matches()) return null;
            java.util.Map<String, String> transcode = new java.util.HashMap<>();
            for (String pair : chain.group(1).split(",")) {
                int eq = pair.indexOf('=');
                if (eq > 0) transcode.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
            String standard = chain.group(2);
            java.util.regex.Matcher dst = java.util.regex.Pattern.compile("dst='((?:\\\\'|[^'])*)'").matcher(standard);
            String rest = standard.replaceAll("dst='(?:\\\\'|[^'])*'", "");
            if (!dst.find() || !rest.matches("(?:,?(?:access=file|mux=raw))*,?")) return null;
            String acodec = transcode.getOrDefault("acodec", "");
            if (!acodec.equals("mp3") && !acodec.equals("mpga")) return null;
            try {
                int bitrate = Integer.parseInt(transcode.getOrDefault("ab", "128"));
                int rate = Integer.parseInt(transcode.getOrDefault("samplerate", "44100"));
                int channels = Integer.parseInt(transcode.getOrDefault("channels", "2"));
                int b = java.util.Arrays.binarySearch(BITRATES, bitrate);
                int r = rate == 44100 ? 0 : rate == 48000 ? 1 : rate == 32000 ? 2 : -1;
                if (b <= 0 || r < 0 || channels < 1 || channels > 2) return null;
                return new Mp3Output(dst.group(1).replace("\\'", "'"), b, r, channels);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        public boolean open() {
            try {
                stream = new java.io.BufferedOutputStream(new java.io.FileOutputStream(path));
                return true;
            } catch (java.io.IOException e) {
                return false;
            }
        }

        /** Writes the frames that cover the input up to ms (1152 samples each); false on a write error. */
        public boolean write(long ms) {
            long bitrate = BITRATES[bitrateIndex] * 1000L, rate = RATES[rateIndex];
            long until = (ms * rate / 1000L + 1151L) / 1152L;
            try {
                for (; frames < until; frames++) {
                    // Frame lengths alternate by the padding slot so the stream keeps the exact bit rate.
                    long size = 144L * bitrate * (frames + 1) / rate - 144L * bitrate * frames / rate;
                    boolean padded = size > 144L * bitrate / rate;
                    byte[] frame = new byte[(int) size];
                    frame[0] = (byte) 0xFF;
                    frame[1] = (byte) 0xFB;
                    frame[2] = (byte) (bitrateIndex << 4 | rateIndex << 2 | (padded ? 2 : 0));
                    frame[3] = (byte) (channels == 1 ? 0xC0 : 0x00);
                    stream.write(frame);
                }
                stream.flush();
                return true;
            } catch (java.io.IOException | RuntimeException e) {
                return false;
            }
        }

        public void close() {
            try {
                if (stream != null) stream.close();
            } catch (java.io.IOException ignored) {
            }
            stream = null;
        }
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
