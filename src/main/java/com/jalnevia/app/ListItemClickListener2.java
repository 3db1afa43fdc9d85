/*
 * Item click handler that marks the tapped row as checked in the panel's list and moves the
 * selection to it, without acting on the item.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.AdapterView;

public final class ListItemClickListener2 implements android.widget.AdapterView.OnItemClickListener {
    public final ListPanel panel;
    public ListItemClickListener2(ListPanel panel) { this.panel = panel; }
    @Override public final void onItemClick(AdapterView<?> a, View v, int pos, long id) {
        panel.listView.setItemChecked(pos, true);
        panel.listView.setSelection(pos);
    }
}
