/*
 * Saves a chosen speech engine: given a list index, it stores that list entry under the "engine"
 * preference of the SpeechEngine and then runs the change callback.
 */
package com.jalnevia.app;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

public final class EngineSelectConsumer
implements IntConsumer {
    public final BooleanSupplier enabled;
    public final SpeechEngine store;
    public final List engines;
    public final Runnable onChanged;

    public EngineSelectConsumer(BooleanSupplier condition, SpeechEngine speechEngine, List list, TaskRunnable taskRunnable) {
        this.enabled = condition;
        this.store = speechEngine;
        this.engines = list;
        this.onChanged = taskRunnable;
    }

    @Override
    public final void accept(int which) {
        // When the supplier reports false, the choice is dropped and neither the preference nor
        // the callback is touched.
        if (this.enabled.getAsBoolean()) {
            this.store.prefs.edit().putString("engine", (String)this.engines.get(which)).apply();
            this.onChanged.run();
        }
    }
}
