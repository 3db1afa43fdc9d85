// Stand-in for Media3's PlaybackDefaults (ExoPlayer), called members only.
// (PlaybackDefaults is the tree's name; the Media3 class behind it cannot be told from the one call.)
// TaskRunnable kind 3 reads placeholder only to initialise the class (R8 keeps such reads); it is
// a shared marker object, compared by identity.
package app.player;

public final class PlaybackDefaults {
    public static final Object placeholder = new Object();
}
