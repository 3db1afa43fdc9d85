// Stand-in for Media3's Mp4Extractor (androidx.media3.extractor.mp4.Mp4Extractor), under its R8 name
// i1.i_2. It walks the MP4 box tree as Mp4Extractor does: a leaf box it needs (mvhd, tkhd, mdhd,
// hdlr, stsd) is read whole into one array, its 8-byte header first and the rest read at offset 8
// (so an input wrapper can inspect and mend the box as it is read); container boxes (moov, trak,
// mdia, minf, stbl) are entered; others, mdat included, are skipped. When moov ends, its tracks are
// declared with their formats (MIME type from the first sample description) and the seek map gets
// the movie's duration. The player here decodes nothing, so sample tables are not turned into
// samples.
package i1;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;

import o0.f0_2;
import o0.g0_2;
import o0.q_2;

public final class i_2 implements o0.o_2 {
    public static final int TRACK_TYPE_AUDIO = 1;
    public static final int TRACK_TYPE_VIDEO = 2;
    public static final int TRACK_TYPE_TEXT = 3;

    public q_2 output;
    public final byte[] header = new byte[16];
    // End positions of the container boxes the reader is inside, innermost last.
    public final ArrayDeque<Long> containerEnds = new ArrayDeque<>();
    public final ArrayList<p_2> tracks = new ArrayList<>();
    public long movieTimescale;
    public long movieDuration;
    public boolean tracksDeclared;
    // The track being read: its handler type, timescale, duration, id and first sample entry.
    public int trackId;
    public int trackType;
    public long trackTimescale;
    public long trackDuration;
    public String trackMime;

    @Override
    public boolean e(o0.p_2 input) throws IOException {
        // The first box must be ftyp (or, for old files without one, moov).
        if (!input.k(header, 0, 8, true)) return false;
        String type = fourCc(header, 4);
        long size = uint32(header, 0);
        return (type.equals("ftyp") || type.equals("moov")) && (size == 1 || size >= 8);
    }

    @Override
    public void b(q_2 output) {
        this.output = output;
    }

    @Override
    public int f(o0.p_2 input, f0_2 seekPosition) throws IOException {
        // Leaving the containers that end here (a trak's end completes that track).
        while (!containerEnds.isEmpty() && input.getPosition() >= containerEnds.peekLast()) {
            containerEnds.removeLast();
            onContainerEnd();
        }
        if (!input.readFully(header, 0, 8, true)) {
            declareTracks();
            return RESULT_END_OF_INPUT;
        }
        long size = uint32(header, 0);
        String type = fourCc(header, 4);
        int headerSize = 8;
        if (size == 1) {
            input.readFully(header, 8, 8);
            headerSize = 16;
            size = uint64(header, 8);
        } else if (size == 0) {
            // The box runs to the end of the input.
            long length = input.getLength();
            size = length == -1 ? -1 : length - input.getPosition() + headerSize;
        }
        long end = size == -1 ? -1 : input.getPosition() - headerSize + size;
        if (size != -1 && size < headerSize) throw new IOException("Invalid box size " + size + " for " + type);
        if (isContainer(type)) {
            if (type.equals("trak")) startTrack();
            containerEnds.addLast(end);
            return RESULT_CONTINUE;
        }
        if (isLeafNeeded(type) && size <= Integer.MAX_VALUE) {
            byte[] box = new byte[(int) size];
            System.arraycopy(header, 0, box, 0, headerSize);
            input.readFully(box, headerSize, (int) size - headerSize);
            onLeaf(type, box, headerSize);
            return RESULT_CONTINUE;
        }
        if (size == -1) {
            while (input.skip(64 * 1024) != -1) {
                // Skips to the end of the input.
            }
            declareTracks();
            return RESULT_END_OF_INPUT;
        }
        long remaining = size - headerSize;
        while (remaining > 0) {
            int chunk = (int) Math.min(remaining, 1 << 20);
            if (!input.skipFully(chunk, true)) break;
            remaining -= chunk;
        }
        return RESULT_CONTINUE;
    }

    public static boolean isContainer(String type) {
        return type.equals("moov") || type.equals("trak") || type.equals("mdia") || type.equals("minf")
                || type.equals("stbl");
    }

    public static boolean isLeafNeeded(String type) {
        return type.equals("mvhd") || type.equals("tkhd") || type.equals("mdhd") || type.equals("hdlr")
                || type.equals("stsd");
    }

