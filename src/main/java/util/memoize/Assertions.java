package util.memoize;

/** Argument and state checks for the playback code, as Media3's Assertions. */
public final class Assertions {

    public static void checkArgument(boolean expression) {
        if (!expression) throw new IllegalArgumentException();
    }

    public static void checkState(boolean expression) {
        if (!expression) throw new IllegalStateException();
    }
}
