/*
 * List item click listener with two behaviours, chosen by kind. Kind 0 serves an AppDialog list.
 * In multi-choice mode it copies the row's checked state into the builder and notifies that
 * listener, leaving the dialog open. Otherwise it calls the click listener, if one is set, and
 * dismisses the dialog. Any other kind plays the artist group at the clicked position.
 */
package com.jalnevia.app;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

public final class ItemClickHandler2 implements AdapterView.OnItemClickListener {
    public final int kind;
    public final Object first;
    public final Object second;

    public ItemClickHandler2(Object obj, Object obj2, int i) {
        this.kind = i;
        this.first = obj;
        this.second = obj2;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        switch (this.kind) {
            case 0:
                AppDialog appDialog = (AppDialog) this.first;
                AppDialog.Builder builder = (AppDialog.Builder) this.second;
                // Clicks that arrive after the dialog stopped being active are ignored.
                if (appDialog.isActive()) {
                    if (builder.multiChoiceListener != null) {
                        boolean z2 = appDialog.listView.isItemChecked(i);
                        // The list view's own checked state is the value copied here, so
                        // builder.checkedItems must have an entry for every row.
                        builder.checkedItems[i] = z2;
                        builder.multiChoiceListener.onClick(appDialog, i, z2);
                        return;
                    }
                    DialogInterface.OnClickListener clickListener = builder.clickListener;
                    if (clickListener != null) {
                        clickListener.onClick(appDialog, i);
                    }
                    appDialog.dismiss();
                    return;
                }
                return;
            default:
                MainActivity mainActivity = (MainActivity) this.first;
                ArrayList arrayList = (ArrayList) this.second;
                String str = MainActivity.TAG;
                mainActivity.getClass();
                // Positions at or past the end of the list are ignored.
                if (i < arrayList.size()) {
                    mainActivity.playTrack((ArtistGroup) arrayList.get(i));
                    return;
                }
                return;
        }
    }
}
