/*
 * Deletes one listening record after confirmation, then refreshes the list; if MainActivity
 * reports the save failed, only an error dialog is shown.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

public final class DeleteRecordListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final MainActivity.ListenItem record;

    public DeleteRecordListener(MainActivity activity, MainActivity.ListenItem record) {
        this.activity = activity;
        this.record = record;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        String key = record.key;
        // removeRecord returns false when the change could not be persisted, so the list refresh
        // and success message are skipped.
        if (!activity.removeRecord(key)) {
            activity.showMessageDialog("删除失败", "播放记录未能保存，请检查存储空间后重试。");
            return;
        }
        activity.refreshRecords();
        activity.showMessage("删除成功。");
    }
}
