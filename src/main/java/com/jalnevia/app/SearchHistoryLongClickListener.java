/*
 * Long-pressing a search-history row opens a one-item dialog whose action deletes that entry
 * through DeleteConfirmListener. It acts only while the stored query still equals
 * mainActivity.currentUserKey(), so a list built for another key cannot delete anything. Every
 * path returns true, consuming the press.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

public final class SearchHistoryLongClickListener
implements AdapterView.OnItemLongClickListener {
    public final MainActivity activity;
    public final String query;
    public final ArrayList history;
    public final ListView listView;
    public final Runnable onDelete;
    public SearchHistoryLongClickListener(MainActivity mainActivity, String currentSearchQuery, ArrayList arrayList, ListView listView, Runnable runnable) {
        this.activity = mainActivity;
        this.query = currentSearchQuery;
        this.history = arrayList;
        this.listView = listView;
        this.onDelete = runnable;
    }
    @Override
    public final boolean onItemLongClick(AdapterView adapterView, View view, int position, long id) {
        MainActivity mainActivity = this.activity;
        String currentSearch = mainActivity.currentUserKey();
        String expectedQuery = this.query;
        if (!expectedQuery.equals(currentSearch)) return true;
        // A position past the end of the history list is consumed with no action.
        if (position >= this.history.size()) return true;
        String entry = (String)this.history.get(position);
        mainActivity.dialogBuilder(this.listView).setTitle("\u641c\u7d22\u8bb0\u5f55\u64cd\u4f5c").setItems(new String[]{"\u5220\u9664\u672c\u6761"}, new DeleteConfirmListener(mainActivity, expectedQuery, entry, this.onDelete)).show();
        return true;
    }
}
