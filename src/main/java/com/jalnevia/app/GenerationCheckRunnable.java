/*
 * Delayed check that removes the accessibility overlay only if clearCount still equals the
 * generation captured when it was posted.
 */
package com.jalnevia.app;

public final class GenerationCheckRunnable implements Runnable {
    public final int generation;

    public GenerationCheckRunnable(int generation) {
        this.generation = generation;
    }

    @Override
    public void run() {
        if (generation == AccessibilityHelper.clearCount) AccessibilityHelper.removeOverlay();
    }
}
