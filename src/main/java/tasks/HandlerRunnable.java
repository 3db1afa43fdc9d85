package tasks;

import android.os.Handler;

/**
 * One of the app's merged lambda groups, a Runnable chosen by kind. Kind 19 is the completion a
 * clock alarm schedule hands to JalneviaClockAlarms.enqueueClockTask: once the alarm is set, the
 * action that was also posted on the handler as a backstop (the broadcast receiver's timeout) is
 * taken off the handler and run at once, so it runs exactly once and without waiting.
 */
public final class HandlerRunnable implements Runnable {
    public final Handler handler;
    public final Runnable action;
    public final int kind;

    public HandlerRunnable(Handler handler, Runnable action, int kind) {
        // StateResultCallback is the only user; any other kind would have no step to run.
        if (kind != 19) throw new IllegalArgumentException("HandlerRunnable kind " + kind);
        this.handler = handler;
        this.action = action;
        this.kind = kind;
    }

    @Override
    public final void run() {
        handler.removeCallbacks(action);
        action.run();
    }
}
