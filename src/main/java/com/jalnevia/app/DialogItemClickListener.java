/*
 * Handles a pick in a dialog list of strings by closing the dialog and making the chosen text the
 * activity's title.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;

public final class DialogItemClickListener implements AdapterView.OnItemClickListener {
    public final MainActivity activity;
    public final String expectedValue;
    public final ArrayList items;
    public final AppDialog dialog;

    public DialogItemClickListener(MainActivity activity, String expectedValue, ArrayList items, AppDialog dialog) {
        this.activity = activity;
        this.expectedValue = expectedValue;
        this.items = items;
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks are ignored if the current user key no longer equals the one captured when the
        // list was built, or if the position is past the list, so a stale dialog cannot retitle
        // the screen.
        if (!expectedValue.equals(activity.currentUserKey()) || position >= items.size()) return;
        String text = (String) items.get(position);
        dialog.dismiss();
        // The dialog is dismissed even when titleView is null; only the title update is skipped.
        if (activity.titleView != null) {
            activity.titleView.setText(text);
            activity.applyTitle();
        }
    }
}
