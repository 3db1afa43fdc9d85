/*
 * Long-click listener for a timer list that opens the item menu for the pressed project on the
 * owning timer page. The menu opens only when the alive check passes and the guard dialog is still
 * active, and the click is always reported as handled.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

public final class ItemLongClickHandler2 implements AdapterView.OnItemLongClickListener {
    public final TimerPage owner;
    public final BooleanSupplier enabledCheck;
    public final AppDialog guard;
    public final ListView listView;
    public final ArrayList items;

    public ItemLongClickHandler2(TimerPage timerPage, ActivityAliveCheck activeGuard, AppDialog appDialog, ListView listView, ArrayList arrayList) {
        this.owner = timerPage;
        this.enabledCheck = activeGuard;
        this.guard = appDialog;
        this.listView = listView;
        this.items = arrayList;
    }

    @Override
    public final boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        TimerPage timerPage = this.owner;
        timerPage.getClass();
        if (this.enabledCheck.getAsBoolean() && this.guard.isActive()) {
            // position indexes the list passed in, so that list must stay in step with what the
            // ListView's adapter shows.
            ClockTimerData.TimerProject timerProject = (ClockTimerData.TimerProject) this.items.get(position);
            timerPage.showItemMenu(this.listView, timerProject);
        }
        return true;
    }
}
