/*
 * Shows the text of a tapped list row as a toast; items must hold Strings in the order of the
 * rows.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

public final class SongListItemClickListener implements AdapterView.OnItemClickListener {
        public final MainActivity activity;
        public final ArrayList items;

        public SongListItemClickListener(MainActivity activity, ArrayList items) {
            this.activity = activity;
            this.items = items;
        }

        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions outside items are ignored rather than throwing.
            if (position < 0 || position >= items.size()) return;
            String selected = (String) items.get(position);
            activity.showToast(selected);
        }
    }
