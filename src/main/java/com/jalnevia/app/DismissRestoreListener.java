/*
 * Runs when a list dialog closes. It cancels a pending restore callback. If the host is active and
 * not kept alive, it puts the list's saved scroll state back and moves focus to the root or the
 * selected row. Last, it forwards the dismissal to the host's own listener. The adapter, item
 * count and state captured at construction decide whether the saved state still fits the list.
 */
package com.jalnevia.app;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

// 对话框关闭时恢复列表状态与焦点
public final class DismissRestoreListener
implements DialogInterface.OnDismissListener {
    public final ListDialogBuilder host;
    public final Handler handler;
    public final Runnable restoreAction;
    public final ListView listView;
    /**
     * Kept as Object and compared by identity with the list's current adapter, so only that very
     * same adapter instance lets the saved state be restored.
     */
    public final Object adapter;
    public final int count;
    public final Parcelable listState;

    public DismissRestoreListener(ListDialogBuilder controller, Handler handler, Runnable restoreAction, ListView listView, ListAdapter adapter, int count, Parcelable listState) {
        this.host = controller;
        this.handler = handler;
        this.restoreAction = restoreAction;
        this.listView = listView;
        this.adapter = adapter;
        this.count = count;
        this.listState = listState;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        // 移除队列中待处理的恢复任务
        this.handler.removeCallbacks(this.restoreAction);
        // 如果未设置保持活动状态，则恢复列表滚动状态，并尝试将焦点返回给列表或根视图，执行无障碍操作
        if (!host.keepAlive && host.isActive()) {
            View root = host.contentView;
            View view = root;
            if (root != null) {
                view = root;
                if (root.isAttachedToWindow()) {
                    view = root;
                    if (root.isShown()) {
                        // 仅在列表内容未变化时恢复之前保存的状态
                        if (listView != null && listView.getAdapter() == adapter && listView.getCount() == count) {
                            if (listState != null) {
                                listView.onRestoreInstanceState(listState);
                            }
                        }
                        root.requestFocus();
                        if (listView != null) {
                            // The selected row's index among the visible child views: selected
                            // item 12 with first visible 10 gives child 2. A negative or
                            // out-of-range result means the row is off screen, so the action stays
                            // on the root.
                            int pos = listView.getSelectedItemPosition() - listView.getFirstVisiblePosition();
                            view = root;
                            if (pos >= 0) {
                                view = root;
                                if (pos < listView.getChildCount()) {
                                    view = listView.getChildAt(pos);
                                }
                            }
                        }
                        view.performAccessibilityAction(64, null);
                    }
                }
            }
        }
        // 如果设置了监听器且宿主仍活动，则通知监听器对话框已被关闭
        if (host.dismissListener != null && host.isActive()) {
            host.dismissListener.onDismiss(dialogInterface);
        }
    }
}
