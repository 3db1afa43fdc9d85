package com.jalnevia.app;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * A tap on a row of the project picker selects that project for the page it was opened from and
 * closes the picker (RequestAdapter as the page's guarded job). The picker's own copy of the list
 * is used, so the row always names the project the user heard.
 */
public final class ListItemClickListener implements AdapterView.OnItemClickListener {
    public final TimerPage page;
    public final BooleanSupplier guard;
    public final AppDialog dialog;
    public final ArrayList items;

    public ListItemClickListener(TimerPage page, BooleanSupplier guard, AppDialog dialog, ArrayList items) {
        this.page = page;
        this.guard = guard;
        this.dialog = dialog;
        this.items = items;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position < 0 || position >= items.size() || !guard.getAsBoolean()) return;
        page.runGuarded(new RequestAdapter(page, guard, dialog, items, position));
    }
}
