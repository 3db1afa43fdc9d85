// Stand-in for LibVLC Android 3.x org.videolan.libvlc.Media: a media location with its per-media
// options, reference counted like the real one (setMedia retains it, release drops a reference).
package org.videolan.libvlc;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.callback.PlayerHolder;

public final class Media {
    public final LibVLC libVLC;
    public final Uri uri;
    public final List<String> options = new ArrayList<>();
    public int refCount = 1;

    public Media(LibVLC libVLC, Uri uri) {
        if (libVLC == null || libVLC.released) throw new IllegalStateException("LibVLC is released");
        if (uri == null) throw new IllegalArgumentException("uri is null");
        this.libVLC = libVLC;
        this.uri = uri;
    }

    public Media(LibVLC libVLC, String path) {
        this(libVLC, Uri.fromFile(new File(path)));
    }

    // Options such as ":no-video" or ":sout=..." apply to this media only.
    public synchronized void addOption(String option) {
        if (option != null) options.add(option);
    }

    public synchronized boolean hasOption(String prefix) {
        for (String option : options) if (option.startsWith(prefix)) return true;
        return false;
    }

    /** The value of the last option starting with prefix (":sout="), or null when there is none. */
    public synchronized String optionValue(String prefix) {
        String value = null;
        for (String option : options) if (option.startsWith(prefix)) value = option.substring(prefix.length());
        return value;
    }

    public synchronized boolean retain() {
        if (refCount <= 0) return false;
        refCount++;
        return true;
    }

    public synchronized void release() {
        if (refCount > 0) refCount--;
    }

    public synchronized boolean isReleased() {
        return refCount <= 0;
    }

    /**
     * Opens the input the way libvlc's access modules do before playing: a file must be readable,
     * a content Uri must open, an http(s) address must answer below 400. Other schemes (rtsp, udp,
     * ...) are taken as given.
     */
    public boolean openInput() {
        String scheme = uri.getScheme() == null ? "file" : uri.getScheme().toLowerCase();
        try {
            if (scheme.equals("file")) {
                File file = new File(uri.getPath() == null ? "" : uri.getPath());
                return file.isFile() && file.canRead();
            }
            if (scheme.equals("content")) {
                if (libVLC.context == null) return false;
                ParcelFileDescriptor fd = libVLC.context.getContentResolver().openFileDescriptor(uri, "r");
                if (fd == null) return false;
                fd.close();
                return true;
            }
            if (scheme.equals("http") || scheme.equals("https")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(10_000);
                try {
                    return connection.getResponseCode() < 400;
                } finally {
                    connection.disconnect();
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A local file's duration in ms as its container declares it: an MP4/M4A's movie header
     * (moov/mvhd), otherwise the platform extractor's answer (probeLength); 0 when unknown.
     */
    public long containerLength() {
        String scheme = uri.getScheme() == null ? "file" : uri.getScheme().toLowerCase();
        if (!scheme.equals("file")) return 0L;
        try (RandomAccessFile file = new RandomAccessFile(uri.getPath(), "r")) {
            long pos = 0L, limit = file.length();
            while (pos + 8 <= limit) {
                file.seek(pos);
                long size = file.readInt() & 0xffffffffL;
                int type = file.readInt();
                long header = 8L;
                if (size == 1L) {
                    size = file.readLong();
                    header = 16L;
                } else if (size == 0L) {
                    size = limit - pos;
                }
                if (size < header || size > limit - pos) break;
                if (type == 0x6d6f6f76) { // moov: look inside it
                    limit = pos + size;
                    pos += header;
                    continue;
                }
                if (type == 0x6d766864) { // mvhd: version, flags, two times, timescale, duration
                    int version = file.readUnsignedByte();
                    file.skipBytes(version == 1 ? 19 : 11);
                    long timescale = file.readInt() & 0xffffffffL;
                    long duration = version == 1 ? file.readLong() : file.readInt() & 0xffffffffL;
                    return timescale > 0L ? duration * 1000L / timescale : 0L;
                }
                pos += size;
            }
        } catch (Exception e) {
            return 0L;
        }
        return probeLength();
    }

    /**
     * The input's duration in ms: an open descriptor (fd://N, read again through /proc/self/fd) or
     * an http(s) answer read with the player stand-in's readers (PlayerHolder: MP3, FLAC, MP4, an
     * ended HLS playlist's segments), a file's longest track as the platform extractor reports it;
     * 0 when unknown, -1 when the readers take the bytes for no media at all (no demuxer would).
     */
    public long probeLength() {
        String scheme = uri.getScheme() == null ? "file" : uri.getScheme().toLowerCase();
        try {
            if (scheme.equals("fd")) {
                File fd = new File("/proc/self/fd/" + uri.getAuthority());
                try (InputStream in = new FileInputStream(fd)) {
                    return Math.max(0L, PlayerHolder.mediaDurationMs(in, fd.length()));
                }
            }
            if (scheme.equals("http") || scheme.equals("https")) {
                String playlist = PlayerHolder.fetch(uri.toString(), new HashMap<>(), PlayerHolder.isPlaylistName(uri.toString()));
                if (playlist != null) return playlist.contains("#EXT-X-ENDLIST") ? PlayerHolder.playlistDurationMs(playlist) : 0L;
                return Math.max(0L, PlayerHolder.mediaDurationMs(uri.toString(), new HashMap<>()));
            }
        } catch (media.CodeException e) {
            // Bytes none of the readers takes (an MP3 name over text, say).
            return -1L;
        } catch (Exception e) {
            // Unreadable: the length stays unknown.
            return 0L;
        }
        if (!scheme.equals("file")) return 0L;
        MediaExtractor extractor = null;
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(uri.getPath());
            long durationUs = 0L;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                if (format != null && format.containsKey(MediaFormat.KEY_DURATION)) {
                    durationUs = Math.max(durationUs, format.getLong(MediaFormat.KEY_DURATION));
                }
            }
            return durationUs / 1000L;
        } catch (Exception | LinkageError e) {
            // No extractor for this input on this host: the length stays unknown.
            return 0L;
        } finally {
            try { if (extractor != null) extractor.release(); } catch (Exception | LinkageError ignored) {}
        }
    }
}
