// Stand-in for Media3's ResultFuture (ExoPlayer), called members only.
// (ResultFuture is the tree's name; the Media3 class behind it cannot be told from the one call.)
// A future that is completed once (TaskRunnable kind 4 completes it with null); later
// completions are ignored and waiters are woken.
package app.future;

public final class ResultFuture<V> {
    public V value;
    public boolean done;

    /** Sets the result unless one is set already; true when this call set it. */
    public synchronized boolean complete(V result) {
        if (done) return false;
        value = result;
        done = true;
        notifyAll();
        return true;
    }
}
