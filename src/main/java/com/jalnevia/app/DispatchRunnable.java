package com.jalnevia.app;

import java.util.ArrayList;

/** Runs a batch of queued callbacks; both modes do the same. */
public final class DispatchRunnable implements Runnable {
    public final int mode;
    public final ArrayList list;
    public DispatchRunnable(final int mode, final ArrayList list) {
        this.mode = mode;
        this.list = list;
    }
    @Override
    public final void run() {
        // Any mode other than 0 takes the default branch, which makes the same call.
        switch (mode) {
            case 0 -> ReadingRecordSaver.runAll(list);
            default -> ReadingRecordSaver.runAll(list);
        }
    }
}
