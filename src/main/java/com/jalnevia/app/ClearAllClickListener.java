/*
 * Opens a confirmation dialog for clearing every history record of one kind. The deletion itself
 * happens in ClearHistoryConfirmListener, which receives the same kind and its display label.
 */
package com.jalnevia.app;

import android.view.View;

public final class ClearAllClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final String kind;
    public ClearAllClickListener(MainActivity outer, String type) {
        this.activity = outer;
        this.kind = type;
    }

    @Override public void onClick(View v) {
        String label = MainActivity.kindLabel(kind);
        // Cancel gets a null listener, so it only dismisses the dialog.
        activity.dialogBuilder(activity).setTitle("清空".concat(label))
                .setMessage("确定要删除全部" + label + "记录吗？")
                .setPositiveButton("清空", new ClearHistoryConfirmListener(activity, kind, label))
                .setNegativeButton("取消", null).show();
    }
}
