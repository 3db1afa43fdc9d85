package com.jalnevia.app;

import android.view.View;
import android.widget.AbsListView;

public final class SelectAllClickListener implements View.OnClickListener {
    public final PlayRecordDialogShowListener listener;

    public SelectAllClickListener(PlayRecordDialogShowListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onClick(View v) {
        PlayRecordDialogShowListener y = listener;
        AbsListView listView = y.dialog.listView;
        int index = 0;
        // Sets every flag and mirrors it in the list view, so the checkboxes match what delete
        // reads. Without a list view, only the flags change.
        while (index < y.selectedFlags.length) {
            y.selectedFlags[index] = true;
            if (listView != null) {
                listView.setItemChecked(index, true);
            }
            index++;
        }
        y.activity.showMessage("已选择全部好听播放记录。");
    }
}
