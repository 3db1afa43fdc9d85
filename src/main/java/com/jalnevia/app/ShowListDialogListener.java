/*
 * Once the dialog is shown, asks the activity to focus the list item at the position fixed at
 * construction in the given list view.
 */
package com.jalnevia.app;

import android.content.DialogInterface;
import android.widget.ListView;

public final class ShowListDialogListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final ListView listView;
    public final int position;

    public ShowListDialogListener(int position, ListView listView, MainActivity activity) {
        this.activity = activity;
        this.listView = listView;
        this.position = position;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        this.activity.focusListItem(this.listView, this.position);
    }
}
