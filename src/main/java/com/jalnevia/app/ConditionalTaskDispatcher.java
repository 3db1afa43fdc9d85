/*
 * Receives an int result and, only while the enabled check returns true, passes
 * TimerPage.runGuarded a ProjectTask built from the page, the label, that result and the callback;
 * otherwise the result is dropped.
 */
package com.jalnevia.app;

import app.callback.ActionRunnable2;
import app.callbacks.ProjectTask;

import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

public final class ConditionalTaskDispatcher implements IntConsumer {
    public final TimerPage taskQueue;
    public final BooleanSupplier enabled;
    public final String label;
    public final Runnable callback;

    public ConditionalTaskDispatcher(TimerPage taskQueue, ActivityAliveCheck enabled, String label, ActionRunnable2 callback) {
        this.taskQueue = taskQueue;
        this.enabled = enabled;
        this.label = label;
        this.callback = callback;
    }

    @Override
    public final void accept(int result) {
        // Checked on every call, so results that arrive after it turns false are ignored.
        if (enabled.getAsBoolean()) {
            taskQueue.runGuarded(new ProjectTask(taskQueue, label, result, callback));
        }
    }
}
