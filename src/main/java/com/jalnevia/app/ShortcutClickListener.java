/*
 * Opens the activity's shortcut settings on click, but only while the StateValidator passed in,
 * used as a BooleanSupplier, reports true.
 */
package com.jalnevia.app;

import android.view.View;

import java.util.function.BooleanSupplier;

public final class ShortcutClickListener
implements View.OnClickListener {
    public final MainActivity activity;
    public final BooleanSupplier condition;

    public ShortcutClickListener(MainActivity mainActivity, StateValidator controller) {
        this.activity = mainActivity;
        this.condition = controller;
    }

    @Override
    public final void onClick(View v) {
        if (this.condition.getAsBoolean()) {
            this.activity.openShortcutSettings();
        }
    }
}
