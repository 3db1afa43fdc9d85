/*
 * Long-click listener for an adapter view: it looks up the element at the pressed position in the
 * given list and opens the activity's track options for it.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

public final class ItemLongClickListener3 implements AdapterView.OnItemLongClickListener {
    public final MainActivity activity;
    public final ArrayList items;

    public ItemLongClickListener3(MainActivity activity, ArrayList items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        MainActivity.DownloadCallback item;
        // Positions outside the list are ignored, so a row with no matching element does nothing
        // instead of throwing IndexOutOfBoundsException.
        if (position >= 0 && position < this.items.size()) {
            item = (MainActivity.DownloadCallback) this.items.get(position);
            this.activity.showTrackOptions(item);
        }
        // Returning true consumes the long press even for an ignored position, so no ordinary
        // click follows it.
        return true;
    }
}
