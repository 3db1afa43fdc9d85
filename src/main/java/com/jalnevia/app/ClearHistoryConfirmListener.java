package com.jalnevia.app;

import android.content.DialogInterface;

/**
 * 清空 of the question ClearAllClickListener asks: deletes every record of one history (kind
 * listen: 我听的, watch: 我看的) and redraws that page. label is how the question named the
 * records (收听, 观看), so the answer says the same.
 */
public final class ClearHistoryConfirmListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String kind;
    public final String label;

    public ClearHistoryConfirmListener(MainActivity activity, String kind, String label) {
        this.activity = activity;
        this.kind = kind;
        this.label = label;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A failed save leaves the records and the page as they were.
        if (!activity.clearHistory(kind)) {
            activity.showMessageDialog("清空失败", label + "记录未能保存，请登录后重试或检查存储空间。");
            return;
        }
        if ("watch".equals(kind)) {
            activity.refreshWatchHistory();
        } else {
            activity.listenHistory.refresh();
            activity.refreshListenPage();
        }
        activity.showToast("已清空" + label + "记录。");
    }
}
