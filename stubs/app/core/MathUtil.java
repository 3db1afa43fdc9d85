// Stand-in for Media3's Util (ExoPlayer), called members only: constrainValue for longs.
package app.core;

public final class MathUtil {
    private MathUtil() {
    }

    /** value limited to [min, max]; below min gives min, above max gives max. */
    public static long clamp(long value, long min, long max) {
        return Math.max(min, Math.min(value, max));
    }
}
