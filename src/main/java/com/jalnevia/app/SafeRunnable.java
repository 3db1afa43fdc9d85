/*
 * When run, releases the held player and discards any exception that release throws.
 */
package com.jalnevia.app;

import app.callback.PlayerHolder;

public final class SafeRunnable implements Runnable {
    public final PlayerHolder target;

    public SafeRunnable(PlayerHolder target) {
        this.target = target;
    }

    @Override
    public final void run() {
        try {
            ((PlayerHolder) target).release();
        } catch (Exception ignored) {
        }
    }
}
