/*
 * Delete button of the play-record dialog: it gathers the keys of checked records from the shared
 * flags and records list, then asks for confirmation showing the count, and
 * DeleteListenRecordsListener does the removal on yes.
 */
package com.jalnevia.app;

import android.view.View;

import java.util.HashSet;

public final class DeletePlayRecordClickListener implements View.OnClickListener {
    public final PlayRecordDialogShowListener listener;

    public DeletePlayRecordClickListener(PlayRecordDialogShowListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onClick(View v) {
        // A set, so a repeated key counts once in the confirmation message.
        HashSet<String> selectedIds = new HashSet<>();
        PlayRecordDialogShowListener y = listener;
        // Flags and records are walked together up to the shorter length, so a size mismatch never
        // indexes past either.
        for (int index = 0; index < y.selectedFlags.length && index < y.records.size(); index++) {
            if (y.selectedFlags[index]) {
                MainActivity.ListenRecord record = (MainActivity.ListenRecord) y.records.get(index);
                // Records without a key (what the delete matches) are skipped and not counted.
                if (record != null && record.key != null && record.key.length() > 0) {
                    selectedIds.add(record.key);
                }
            }
        }
        MainActivity activity = y.activity;
        // With nothing selected, the user is told to select first and no confirmation opens.
        if (selectedIds.size() == 0) {
            activity.showMessage("请先选择要删除的好听播放记录。");
        } else {
            if (selectedIds.size() == 0) {
                activity.showMessage("请先选择要删除的好听播放记录。");
            } else {
                activity.dialogBuilder(activity)
                        .setTitle("删除好听记录")
                        .setMessage("是否删除选中的 " + selectedIds.size() + " 条记录？")
                        .setPositiveButton("是", new DeleteListenRecordsListener(y.dialog, activity, selectedIds))
                        .setNegativeButton("否", null)
                        .show();
            }
        }
    }
}
