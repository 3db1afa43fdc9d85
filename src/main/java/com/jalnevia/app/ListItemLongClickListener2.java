/*
 * Long-press listener that opens the entry menu for the item at the pressed position in newItems.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

public final class ListItemLongClickListener2 implements AdapterView.OnItemLongClickListener {
                public final MainActivity activity;
                public final ArrayList newItems;
                public ListItemLongClickListener2(MainActivity activity, ArrayList arrayList) {
                    this.activity = activity;
                    newItems = arrayList;
                }
                @Override
                public final boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Positions at or beyond newItems.size() open no menu, which keeps get from
                    // throwing IndexOutOfBoundsException.
                    if (position < newItems.size()) {
                        activity.showEntryMenu((MainActivity.ListenItem) newItems.get(position));
                    }
                    // Returns true in every case, so the long press counts as handled even when no
                    // menu opened.
                    return true;
                }
            }
