/*
 * Selection model for the manual clock mode. It maps the stored manualMode to indexes 0 off, 1
 * shake, 2 shortcut, and hides every item while the condition is false.
 */
package com.jalnevia.app;

import java.util.function.BooleanSupplier;

public final class ShakeShortcutMode implements MainActivity.SelectionCallback {
    public final BooleanSupplier condition;

    public final MainActivity activity;

    public ShakeShortcutMode(MainActivity activity, BooleanSupplier condition) {
        this.activity = activity;
        this.condition = condition;
    }

    @Override
    public int getSelectedIndex() {
        String mode = ClockSettingsStore.loadSettings(activity).manualMode;
        // Any mode other than "shake" or "shortcut", including null, maps to index 0.
        return "shake".equals(mode) ? 1 : ("shortcut".equals(mode) ? 2 : 0);
    }

    @Override
    public int getItemCount() {
        // Reporting 0 items while the condition is false hides the choices; onItemSelected repeats
        // the check for clicks already queued.
        return condition.getAsBoolean() ? 3 : 0;
    }

    @Override
    public void onItemSelected(int modeValue) {
        if (!condition.getAsBoolean()) {
            return;
        }
        // Index 2 opens the shortcut settings instead of saving a mode; any index other than 1 or
        // 2 saves "off".
        if (modeValue == 2) {
            activity.openShortcutSettings();
        } else {
            activity.performAction(modeValue == 1 ? "shake" : "off", "");
        }
    }
}
