/*
 * Confirms deletion of one listen record by its key. On failure it shows an error dialog and stops
 * without refreshing. On success it reloads listenHistory, redraws the listen page and shows a
 * toast.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

public final class DeleteConfirmListener2 implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final MainActivity.ListenRecord entry;

    public DeleteConfirmListener2(MainActivity activity, MainActivity.ListenRecord entry) {
        this.activity = activity;
        this.entry = entry;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (!activity.deleteListenRecord(entry.key)) {
            activity.showMessageDialog("删除失败", "收听记录未能保存，请检查存储空间后重试。");
            return;
        }
        activity.listenHistory.refresh();
        activity.refreshListenPage();
        activity.showToast("删除成功。");
    }
}
