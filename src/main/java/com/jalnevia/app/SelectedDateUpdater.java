/*
 * Runnable that applies one date's loaded timer records to a TimerPage, but only if the supplier
 * returns true when it runs; otherwise nothing changes. It stores the count, date and zone id on
 * the page, sets the title and hands the list to the adapter. The empty text appears only for an
 * empty list, since Android visibility 0 shows a view and 8 removes it, and the page status is
 * cleared.
 */
package com.jalnevia.app;

import android.widget.TextView;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public final class SelectedDateUpdater implements Runnable {

    @Override
    public final void run() {
        TimerPage timerPage = this.page;
        BooleanSupplier booleanSupplier = this.instance;
        // The supplier is asked at run time, not at construction, so it decides whether this
        // result is still applied.
        if (booleanSupplier.getAsBoolean()) {
            // arraySize is stored as given; nothing here derives it from items.
            timerPage.cachedLength = this.arraySize;
            timerPage.lastDate = this.inner;
            timerPage.zoneId = this.zone.getId();
            this.titleView.setText(this.title);
            TimerPage.RecordAdapter recordAdapter = this.listener;
            List list = this.items;
            recordAdapter.updateItems(list);
            String string = "";
            if (list.isEmpty()) {
                string = "\u6240\u9009\u65e5\u671f\u6682\u65e0\u8ba1\u65f6\u8bb0\u5f55";
            }
            TextView textView = this.emptyView;
            textView.setText(string);
            textView.setVisibility(list.isEmpty() ? 0 : 8);
            timerPage.statusView.setText("");
        }
    }

    public final BooleanSupplier instance;
    public final int arraySize;
    public final TimerPage page;


    /**
     * Only stores its arguments; the list is kept as passed, with no copy, and reaches the adapter
     * when run executes.
     */
    public SelectedDateUpdater(TimerPage timerPage, BooleanSupplier booleanSupplier, int i, LocalDate localDate, ZoneId zoneId, TextView textView, String str, TimerPage.RecordAdapter recordAdapter, ArrayList arrayList, TextView textView2) {
        this.page = timerPage;
        this.instance = booleanSupplier;
        this.arraySize = i;
        this.inner = localDate;
        this.zone = zoneId;
        this.titleView = textView;
        this.title = str;
        this.listener = recordAdapter;
        this.items = arrayList;
        this.emptyView = textView2;
    }

    public final LocalDate inner;
    public final ZoneId zone;
    public final TextView titleView;
    public final String title;
    public final TimerPage.RecordAdapter listener;
    public final List items;
    public final TextView emptyView;


}
