/*
 * Long-press handler on the search-history list: for a record of the current user it opens an
 * action menu whose choices SearchRecordDialogClickListener carries out with this listener and the
 * record text.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

public final class SearchRecordLongClickListener implements AdapterView.OnItemLongClickListener {
    public final MainActivity activity;
    public final String ownerKey;
    public final ArrayList records;
    public final ListView listView;
    public final AppDialog dialog;

    public SearchRecordLongClickListener(MainActivity activity, String ownerKey, ArrayList records, ListView listView, AppDialog dialog) {
        this.activity = activity;
        this.ownerKey = ownerKey;
        this.records = records;
        this.listView = listView;
        this.dialog = dialog;
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        MainActivity activity = this.activity;
        String ownerKey = this.ownerKey;
        if (!ownerKey.equals(activity.currentUserKey())) {
            // A stale owner still consumes the long press, so nothing else handles it.
            return true;
        }
        if (position < 0 || position >= records.size()) {
            // An out-of-range position returns false, leaving the event unconsumed.
            return false;
        }
        String record = (String) records.get(position);
        // Index 0 is single delete and index 1 the batch dialog, matching the which values checked
        // downstream.
        String[] actions = new String[]{"删除本条", "批量操作"};
        activity.dialogBuilder(listView).setTitle("搜索记录操作").setItems(actions, new SearchRecordDialogClickListener(this, record)).show();
        return true;
    }
}
