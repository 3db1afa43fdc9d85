// Stand-in for Media3's SeekMap, under its R8 name o0.g0_2: whether a stream can be seeked and how
// long it is.
package o0;

public interface g0_2 {
    // C.TIME_UNSET
    long TIME_UNSET = Long.MIN_VALUE + 1;

    boolean isSeekable();

    long getDurationUs();

    /** A stream that can only be read from its start (Media3's SeekMap.Unseekable). */
    final class Unseekable implements g0_2 {
        public final long durationUs;

        public Unseekable(long durationUs) {
            this.durationUs = durationUs;
        }

        @Override
        public boolean isSeekable() {
            return false;
        }

        @Override
        public long getDurationUs() {
            return durationUs;
        }
    }
}
