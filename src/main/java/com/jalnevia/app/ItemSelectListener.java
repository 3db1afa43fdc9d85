/*
 * Opens the listen record at the clicked position of the list this listener was built with.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

public final class ItemSelectListener implements AdapterView.OnItemClickListener {
    public final MainActivity activity;
    public final ArrayList items;

    public ItemSelectListener(MainActivity activity, ArrayList items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        // Positions outside items, such as -1 or an index past the end of a list that has since
        // shrunk, are ignored instead of throwing.
        if (i >= 0 && i < items.size()) {
            MainActivity.ListenItem playbackRecord = (MainActivity.ListenItem) items.get(i);
            String tag = MainActivity.TAG;
            activity.openListenItem(playbackRecord);
        }
    }
}
