/*
 * String consumer selected by kind: kind 0 stores the value as the timer controller's static error
 * message, and other kinds store nothing.
 */
package com.jalnevia.app;

import java.util.function.Consumer;

public final class StringConsumer implements Consumer {
    public final int kind;

    @Override
    public final void accept(Object value) {
        switch (this.kind) {
            case 0:
                TimerController.errorMessage = (String) value;
                return;
            default:
                String str = (String) value;
                return;
        }
    }

    public StringConsumer(int i) {
        this.kind = i;
    }
}
