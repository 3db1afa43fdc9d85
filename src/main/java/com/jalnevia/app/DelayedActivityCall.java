/*
 * Runnable that holds a mode, flags, index, activity and URL fixed at construction and, when run,
 * passes them to MainActivity.openSelection with the last argument always set to false.
 */
package com.jalnevia.app;

public final class DelayedActivityCall implements Runnable {
    public final int mode;
    public final int flags;
    public final MainActivity activity;
    public final String url;
    public final int index;

    public DelayedActivityCall(int mode, int flags, int index, MainActivity activity, String url) {
        this.activity = activity;
        this.mode = mode;
        this.flags = flags;
        this.url = url;
        this.index = index;
    }

    @Override
    public final void run() {
        MainActivity.openSelection(this.activity, this.mode, this.flags, this.url, this.index, false);
    }
}
