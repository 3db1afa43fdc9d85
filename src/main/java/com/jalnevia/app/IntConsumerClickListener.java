/*
 * Passes a dialog's clicked position to the consumer. Modes 1 to 3 first read TimerPage.SCHEDULER,
 * which initializes TimerPage if it has not been initialized yet. Mode 0 only forwards, and modes
 * above 3 also dismiss the dialog once the consumer has run.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.function.IntConsumer;

public final class IntConsumerClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final IntConsumer consumer;

    public IntConsumerClickListener(IntConsumer consumer, int mode) {
        this.mode = mode;
        this.consumer = consumer;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int selectedAction) {
        switch (mode) {
            case 0:
                consumer.accept(selectedAction);
                break;
            case 1:
                ScheduledThreadPoolExecutor executor = TimerPage.SCHEDULER;
                consumer.accept(selectedAction);
                break;
            case 2:
                executor = TimerPage.SCHEDULER;
                consumer.accept(selectedAction);
                break;
            case 3:
                executor = TimerPage.SCHEDULER;
                consumer.accept(selectedAction);
                break;
            default:
                consumer.accept(selectedAction);
                dialogInterface.dismiss();
        }
    }
}
