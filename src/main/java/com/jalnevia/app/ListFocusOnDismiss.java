/*
 * When a dialog closes, moves focus back to a list and asks the activity to focus the item at the
 * saved position.
 */
package com.jalnevia.app;

import android.content.DialogInterface;
import android.widget.ListView;

public final class ListFocusOnDismiss implements DialogInterface.OnDismissListener {

    public final ListView listView;

    public final MainActivity activity;

    public final int position;

    public ListFocusOnDismiss(int position, ListView listView, MainActivity activity) {
        this.listView = listView;
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        ListView list = listView;
        list.requestFocus();
        // Negative positions such as -1 are clamped to 0, so focus falls on the first item.
        int target = Math.max(0, position);
        activity.focusListItem(list, target);
    }
}
