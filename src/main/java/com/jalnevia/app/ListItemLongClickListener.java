/*
 * Opens the record menu for a long-pressed row, reading the entry of items at the same position as
 * a MainActivity.ListenRecord.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

public final class ListItemLongClickListener implements AdapterView.OnItemLongClickListener {
    public final MainActivity activity;
    public final ArrayList items;
    public final ListView listView;
    public ListItemLongClickListener(ListView listView, MainActivity activity,
                                     ArrayList items) {
        this.activity = activity;
        this.items = items;
        this.listView = listView;
    }
    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions outside items are ignored, but returning true still consumes the long press,
        // so no ordinary click follows it.
        if (position >= 0 && position < items.size()) {
            activity.showRecordMenu((MainActivity.ListenRecord) items.get(position), listView);
        }
        return true;
    }
}
