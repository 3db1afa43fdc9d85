// Stand-in for Media3's RelayHost (ExoPlayer), called members only.
// (RelayHost is the tree's name; the Media3 class behind it cannot be told from the one call.)
// TaskRunnable kind 1 only null-checks a Relay (the cast and getClass()), so Relay has no members.
package app.callback;

public final class RelayHost {
    public static final class Relay {
    }
}
