/*
 * Resets the timer page's record query to its empty prompt state and records the range, date and
 * zone used for the reset. This happens only while the guard allows it.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

public final class ResetQueryTask implements Runnable {
    public final TimerPage owner;
    public final BooleanSupplier guard;
    public final TextView messageView;
    public final TimerPage.RecordAdapter adapter;
    public final TextView resultView;
    public final int rangeIndex;
    public final LocalDate date;
    public final ZoneId zone;

    public ResetQueryTask(TimerPage owner, BooleanSupplier guard, TextView messageView, TimerPage.RecordAdapter adapter, TextView resultView, int rangeIndex, LocalDate date, ZoneId zone) {
        this.owner = owner;
        this.guard = guard;
        this.messageView = messageView;
        this.adapter = adapter;
        this.resultView = resultView;
        this.rangeIndex = rangeIndex;
        this.date = date;
        this.zone = zone;
    }

    @Override
    public final void run() {
        TimerPage _this = this.owner;
        // A false guard skips everything, including the cached fields, so a stale task leaves the
        // page untouched.
        if (!guard.getAsBoolean()) return;
        messageView.setText("\u8bf7\u8f93\u5165\u65e5\u671f\u5e76\u70b9\u51fb\u67e5\u8be2\u3002");
        // An empty list clears the adapter, and the result view is hidden, so only the prompt
        // stays visible.
        List<TimerPage.RecordItem> items = Collections.emptyList();
        adapter.updateItems(items);
        resultView.setVisibility(View.GONE);
        // cachedLength takes the range index, and the zone is stored as its id string, not as the
        // ZoneId.
        _this.cachedLength = rangeIndex;
        _this.lastDate = date;
        _this.zoneId = zone.getId();
    }
}
