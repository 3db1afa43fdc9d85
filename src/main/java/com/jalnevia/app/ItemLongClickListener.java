package com.jalnevia.app;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

/**
 * Long press on a row of 我听的 grouped by artist (TaskRunnable refreshes that list): a tap plays
 * the group, a long press opens it to show its records one by one, as ArtistGroupClickListener
 * does.
 */
public final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
    public final MainActivity activity;
    public final ArrayList<ArtistGroup> groups;

    public ItemLongClickListener(MainActivity activity, ArrayList<ArtistGroup> groups) {
        this.activity = activity;
        this.groups = groups;
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A row left over from before the list was refilled opens nothing.
        if (position >= 0 && position < groups.size()) activity.openArtistGroup(groups.get(position));
        // Consumed either way, so no tap follows the long press.
        return true;
    }
}
