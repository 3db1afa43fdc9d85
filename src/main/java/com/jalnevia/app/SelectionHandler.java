/*
 * IntConsumer that turns a selected position into a RefreshClickTask run through the timer page's
 * runGuarded. This happens only while the supplied check returns true; otherwise the selection is
 * dropped.
 */
package com.jalnevia.app;

import android.widget.Button;

import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

public final class SelectionHandler implements IntConsumer {
    public final TimerPage table;
    public final BooleanSupplier enabled;
    public final Button button;

    public SelectionHandler(TimerPage table, ActivityAliveCheck enabled, Button button) {
        this.table = table;
        this.enabled = enabled;
        this.button = button;
    }

    @Override
    public final void accept(int pos) {
        TimerPage table = this.table;
        if (enabled.getAsBoolean()) {
            table.runGuarded(new RefreshClickTask(table, pos, button));
        }
    }
}
