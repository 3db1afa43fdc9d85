package com.jalnevia.app;

import android.widget.ListView;

import java.util.ArrayList;

/**
 * Fills the 好看搜索记录 list (MenuActionListener kind 2) with the signed-in user's records of the
 * "live" scope, newest first; records is what the list's click and long-press listeners read by
 * position. Run again after a record was deleted or the records were cleared. A list built for
 * another user (the login changed since) is left alone.
 */
public final class SearchHistoryLoader implements Runnable {
    public final ListView listView;
    public final MainActivity activity;
    public final String userScope;
    public final ArrayList records;

    public SearchHistoryLoader(ListView listView, MainActivity activity, String userScope, ArrayList records) {
        this.listView = listView;
        this.activity = activity;
        this.userScope = userScope;
        this.records = records;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void run() {
        if (!userScope.equals(activity.currentUserKey()) || activity.isFinishing() || activity.isDestroyed()) return;
        ArrayList<String> keywords = activity.loadHistory("live");
        records.clear();
        records.addAll(keywords);
        ArrayList<String> labels = new ArrayList<>(keywords);
        if (labels.isEmpty()) labels.add("暂无搜索记录");
        listView.setAdapter(new ListRowAdapter(activity, activity, labels, false));
        listView.setContentDescription("好看搜索记录，共" + keywords.size() + "条");
    }
}