    public void startTrack() {
        trackId = 0;
        trackType = 0;
        trackTimescale = 0;
        trackDuration = 0;
        trackMime = null;
    }

    public void onLeaf(String type, byte[] box, int offset) {
        int version = box.length > offset ? box[offset] & 0xFF : 0;
        switch (type) {
            case "mvhd":
                // version 1 has 64-bit creation/modification times and duration.
                if (version == 1 && box.length >= offset + 32) {
                    movieTimescale = uint32(box, offset + 20);
                    movieDuration = uint64(box, offset + 24);
                } else if (box.length >= offset + 20) {
                    movieTimescale = uint32(box, offset + 12);
                    movieDuration = uint32(box, offset + 16);
                }
                break;
            case "tkhd":
                if (box.length >= offset + 24) trackId = (int) uint32(box, offset + (version == 1 ? 20 : 12));
                break;
            case "mdhd":
                if (version == 1 && box.length >= offset + 32) {
                    trackTimescale = uint32(box, offset + 20);
                    trackDuration = uint64(box, offset + 24);
                } else if (box.length >= offset + 20) {
                    trackTimescale = uint32(box, offset + 12);
                    trackDuration = uint32(box, offset + 16);
                }
                break;
            case "hdlr":
                if (box.length >= offset + 12) {
                    String handler = fourCc(box, offset + 8);
                    trackType = handler.equals("soun") ? TRACK_TYPE_AUDIO : handler.equals("vide") ? TRACK_TYPE_VIDEO
                            : handler.equals("text") || handler.equals("sbtl") || handler.equals("subt") ? TRACK_TYPE_TEXT : 0;
                }
                break;
            case "stsd":
                // The first sample entry's type names the codec.
                if (box.length >= offset + 16) trackMime = mimeFor(fourCc(box, offset + 12));
                break;
            default:
                break;
        }
    }

    public static String mimeFor(String entryType) {
        switch (entryType) {
            case "avc1": case "avc3": return "video/avc";
            case "hvc1": case "hev1": return "video/hevc";
            case "vp09": return "video/x-vnd.on2.vp9";
            case "av01": return "video/av01";
            case "mp4v": return "video/mp4v-es";
            case "mp4a": return "audio/mp4a-latm";
            case "ac-3": return "audio/ac3";
            case "ec-3": return "audio/eac3";
            case "Opus": return "audio/opus";
            case "fLaC": return "audio/flac";
            case ".mp3": return "audio/mpeg";
            case "tx3g": return "application/x-quicktime-tx3g";
            case "wvtt": return "text/vtt";
            default: return null;
        }
    }

    public void onContainerEnd() {
        // Tracks are complete when their trak box ends; the movie when moov ends (no more
        // containers open).
        if (trackType != 0 && trackTimescale > 0 && containerEnds.size() == 1) {
            long durationUs = trackDuration * 1_000_000L / trackTimescale;
            p_2.Track track = new p_2.Track(trackId, trackType, trackTimescale, durationUs, new m.k_2(trackMime));
            tracks.add(new p_2(track, null));
            trackType = 0;
        }
        if (containerEnds.isEmpty()) declareTracks();
    }

    public void declareTracks() {
        if (tracksDeclared || output == null) return;
        tracksDeclared = true;
        ArrayList<p_2> declared = new ArrayList<>();
        for (p_2 track : tracks) {
            o0.n0_2 trackOutput = output.n(track.a.id, track.a.type);
            trackOutput.format(track.a.g);
            declared.add(new p_2(track.a, trackOutput));
        }
        tracks.clear();
        tracks.addAll(declared);
        output.f();
        long durationUs = movieTimescale > 0 ? movieDuration * 1_000_000L / movieTimescale : g0_2.TIME_UNSET;
        output.v(new g0_2.Unseekable(durationUs));
    }

    @Override
    public void c(long position, long timeUs) {
        // A seek to the start reads the boxes again; declared tracks stay declared.
        if (position == 0L) {
            containerEnds.clear();
            startTrack();
        }
    }

    @Override
    public void release() {
        containerEnds.clear();
        tracks.clear();
        output = null;
    }

    public static long uint32(byte[] data, int offset) {
        return ((long) (data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    public static long uint64(byte[] data, int offset) {
        return (uint32(data, offset) << 32) | uint32(data, offset + 4);
    }

    public static String fourCc(byte[] data, int offset) {
        return new String(data, offset, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
    }
}
