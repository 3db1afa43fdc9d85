/*
 * Item click listener for a list of listen records shown in a dialog. A valid position dismisses
 * the dialog and then starts the chosen record; positions outside the list are ignored.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

public final class SelectionListener implements AdapterView.OnItemClickListener {
    public final MainActivity activity;
    public final ArrayList items;
    public final AppDialog dialog;

    public SelectionListener(MainActivity mainActivity, ArrayList arrayList, AppDialog appDialog) {
        this.activity = mainActivity;
        this.items = arrayList;
        this.dialog = appDialog;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        String str = MainActivity.TAG;
        MainActivity mainActivity = this.activity;
        mainActivity.getClass();
        if (i >= 0 && i < this.items.size()) {
            MainActivity.ListenRecord record = (MainActivity.ListenRecord) this.items.get(i);
            this.dialog.dismiss();
            mainActivity.startListenRecord(record);
        }
    }
}
