/*
 * Turns an integer choice into an app action. Kind 0 sends the number to
 * JalneviaClockService.sendTimerControl. Any other kind maps 2 to the shortcut settings, 1 to a
 * "shake" action and every other value to "off".
 */
package com.jalnevia.app;

import java.util.function.IntConsumer;

public final class IntSelectionConsumer implements IntConsumer {

    public final int kind;
    public final MainActivity activity;

        public IntSelectionConsumer(MainActivity a, int k) {
            this.kind = k;
            this.activity = a;
        }

                @Override
                public final void accept(int which) {
        switch (kind) {
            case 0: {
                MainActivity a = activity;
                JalneviaClockService.sendTimerControl(a, which);
                break;
            }
            default: {
                MainActivity a = activity;
                if (which == 2) {
                                a.openShortcutSettings();
                            } else {
                                // Any value other than 1 or 2, such as 0, 5 or -1, performs "off".
                                a.performAction(which == 1 ? "shake" : "off", "");
                            }
                break;
            }
                    }
                }
}
