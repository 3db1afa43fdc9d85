// Stand-in for Media3's PendingCounter (ExoPlayer), called members only.
// (PendingCounter is the tree's name; the Media3 class behind it cannot be told from the one call.)
// TaskRunnable kind 6 counts pendingCount down under lock; at zero it calls complete(), below
// zero it records an IllegalStateException in error. After finished, runs are ignored.
package app.sync;

public final class PendingCounter {
    public final Object lock = new Object();
    public long pendingCount;
    public boolean finished;
    public Exception error;

    public PendingCounter(long pendingCount) {
        this.pendingCount = pendingCount;
    }

    /** Every pending item is done: mark finished and wake whoever waits on the lock. */
    public void complete() {
        synchronized (lock) {
            finished = true;
            lock.notifyAll();
        }
    }
}
