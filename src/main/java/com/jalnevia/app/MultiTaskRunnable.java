package com.jalnevia.app;

import java.util.function.BooleanSupplier;

/**
 * Runs once the system speech engine is ready (TaskRunnable's speak path). Kind 2 starts the
 * waiting synthesis only while the caller is still valid and no newer request bumped the shared
 * counter since this one was made.
 */
public final class MultiTaskRunnable implements Runnable {
    public final BooleanSupplier valid;
    public final int version;
    public final int[] counter;
    public final Runnable work;
    public final int kind;

    public MultiTaskRunnable(BooleanSupplier valid, int version, int[] counter, Runnable work, int kind) {
        this.valid = valid;
        this.version = version;
        this.counter = counter;
        this.work = work;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 2 && valid.getAsBoolean() && version == counter[0]) {
            work.run();
        }
    }
}
