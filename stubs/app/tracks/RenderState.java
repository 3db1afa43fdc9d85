// Stand-in for Media3's RenderState (ExoPlayer), called members only.
// (RenderState is the tree's name; the Media3 class behind it cannot be told from the one call.)
// TaskRunnable kind 8 counts one pending operation of the renderer as done.
package app.tracks;

public final class RenderState {
    public int pendingOperations;
}
