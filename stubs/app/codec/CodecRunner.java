// Stand-in for Media3's CodecRunner (ExoPlayer), called members only.
// The asynchronous codec adapter's queueing side: its gate (Media3's ConditionVariable) is closed
// before a queued task runs, so a caller blocking on it waits for that task.
package app.codec;

public final class CodecRunner {
    public final Gate gate = new Gate();

    public static final class Gate {
        // true while the gate lets waiters through.
        public boolean open;

        /** Closes the gate (Media3's ConditionVariable.close). */
        public synchronized void reset() {
            open = false;
        }
    }
}
