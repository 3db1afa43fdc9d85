/*
 * Deletes the listen records whose keys were picked in a dialog. It saves the shortened list,
 * marks each picked key as changed, then queues a server sync and refreshes the listen pages.
 * Loading, removing, saving and marking all happen under ListenProgressStore.LOCK.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public final class DeleteListenRecordsListener implements DialogInterface.OnClickListener {
        public final MainActivity activity;
        public final Set selectedKeys;
        public final AppDialog dialog;

        public DeleteListenRecordsListener(AppDialog dialog, MainActivity activity, HashSet selectedKeys) {
            this.activity = activity;
            this.selectedKeys = selectedKeys;
            this.dialog = dialog;
        }

        @Override
        public final void onClick(DialogInterface d, int which) {
            // -1 means the records could not be saved.
            int deleted = 0;
            // A null or empty selection never touches the store and ends with the not-found
            // message.
            if (selectedKeys != null && selectedKeys.size() != 0) {
                synchronized (ListenProgressStore.LOCK) {
                    ArrayList<MainActivity.ListenRecord> records = activity.loadListenRecords();
                    // Walks backwards so that removing an entry never shifts the indices still to
                    // visit.
                    for (int index = records.size() - 1; index >= 0; index--) {
                        MainActivity.ListenRecord record = records.get(index);
                        // Null entries are dropped and counted along with the selected ones.
                        if (record == null || selectedKeys.contains(record.key)) {
                            records.remove(index);
                            deleted++;
                        }
                    }
                    if (!activity.saveListenRecords(records)) {
                        deleted = -1;
                    } else {
                        // Runs only after a successful save. Every picked key, found or not, gets
                        // its own new counter value: with changeCounter at 7 and two keys, the
                        // marks are 8 and 9.
                        for (String key : (Set<String>) selectedKeys) {
                            activity.listenChangeMarks.put("listen:" + PlaybackTextUtils.stripTrackSuffix(key),
                                    activity.changeCounter += 1L);
                        }
                    }
                }
            }
            if (deleted < 0) {
                activity.showMessageDialog("删除失败", "收听记录未能保存，请检查存储空间后重试。");
                return;
            }
            // A failed save returned above, so the dialog stays open in that case.
            if (dialog != null) dialog.dismiss();
            // The deletes reach the server now, as a single record's 删除 does (deleteListenRecord).
            if (deleted > 0) ReadingRecordSaver.enqueue(activity, null, false, true);
            activity.listenHistory.refresh();
            activity.refreshListenPage();
            // On the page's status line too, where an earlier message (nothing chosen) would stay.
            activity.showMessage(deleted > 0 ? "删除成功。" : "没有找到要删除的记录。");
        }
    }
