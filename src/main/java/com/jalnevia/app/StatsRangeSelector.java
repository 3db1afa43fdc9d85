/*
 * Applies a chosen statistics range to the timer page. It stores the index, relabels the button,
 * shows the extra layout only for index 5, clears the status text and then runs the refresh
 * callback.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

public final class StatsRangeSelector implements IntConsumer {
    public final TimerPage owner;
    public final BooleanSupplier guard;
    public final Button button;
    public final LinearLayout layout;
    public final Runnable callback;

    public StatsRangeSelector(TimerPage owner, ActivityAliveCheck guard, Button button, LinearLayout layout, PlaybackTask callback) {
        this.owner = owner;
        this.guard = guard;
        this.button = button;
        this.layout = layout;
        this.callback = callback;
    }

    @Override
    public final void accept(int i) {
        TimerPage _this = this.owner;
        // When the guard fails, the choice is ignored and rangeIndex is not changed.
        if (!guard.getAsBoolean()) return;
        _this.rangeIndex = i;
        // i must be a valid index into DateRanges.LABELS.
        button.setText("\u7edf\u8ba1\u8303\u56f4\uff1a" + DateRanges.LABELS[i]);
        layout.setVisibility(i == 5 ? View.VISIBLE : View.GONE);
        // The status is cleared before the callback runs, so an old message does not stay next to
        // refreshed results.
        _this.statusView.setText("");
        callback.run();
    }
}
