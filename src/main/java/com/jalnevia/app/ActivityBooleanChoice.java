/*
 * Exposes a three-item choice backed by the stored clock settings. The item count and the handling
 * of a selection both depend on the supplied condition, so the list is empty and selections are
 * ignored while it is false.
 */
package com.jalnevia.app;

import java.util.function.BooleanSupplier;

public final class ActivityBooleanChoice implements MainActivity.SelectionCallback {
    public final MainActivity activity;
    public final BooleanSupplier condition;

    public ActivityBooleanChoice(MainActivity activity, StateValidator condition) {
        this.activity = activity;
        this.condition = condition;
    }

    @Override
    public final int getSelectedIndex() {
        return ClockSettingsStore.loadSettings(activity).scheme;
    }

    @Override
    public final int getItemCount() {
        // The condition is re-evaluated on every call, so the list shrinks to zero items as soon
        // as it turns false.
        return condition.getAsBoolean() ? 3 : 0;
    }

    @Override
    public final void onItemSelected(int value) {
        if (condition.getAsBoolean()) {
            activity.handleChoice(value);
        }
    }
}
