// Stand-in for Media3's ExoPlayer (androidx.media3.exoplayer.ExoPlayer / ExoPlayerImpl). The real
// player decodes through MediaCodec renderers; this plain one decodes nothing. It does what the
// player does before and around decoding: opens the media (a file, a content Uri, or an http(s)
// address whose status it checks; the bytes of a content Uri or an address are read for their
// length, and refused when none of its readers takes them; an HLS playlist is read to learn whether
// it is live and how long it is), moves through IDLE, BUFFERING, READY and ENDED, runs a playback
// clock over the known duration, reports the first frame and then each released frame of a video,
// and reports open failures with Media3's error codes. Listeners hear it on the thread that
// created the player, as in Media3; the opening runs on the player's own thread.
package app.callback;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import http.HttpException;
import media.CodeException;
import media.PlaybackEvents;

public final class PlayerHolder implements PlaybackEvents {
    // Frames of a playing video are released at 25 per second.
    public static final long FRAME_INTERVAL_MS = 40L;

    // Players made in this process (Media3's player class has a static its release-timeout event
    // reads: ai.onnxruntime.providers.c_2 kind 3).
    public static int counter;

    public final Context context;
    public final Handler eventHandler;
    public final ExecutorService loader = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "ExoPlayer:Playback");
        thread.setDaemon(true);
        return thread;
    });
    public final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    public final CopyOnWriteArrayList<w.b_2> analyticsListeners = new CopyOnWriteArrayList<>();
    public volatile m0.m_2 frameListener;
    // Where HLS requests go when set (the app's HlsDataSourceFactory): playlists as data type 4,
    // media segments as 1; otherwise plain HTTP.
    public selector.SourceSelector hlsSources;

    public String url;
    public Map<String, String> requestHeaders = new HashMap<>();
    public int state = STATE_IDLE;
    public boolean playWhenReady;
    public float volume = 1f;
    public CodeException playerError;
    // Each prepare/stop/release starts a new load; results of an older one are dropped.
    public int load;
    public long duration = TIME_UNSET;
    public boolean live;
    public boolean video;
    // The video track's format as far as it is known (its MIME type from a local file's probe).
    public m.k_2 videoFormat = new m.k_2(null);
    public boolean firstFrameReported;
    public long position;
    // SystemClock.elapsedRealtime() when position was taken, the clock Media3 plays by.
    public long clockStart;
    public boolean released;
    // MediaMetadata of what plays (ExoPlayerImpl.mediaMetadata); nothing fills it in here.
    public analytics.MediaInfo mediaInfo = new analytics.MediaInfo();

    /** ExoPlayerImpl.ComponentListener: the listener the player gives its parts, outer = the player. */
    public static final class InternalListener {
        public final PlayerHolder outer;

        public InternalListener(PlayerHolder outer) {
            this.outer = outer;
        }
    }

    public PlayerHolder(Context context) {
        counter++;
        this.context = context == null ? null : context.getApplicationContext();
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        eventHandler = new Handler(looper);
    }

    @Override
    public void addListener(Listener listener) {
        if (listener != null) listeners.addIfAbsent(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** Decoder events; a player without decoders has none to report. */
    public void addAnalyticsListener(w.b_2 listener) {
        if (listener != null) analyticsListeners.addIfAbsent(listener);
    }

    public void removeAnalyticsListener(w.b_2 listener) {
        analyticsListeners.remove(listener);
    }

    public void setVideoFrameMetadataListener(m0.m_2 listener) {
        frameListener = listener;
    }

    /** The data sources HLS playlists and segments are read through (Media3's HlsMediaSource.Factory). */
    public synchronized void setHlsDataSourceFactory(selector.SourceSelector sources) {
        hlsSources = sources;
    }

    /** The media to play next, with the headers its requests carry (User-Agent, Referer, ...). */
    public synchronized void setMediaItem(String url, Map<String, String> headers) {
        checkNotReleased();
        stopInternal(false);
        position = 0L;
        this.url = url;
        this.requestHeaders = headers == null ? new HashMap<>() : new HashMap<>(headers);
    }

    public synchronized void prepare() {
        checkNotReleased();
        if (url == null || state != STATE_IDLE) return;
        playerError = null;
        final int thisLoad = ++load;
        final String target = url;
        final Map<String, String> headers = requestHeaders;
        final selector.SourceSelector sources = hlsSources;
        setState(STATE_BUFFERING);
        loader.execute(() -> open(thisLoad, target, headers, sources));
    }

    public synchronized void setPlayWhenReady(boolean play) {
        if (released || playWhenReady == play) return;
        if (state == STATE_READY) {
            position = positionNow();
            clockStart = SystemClock.elapsedRealtime();
        }
        playWhenReady = play;
        if (state == STATE_READY && play) startClock();
    }

    public void play() {
        setPlayWhenReady(true);
    }

    public void pause() {
        setPlayWhenReady(false);
    }

    @Override
    public synchronized boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public synchronized int getPlaybackState() {
        return state;
    }

    public synchronized boolean isPlaying() {
        return state == STATE_READY && playWhenReady;
    }

    public synchronized CodeException getPlayerError() {
        return playerError;
    }

    public synchronized boolean isCurrentMediaItemLive() {
        return live;
    }

    @Override
    public synchronized long getCurrentPosition() {
        return positionNow();
    }

    @Override
    public synchronized long getDuration() {
        return duration;
    }

    /** Nothing is loaded ahead of the clock, except for a local file, which is all there. */
    public synchronized long getBufferedPosition() {
        if (state == STATE_IDLE) return 0L;
        if (isLocal(url) && duration != TIME_UNSET) return duration;
        return positionNow();
    }

    public synchronized int getBufferedPercentage() {
        if (duration == TIME_UNSET || duration <= 0L) return 0;
        return (int) Math.max(0L, Math.min(100L, getBufferedPosition() * 100L / duration));
    }

    public synchronized void seekTo(long positionMs) {
        if (released || url == null) return;
        long target = Math.max(0L, positionMs);
        if (duration != TIME_UNSET) target = Math.min(target, duration);
        position = target;
        clockStart = SystemClock.elapsedRealtime();
        if (state == STATE_ENDED && target < duration) setState(STATE_READY);
        if (state == STATE_READY && playWhenReady) startClock();
    }

    public synchronized void setVolume(float volume) {
        this.volume = Math.max(0f, Math.min(1f, volume));
    }

    public synchronized float getVolume() {
        return volume;
    }

    public synchronized void stop() {
        if (released) return;
        stopInternal(true);
    }

    public synchronized void release() {
        if (released) return;
        stopInternal(false);
        released = true;
        listeners.clear();
        analyticsListeners.clear();
        frameListener = null;
        eventHandler.removeCallbacksAndMessages(null);
        loader.shutdownNow();
    }

    // As in Media3, a stopped player keeps its media and position; prepare() opens it again.
    public void stopInternal(boolean notify) {
        load++;
        eventHandler.removeCallbacks(clockTick);
        position = positionNow();
        firstFrameReported = false;
        if (state != STATE_IDLE) {
            state = STATE_IDLE;
            if (notify) post(listener -> listener.onStateChanged(STATE_IDLE));
        }
    }

    public void checkNotReleased() {
        if (released) throw new IllegalStateException("Player is released");
    }

    // Runs on the player's thread.
    public void open(int thisLoad, String target, Map<String, String> headers, selector.SourceSelector sources) {
        long openedDuration = TIME_UNSET;
        boolean openedLive = false;
        boolean openedVideo = !isAudioName(target);
        String openedMime = null;
        CodeException failure = null;
        try {
            Uri uri = Uri.parse(target);
            String scheme = uri.getScheme() == null ? "file" : uri.getScheme().toLowerCase(Locale.ROOT);
            if (scheme.equals("http") || scheme.equals("https")) {
                // Media3 plays HLS from a .m3u8 address only: a plain .m3u list goes to the
                // progressive extractors once read, and none of them takes its text.
                if (uri.getPath() != null && uri.getPath().toLowerCase(Locale.ROOT).endsWith(".m3u")) {
                    fetch(target, headers, false);
                    throw new CodeException("None of the available extractors could read the stream.", null, CodeException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED);
                }
                String body = sources != null && isPlaylistName(target)
                        ? new String(readThrough(sources.create(DATA_TYPE_MANIFEST), target, headers, 4 << 20), StandardCharsets.UTF_8)
                        : fetch(target, headers, isPlaylistName(target));
                if (body != null) {
                    String playlistUrl = target;
                    // An HLS playlist: live unless it ends, and as long as its segments.
                    String media = body;
                    if (body.contains("#EXT-X-STREAM-INF")) {
                        String variant = firstUri(body);
                        if (variant == null) throw new CodeException("Empty master playlist", null, CodeException.ERROR_CODE_PARSING_MANIFEST_MALFORMED);
                        playlistUrl = new URL(new URL(target), variant).toString();
                        media = sources != null
                                ? new String(readThrough(sources.create(DATA_TYPE_MANIFEST), playlistUrl, headers, 4 << 20), StandardCharsets.UTF_8)
                                : fetch(playlistUrl, headers, true);
                        if (media == null) media = "";
                    }
                    if (!media.trim().startsWith("#EXTM3U")) {
                        throw new CodeException("Input does not start with the #EXTM3U header", null, CodeException.ERROR_CODE_PARSING_MANIFEST_MALFORMED);
                    }
                    openedLive = !media.contains("#EXT-X-ENDLIST");
                    if (!openedLive) openedDuration = playlistDurationMs(media);
                    // Buffering loads the first segment, through the app's sources when given.
                    String segment = firstUri(media);
                    if (sources != null && segment != null) {
                        readThrough(sources.create(DATA_TYPE_MEDIA), new URL(new URL(playlistUrl), segment).toString(), headers, 64 << 20);
                    }
                } else {
                    openedDuration = mediaDurationMs(target, headers);
                }
            } else if (scheme.equals("content")) {
                if (context == null) throw new FileNotFoundException(target);
                ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(uri, "r");
                if (fd == null) throw new FileNotFoundException(target);
                try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(fd)) {
                    openedDuration = mediaDurationMs(in, fd.getStatSize());
                }
            } else {
                String path = scheme.equals("file") ? uri.getPath() : target;
                File file = new File(path == null ? "" : path);
                if (!file.isFile()) throw new FileNotFoundException(file.getPath());
                if (!file.canRead()) throw new CodeException("No permission", null, CodeException.ERROR_CODE_IO_NO_PERMISSION);
                long probed = probeDurationMs(file);
                if (probed > 0L) openedDuration = probed;
                String videoMime = probeVideoMime(file);
                if (videoMime != null) {
                    openedVideo = !videoMime.isEmpty();
                    openedMime = videoMime.isEmpty() ? null : videoMime;
                }
            }
        } catch (CodeException e) {
            failure = e;
        } catch (HttpException e) {
            failure = new CodeException("Source error", e, CodeException.ERROR_CODE_IO_BAD_HTTP_STATUS);
        } catch (FileNotFoundException e) {
            failure = new CodeException("Source error", e, CodeException.ERROR_CODE_IO_FILE_NOT_FOUND);
        } catch (SocketTimeoutException e) {
            failure = new CodeException("Source error", e, CodeException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT);
        } catch (IOException e) {
            failure = new CodeException("Source error", e, CodeException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
        } catch (RuntimeException e) {
            failure = new CodeException("Unexpected runtime error", e, CodeException.ERROR_CODE_UNSPECIFIED);
        }
        synchronized (this) {
            if (released || thisLoad != load) return;
            if (failure != null) {
                final CodeException error = failure;
                playerError = error;
                state = STATE_IDLE;
                post(listener -> listener.onError(error));
                post(listener -> listener.onStateChanged(STATE_IDLE));
                return;
            }
            duration = openedDuration;
            live = openedLive;
            video = openedVideo;
            videoFormat = new m.k_2(openedMime);
            position = Math.min(position, duration == TIME_UNSET ? Long.MAX_VALUE : duration);
            clockStart = SystemClock.elapsedRealtime();
            setState(STATE_READY);
            if (playWhenReady) startClock();
        }
    }

    // C.DATA_TYPE_MEDIA, C.DATA_TYPE_MANIFEST
    public static final int DATA_TYPE_MEDIA = 1;
    public static final int DATA_TYPE_MANIFEST = 4;

    /** Reads url whole through source (at most limit bytes). */
    public static byte[] readThrough(source.Source dataSource, String url, Map<String, String> headers, int limit) throws IOException {
        try {
            dataSource.open(new s.j_2(Uri.parse(url), 0L, -1L, null, headers));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            int n;
            while ((n = dataSource.read(buffer, 0, buffer.length)) != source.Source.RESULT_END_OF_INPUT) {
                if (out.size() + n > limit) throw new IOException("Too large: " + url);
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            dataSource.close();
        }
    }

    /** GETs target; returns the body when it is read as a playlist, else null after the status check. */
    public static String fetch(String target, Map<String, String> headers, boolean readBody) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(8_000);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) throw new HttpException(code, connection.getResponseMessage(), target);
            String type = connection.getContentType() == null ? "" : connection.getContentType().toLowerCase(Locale.ROOT);
            if (!readBody && !type.contains("mpegurl")) return null;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                // A playlist is small; more than 4 MiB is not one.
                while ((n = in.read(buffer)) > 0 && out.size() < 4 << 20) out.write(buffer, 0, n);
                return out.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * How long the media at target is, read from the media as Media3's extractors read it: FLAC's
     * STREAMINFO (samples at its rate), an MP4's boxes (the movie's mvhd, through the MP4 box
     * reader) or an MP3's first frame header (its bit rate over the rest of the length: constant
     * bit rate, as without a Xing/VBRI header). TIME_UNSET for a length not known (a stream without
     * one); bytes none of these readers take are refused as Media3 refuses them (3003).
     */
    public static long mediaDurationMs(String target, Map<String, String> headers) throws IOException, CodeException {
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(8_000);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        try (InputStream in = connection.getInputStream()) {
            return mediaDurationMs(in, connection.getContentLengthLong());
        } finally {
            connection.disconnect();
        }
    }

    /** The same from the bytes of in, length of them (-1 when not known). */
    public static long mediaDurationMs(InputStream in, long length) throws IOException, CodeException {
        o0.StreamExtractorInput input = new o0.StreamExtractorInput(in, 0L, length);
        byte[] head = new byte[26];
        boolean whole;
        try {
            whole = input.k(head, 0, head.length, true);
        } catch (EOFException e) {
            whole = false;
        }
        input.g();
        // Fewer bytes than the head: none of the readers below takes them.
        if (whole && head[0] == 'f' && head[1] == 'L' && head[2] == 'a' && head[3] == 'C') {
            // STREAMINFO follows its block header: rate (20 bits), channels, depth, samples (36).
            long packed = 0L;
            for (int i = 18; i < 26; i++) packed = packed << 8 | (head[i] & 0xFF);
            long rate = packed >>> 44;
            long samples = packed & 0xFFFFFFFFFL;
            return rate > 0L && samples > 0L ? samples * 1000L / rate : TIME_UNSET;
        }
        i1.i_2 boxes = new i1.i_2();
        if (whole && boxes.e(input)) {
            input.g();
            final long[] durationUs = {TIME_UNSET};
            boxes.b(new o0.q_2() {
                @Override
                public void f() {
                }

                @Override
                public o0.n0_2 n(int id, int type) {
                    return new o0.m_2();
                }

                @Override
                public void v(o0.g0_2 seekMap) {
                    durationUs[0] = seekMap.getDurationUs();
                }
            });
            while (durationUs[0] == TIME_UNSET && boxes.f(input, null) == o0.o_2.RESULT_CONTINUE) {
                // Box by box until moov has given the movie's duration.
            }
            return durationUs[0] > 0L ? durationUs[0] / 1000L : TIME_UNSET;
        }
        input.g();
        // An ID3v2 tag (its size in 7-bit bytes) comes before the first frame.
        long start = head[0] == 'I' && head[1] == 'D' && head[2] == '3'
                ? 10 + ((head[6] & 0x7F) << 21 | (head[7] & 0x7F) << 14 | (head[8] & 0x7F) << 7 | (head[9] & 0x7F)) : 0;
        byte[] frame = new byte[4];
        boolean read = whole && input.skipFully((int) start, true) && input.readFully(frame, 0, 4, true);
        int version = (frame[1] >> 3) & 3;
        int index = (frame[2] >> 4) & 0xF;
        // Layer III only; MPEG-1 (version 3) has its own bit rates, MPEG-2 and 2.5 share theirs.
        if (!read || (frame[0] & 0xFF) != 0xFF || (frame[1] & 0xE0) != 0xE0 || ((frame[1] >> 1) & 3) != 1 || version == 1
                || index == 0 || index == 15) {
            throw new CodeException("None of the available extractors could read the stream.", null, CodeException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED);
        }
        int kbps = (version == 3 ? MPEG1_LAYER3_KBPS : MPEG2_LAYER3_KBPS)[index];
        return length <= start ? TIME_UNSET : (length - start) * 8L / kbps;
    }

    public static final int[] MPEG1_LAYER3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    public static final int[] MPEG2_LAYER3_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    public static String firstUri(String playlist) {
        for (String line : playlist.split("\n")) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty() && !trimmed.startsWith("#")) return trimmed;
        }
        return null;
    }

    public static long playlistDurationMs(String playlist) {
        double seconds = 0;
        for (String line : playlist.split("\n")) {
            String trimmed = line.trim();
            if (!trimmed.startsWith("#EXTINF:")) continue;
            String value = trimmed.substring(8);
            int comma = value.indexOf(',');
            if (comma >= 0) value = value.substring(0, comma);
            try {
                seconds += Double.parseDouble(value.trim());
            } catch (NumberFormatException ignored) {
                // A malformed segment duration counts as 0.
            }
        }
        return (long) (seconds * 1000.0);
    }

    public static boolean isPlaylistName(String url) {
        String path = url.toLowerCase(Locale.ROOT);
        int query = path.indexOf('?');
        if (query >= 0) path = path.substring(0, query);
        return path.endsWith(".m3u8") || path.endsWith(".m3u");
    }

    public static boolean isAudioName(String url) {
        String path = url.toLowerCase(Locale.ROOT);
        int query = path.indexOf('?');
        if (query >= 0) path = path.substring(0, query);
        return path.endsWith(".mp3") || path.endsWith(".m4a") || path.endsWith(".aac") || path.endsWith(".flac")
                || path.endsWith(".ogg") || path.endsWith(".opus") || path.endsWith(".wav") || path.endsWith(".amr");
    }

    public static boolean isLocal(String url) {
        if (url == null) return false;
        String scheme = Uri.parse(url).getScheme();
        return scheme == null || scheme.equalsIgnoreCase("file") || scheme.equalsIgnoreCase("content");
    }

    public static long probeDurationMs(File file) {
        MediaExtractor extractor = null;
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(file.getAbsolutePath());
            long durationUs = 0L;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                if (format != null && format.containsKey(MediaFormat.KEY_DURATION)) {
                    durationUs = Math.max(durationUs, format.getLong(MediaFormat.KEY_DURATION));
                }
            }
            return durationUs / 1000L;
        } catch (Exception | LinkageError e) {
            // No extractor for this file on this host: the duration stays unknown.
            return 0L;
        } finally {
            try { if (extractor != null) extractor.release(); } catch (Exception | LinkageError ignored) {}
        }
    }

    /** The first video track's MIME type, "" for a file without video, null when unknown. */
    public static String probeVideoMime(File file) {
        MediaExtractor extractor = null;
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(file.getAbsolutePath());
            if (extractor.getTrackCount() == 0) return null;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format == null ? null : format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) return mime;
            }
            return "";
        } catch (Exception | LinkageError e) {
            return null;
        } finally {
            try { if (extractor != null) extractor.release(); } catch (Exception | LinkageError ignored) {}
        }
    }

    public long positionNow() {
        if (state != STATE_READY || !playWhenReady) return position;
        long now = position + (SystemClock.elapsedRealtime() - clockStart);
        return duration == TIME_UNSET ? now : Math.min(now, duration);
    }

    public void setState(int newState) {
        if (state == newState) return;
        state = newState;
        post(listener -> listener.onStateChanged(newState));
    }

    public void startClock() {
        eventHandler.removeCallbacks(clockTick);
        eventHandler.post(clockTick);
    }

    // On the listeners' thread: the first frame, released frames, and the end of a known duration.
    public final Runnable clockTick = new Runnable() {
        @Override
        public void run() {
            m0.m_2 frames;
            m.k_2 format;
            long now;
            synchronized (PlayerHolder.this) {
                if (released || state != STATE_READY || !playWhenReady) return;
                now = positionNow();
                if (duration != TIME_UNSET && now >= duration) {
                    position = duration;
                    setState(STATE_ENDED);
                    return;
                }
                frames = video ? frameListener : null;
                format = videoFormat;
                if (video && !firstFrameReported) {
                    firstFrameReported = true;
                    post(Listener::onFirstFrame);
                }
            }
            if (frames != null) frames.d(now * 1000L, System.nanoTime(), format, null);
            eventHandler.postDelayed(this, FRAME_INTERVAL_MS);
        }
    };

    public interface Event {
        void send(Listener listener);
    }

    public void post(Event event) {
        eventHandler.post(() -> {
            for (Listener listener : listeners) event.send(listener);
        });
    }
}
