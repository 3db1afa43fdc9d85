/*
 * Hands an int chosen by the user to a target, with the mode fixed at construction deciding how.
 * Mode 0 passes it to MainActivity.handleChoice, and mode 1 uses it as an index into
 * SHORTCUT_ACTIONS for performAction under "shortcut". Any other mode sets it as the hour of a
 * HourPickerButton.
 */
package com.jalnevia.app;

import android.view.KeyEvent;

import java.util.function.IntConsumer;

public final class ShortcutKeyHandler implements IntConsumer {
    public final KeyEvent.Callback initialTarget;
    public final int mode;

    public ShortcutKeyHandler(KeyEvent.Callback initialTarget, int mode) {
        this.mode = mode;
        this.initialTarget = initialTarget;
    }

    @Override
    public final void accept(int value) {
        final int mode = this.mode;
        final KeyEvent.Callback target = this.initialTarget;
        switch (mode) {
            case 0: {
                // The target must match the mode; otherwise the cast throws ClassCastException.
                final MainActivity activity = (MainActivity) target;
                String str = MainActivity.TAG;
                activity.handleChoice(value);
                return;
            }
            case 1: {
                final MainActivity activity = (MainActivity) target;
                String str = MainActivity.TAG;
                // value must be a valid index into SHORTCUT_ACTIONS, or the array access throws.
                activity.performAction("shortcut", MainActivity.SHORTCUT_ACTIONS[value]);
                return;
            }
            default:
                ((HourPickerButton) target).setHour(value);
                return;
        }
    }
}
