package com.jalnevia.app;

import android.view.View;
import android.widget.AbsListView;

// kind 0: 全选/取消全选 of a checked-item dialog (batch remove from a playlist); kind 1: 全选 of
// the playlist picker (batch delete); kind 2: select all play records.
public final class SelectAllClickListener implements View.OnClickListener {
    public final int kind;
    public final PlayRecordDialogShowListener listener;
    public final boolean[] flags;
    public final AppDialog dialog;

    public SelectAllClickListener(PlayRecordDialogShowListener listener) {
        this.kind = 2;
        this.listener = listener;
        this.flags = null;
        this.dialog = null;
    }

    public SelectAllClickListener(boolean[] flags, AppDialog dialog, int kind) {
        this.kind = kind;
        this.listener = null;
        this.flags = flags;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        if (kind != 2) {
            // The flags are the same array the dialog's item listener and the confirm button read,
            // so the list view is mirrored to keep the checkboxes in step with them.
            boolean[] selected = flags;
            boolean target = true;
            if (kind == 0) {
                // The toggle clears everything when every item is already selected.
                boolean all = true;
                for (boolean flag : selected) all &= flag;
                target = !all;
            }
            AbsListView listView = dialog.listView;
            for (int index = 0; index < selected.length; index++) {
                selected[index] = target;
                if (listView != null) listView.setItemChecked(index, target);
            }
            return;
        }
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
