/*
 * Handles the two-item menu opened from a long-pressed search record. Choice 0 deletes that record
 * from the music history, syncing only if the edit reported a change, and refreshes the list;
 * choice 1 closes the history dialog and opens a multi-choice dialog for batch delete or clear
 * all. Both do nothing if the user changed since the long press.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

import java.util.ArrayList;

public final class SearchRecordDialogClickListener implements DialogInterface.OnClickListener {
    public final SearchRecordLongClickListener listener;
    public final String record;

    public SearchRecordDialogClickListener(SearchRecordLongClickListener listener, String record) {
        this.listener = listener;
        this.record = record;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SearchRecordLongClickListener l = listener;
        String ownerKey = l.ownerKey;
        MainActivity activity = l.activity;
        if (!ownerKey.equals(activity.currentUserKey())) {
            return;
        }
        if (which == 0) {
            if (activity.editHistory("music", "delete", record)) {
                activity.syncSearchHistory(false);
            }
            activity.refreshHistoryList(l.listView, l.records);
            activity.showMessage("已删除记录：" + record);
        } else if (which == 1) {
            l.dialog.dismiss();
            String ownerKey2 = activity.currentUserKey();
            ArrayList<String> history = activity.loadHistory("music");
            // History is reloaded here, so an empty one shows a message and no dialog opens.
            if (history.size() == 0) {
                activity.showMessage("暂无搜索记录。");
                return;
            }
            // checked is shared by the item listener and SearchRecordDeleteListener; it starts all
            // false, sized to the history at this moment.
            boolean[] checked = new boolean[history.size()];
            String[] items = history.toArray(new String[history.size()]);
            AppDialog.Builder builder = new AppDialog.Builder(activity);
            builder.title = "批量删除搜索记录";
            builder.setItems(items, checked, new MultiChoiceListener(checked));
            builder.setButton(DialogInterface.BUTTON_POSITIVE, "删除", null);
            builder.setButton(DialogInterface.BUTTON_NEUTRAL, "清空全部", new ClearSearchHistoryListener(activity, ownerKey2));
            AppDialog dialog2 = ai.onnxruntime.a_2.e(builder, DialogInterface.BUTTON_NEGATIVE, "取消", null, builder);
            // The delete handler goes on showListener, while the positive button itself is given a
            // null listener.
            dialog2.showListener = new SearchRecordDeleteListener(activity, dialog2, ownerKey2, history, checked);
            dialog2.show();
            activity.styleDialog(dialog2);
        }
    }
}
