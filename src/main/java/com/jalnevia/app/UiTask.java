package com.jalnevia.app;

/**
 * A step posted to the main thread once background work is done. Kind 9: the live catalog that
 * app.callback.DispatchRunnable kind 5 read from the encrypted cache and published under the
 * catalog lock is shown, if it is still the one wanted and the live groups page is the one shown.
 */
public final class UiTask implements Runnable {
    public final MainActivity activity;
    public final String key;
    public final Object value;
    public final int kind;

    public UiTask(MainActivity activity, String key, Object value, int kind) {
        this.activity = activity;
        this.key = key;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        switch (kind) {
            case 9: {
                MainActivity.CatalogView view = (MainActivity.CatalogView) value;
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // A later load (another key, another user, a newer cache) replaced this view while
                // the post was queued: only the view still published is shown.
                synchronized (activity.catalogLock) {
                    if (!activity.isActiveKey(key) || activity.catalogView != view) return;
                }
                activity.liveConfigStatus = view.categories.isEmpty()
                        ? "直播配置已更新，暂无可用频道。"
                        : "共 " + view.categories.size() + " 个频道分类。";
                // Only the live groups page is redrawn: a user who went on (a group's channels, a
                // channel, another page) stays there, and finds the new groups on 返回.
                activity.liveGroups = view.categories;
                android.widget.TextView status = activity.liveStatusView;
                if (status == null || !status.isAttachedToWindow()) return;
                activity.showChannelGroups(activity.preferredGroupIndex(view.categories), view.categories);
            }
        }
    }
}
