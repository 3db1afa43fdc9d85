/*
 * Runs a delegate and discards every Throwable from it, Errors included, so run never throws.
 */
package com.jalnevia.app;

public final class SafeThrowableRunnable implements Runnable {
    public final Runnable delegate;

    public SafeThrowableRunnable(Runnable delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void run() {
        try {
            delegate.run();
        } catch (Throwable ignored) {
        }
    }
}
