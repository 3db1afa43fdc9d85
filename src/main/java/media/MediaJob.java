package media;

import java.net.HttpURLConnection;

/**
 * One of the app's merged lambda groups, a Runnable chosen by kind. Kind 18 disconnects one
 * connection that a NetworkUtils deadline dropped; it runs on a thread of its own because
 * disconnect() can block on a socket close and the caller may be the deadline's timer.
 */
public final class MediaJob implements Runnable {
    public final int kind;
    public final Object target;

    public MediaJob(int kind, Object target) {
        // NetworkUtils is the only user; any other kind would have no step to run.
        if (kind != 18) throw new IllegalArgumentException("MediaJob kind " + kind);
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        ((HttpURLConnection) target).disconnect();
    }
}
