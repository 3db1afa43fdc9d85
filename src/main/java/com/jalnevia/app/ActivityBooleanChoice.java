package com.jalnevia.app;

import java.util.function.BooleanSupplier;

/**
 * Choice callback gated by condition. The cached index is read from stored settings whether or not
 * condition holds.
 */
public final class ActivityBooleanChoice implements MainActivity.SelectionCallback {
    public final MainActivity activity;
    public final BooleanSupplier condition;

    public ActivityBooleanChoice(MainActivity activity, ActivityCondition condition) {
        this.activity = activity;
        this.condition = condition;
    }

    @Override
    public final int getCachedIndex() {
        return ClockSettingsStore.loadSettings(activity).selectedIndex;
    }

    @Override
    public final int getPlaybackState() {
        // Reports 3 while condition holds, otherwise 0.
        return condition.getAsBoolean() ? 3 : 0;
    }

    @Override
    public final void setChoice(int value) {
        // When condition is false, the value is dropped.
        if (condition.getAsBoolean()) {
            activity.applySelection(value);
        }
    }
}
