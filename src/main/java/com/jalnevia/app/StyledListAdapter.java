/*
 * Shows the search panel's list data with the stock single-text row layout. Each row is then made
 * multi-line, with 18 sp text, 12 px padding on every side and the activity's text theme.
 */
package com.jalnevia.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public final class StyledListAdapter extends ArrayAdapter<Object> {
    public final NovelSearchPanel owner;

    public StyledListAdapter(
            NovelSearchPanel ownerPanel, MainActivity activity, List data) {
        super(activity, android.R.layout.simple_list_item_1, data);
        this.owner = ownerPanel;
    }

    @Override public View getView(int position, View reuse, ViewGroup parent) {
        // The cast relies on simple_list_item_1 having a TextView as its root. Rows may be
        // recycled, so every style is applied again on each call.
        TextView v = (TextView) super.getView(position, reuse, parent);
        v.setSingleLine(false);
        v.setTextSize(18f);
        v.setPadding(12, 12, 12, 12);
        owner.activity.applyTextTheme(v);
        return v;
    }
}
