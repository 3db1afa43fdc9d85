/*
 * Wraps an action so it runs only if the guard reports isActive() at the moment run() executes,
 * not when the runnable was built.
 */
package com.jalnevia.app;

public final class ConditionalRunnable implements Runnable {
    public final int mode;
    public final AppDialog guard;
    public final Runnable action;

    public ConditionalRunnable(AppDialog guard, Runnable action, int mode) {
        this.mode = mode;
        this.guard = guard;
        this.action = action;
    }

    @Override
    public final void run() {
        // Both mode branches make the same guard check, so any mode value gives the same
        // behaviour.
        switch (this.mode) {
            case 0:
                if (this.guard.isActive()) {
                    this.action.run();
                    return;
                }
                return;
            default:
                if (this.guard.isActive()) {
                    this.action.run();
                    return;
                }
                return;
        }
    }
}
