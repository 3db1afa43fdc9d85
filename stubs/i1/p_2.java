// Stand-in for Media3's Mp4Extractor.Mp4Track, under its R8 name i1.p_2: one track found in the
// moov box (a) and where its samples go (trackOutput).
package i1;

public final class p_2 {
    public final Track a;
    public final o0.n0_2 trackOutput;

    public p_2(Track track, o0.n0_2 trackOutput) {
        this.a = track;
        this.trackOutput = trackOutput;
    }

    /** Media3's Track: its id, type, timescale, duration and format (R8 field g). */
    public static final class Track {
        public final int id;
        public final int type;
        public final long timescale;
        public final long durationUs;
        public final m.k_2 g;

        public Track(int id, int type, long timescale, long durationUs, m.k_2 format) {
            this.id = id;
            this.type = type;
            this.timescale = timescale;
            this.durationUs = durationUs;
            this.g = format;
        }
    }
}
