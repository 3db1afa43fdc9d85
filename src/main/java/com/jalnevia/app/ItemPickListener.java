/*
 * Dialog click handler that starts a batch download of itemsCopy, using the quality option at the
 * clicked position in items.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

import java.util.ArrayList;

public final class ItemPickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final ArrayList<MainActivity.QualityOption> items;
    public final ArrayList<MainActivity.QualityOption> itemsCopy;

    public ItemPickListener(MainActivity activity,
            ArrayList<MainActivity.QualityOption> items,
            ArrayList<MainActivity.QualityOption> itemsCopy) {
        this.activity = activity;
        this.items = items;
        this.itemsCopy = itemsCopy;
    }

    @Override
    public final void onClick(DialogInterface ignored, int which) {
        // Positions outside items are ignored, including the negative values a dialog passes for
        // its buttons rather than list rows.
        if (which >= 0 && which < items.size()) {
            activity.startBatchDownload(itemsCopy, items.get(which), null);
        }
    }
}
