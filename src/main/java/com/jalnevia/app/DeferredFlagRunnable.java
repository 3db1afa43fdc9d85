/*
 * Captures a MainActivity and a boolean at construction and passes both to
 * MainActivity.applyDeferredFlag when run.
 */
package com.jalnevia.app;

public final class DeferredFlagRunnable
implements Runnable {
    public final MainActivity activity;
    public final boolean flag;

    public DeferredFlagRunnable(MainActivity mainActivity, boolean bl) {
        this.activity = mainActivity;
        this.flag = bl;
    }

    @Override
    public final void run() {
        MainActivity.applyDeferredFlag(this.activity, this.flag);
    }
}
