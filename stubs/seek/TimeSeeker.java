// Stand-in for Media3's BinarySearchSeeker (ExoPlayer), called members only.
// Only its SeekTimestampConverter is named: it turns a seek time in microseconds into the target
// value the binary search looks for in the stream (FLAC: a sample index).
package seek;

public final class TimeSeeker {
    private TimeSeeker() {
    }

    public interface TimestampConverter {
        long scale(long timeUs);
    }
}
