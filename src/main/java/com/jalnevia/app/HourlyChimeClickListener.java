/*
 * Opens the hourly-chime choice dialog with three options, preselects the scheme saved in
 * ClockSettingsStore, and hands the choice to a ShortcutKeyHandler created with code 0.
 */
package com.jalnevia.app;

import android.view.View;

import java.util.function.BooleanSupplier;

public final class HourlyChimeClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final BooleanSupplier enabled;

    public HourlyChimeClickListener(MainActivity outer, StateValidator gate) {
        this.activity = outer;
        this.enabled = gate;
    }

    @Override
    public void onClick(View v) {
        // While the gate reports false, clicks are ignored and no dialog opens.
        if (!enabled.getAsBoolean()) return;
        activity.showChoiceDialog(
                "整点报时",
                new String[]{"关闭", "方案1：旁白报时", "方案2：普通报时"},
                ClockSettingsStore.loadSettings(activity).scheme,
                v,
                new ShortcutKeyHandler(activity, 0)
        );
    }
}
