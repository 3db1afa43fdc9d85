/*
 * Runs a delegate and swallows any RuntimeException it throws; Errors still propagate.
 */
package com.jalnevia.app;

public final class SafeRuntimeRunnable implements Runnable {
    public final Runnable delegate;

    public SafeRuntimeRunnable(Runnable delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void run() {
        try {
            delegate.run();
        } catch (RuntimeException ignored) {
        }
    }
}
