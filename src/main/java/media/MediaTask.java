package media;

import com.jalnevia.app.NetworkUtils;

/**
 * One of the app's merged lambda groups, a Runnable chosen by kind. Kind 22 is the timer task a
 * NetworkUtils deadline schedules for the moment it runs out: it expires the deadline, which drops
 * every connection still opened under it, so a resolve stuck in a read gives up at the deadline.
 */
public final class MediaTask implements Runnable {
    public final int kind;
    public final Object target;

    public MediaTask(int kind, Object target) {
        // NetworkUtils is the only user; any other kind would have no step to run.
        if (kind != 22) throw new IllegalArgumentException("MediaTask kind " + kind);
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        ((NetworkUtils) target).expire();
    }
}
