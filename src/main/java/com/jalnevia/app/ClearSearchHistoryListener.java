/*
 * Dialog click handler that empties the "music" search keyword list, but only while the activity's
 * current user key still equals the query this listener was built with.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

import java.util.ArrayList;

public final class ClearSearchHistoryListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String query;

    public ClearSearchHistoryListener(MainActivity activity, String query) {
        this.activity = activity;
        this.query = query;
    }

    @Override
    public final void onClick(DialogInterface ignored, int button) {
        String current = activity.currentUserKey();
        // A dialog opened for a different user key does nothing once that key has changed.
        if (!query.equals(current)) {
            return;
        }
        boolean saved = false;
        try {
            activity.getSearchHistory().replaceKeywords("music", new ArrayList<String>());
            activity.refreshSearchUi(false);
            saved = true;
        } catch (Exception exception) {
            activity.showToast("搜索记录保存失败，请稍后重试。");
        }
        // Views are cleared and the success toast shown only after both the history write and the
        // UI refresh finish; an exception from either leaves the views as they were.
        if (saved) {
            activity.clearSearchViews();
            activity.showToast("已清空好听搜索记录。");
        }
    }
}
