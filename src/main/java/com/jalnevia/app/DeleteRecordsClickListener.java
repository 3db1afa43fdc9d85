/*
 * Dialog handler that deletes the selected watch-history records. Under the activity's history
 * lock it loads the history, drops entries whose videoId is a selected key, saves the list and
 * bumps a change mark per key. It then shows a save-failure dialog, or else dismisses the owning
 * dialog, refreshes the history view and announces whether anything was removed.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public final class DeleteRecordsClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final Set selectedKeys;
    public final AppDialog dialog;

    public DeleteRecordsClickListener(AppDialog dialog, MainActivity activity, HashSet selectedKeys) {
        this.activity = activity;
        this.selectedKeys = selectedKeys;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        final MainActivity host = this.activity;
        final Set keys = this.selectedKeys;
        Object lock = host.historyLock;
        int removedCount;
        saved:
        {
            synchronized(lock) {
                int removed = 0;
                // A null or empty key set skips loading entirely and reports zero removed, which
                // gives the nothing-found message.
                if (keys != null && keys.size() != 0) {
                    ArrayList<MainActivity.ListenItem> items = host.loadWatchHistory();
                    // -1 marks a failed save
                    removedCount = -1;
                    // Walking backwards keeps unvisited indexes valid as remove shifts later
                    // items; null entries are dropped and counted too.
                    for (int index = items.size() - 1; index >= 0; --index) {
                        MainActivity.ListenItem item = items.get(index);
                        if (item == null || keys.contains(item.videoId)) {
                            items.remove(index);
                            removed++;
                        }
                    }

                    // A failed save breaks out with removedCount still at -1, and no change marks
                    // are written.
                    if (!host.saveHistory(items)) {
                        break saved;
                    }

                    for (String key : (Set<String>) keys) {
                        // Each mark takes the next value of the shared changeCounter, so the marks
                        // from one delete are distinct and increasing.
                        host.listenChangeMarks.put("video:" + key, host.changeCounter += 1L);
                    }
                }
                removedCount = removed;
            }
        }

        if (removedCount < 0) {
            this.activity.showMessageDialog("删除失败", "播放记录未能保存，请检查存储空间后重试。");
            return;
        }

        if (this.dialog != null) {
            this.dialog.dismiss();
        }

        this.activity.refreshWatchHistory();

        String message;
        if (removedCount > 0) {
            message = "删除成功。";
        } else {
            message = "没有找到要删除的记录。";
        }

        this.activity.announce(message);
    }
}
