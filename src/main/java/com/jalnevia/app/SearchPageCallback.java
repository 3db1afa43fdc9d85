package com.jalnevia.app;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of a novel search ({ok, items, nextCursor}): adds its books to the result list, keeps
 * the cursor of the next page and says how many books were found. LoadCompletionRunnable has
 * already dropped stale answers and cleared the loading state before this runs.
 */
public final class SearchPageCallback implements NovelSearchPanel.JsonConsumer {
    public final NovelSearchPanel panel;
    public final String requestCursor;
    public final boolean append;
    public final long focusClaim;

    public SearchPageCallback(NovelSearchPanel panel, String requestCursor, boolean append, long focusClaim) {
        this.panel = panel;
        this.requestCursor = requestCursor;
        this.append = append;
        this.focusClaim = focusClaim;
    }

    @Override
    public final void accept(JSONObject response) throws JSONException {
        // A further page answers the cursor it was asked with; once the panel's cursor moved on
        // (a new search), its books belong to another list.
        if (append && !requestCursor.equals(panel.cursor)) return;
        ArrayList<NovelSearchPanel.NovelItem> page = NovelSearchPanel.parseItems(response);
        int firstNew = panel.results.size();
        // Books already listed from an earlier page are not repeated.
        HashSet<String> ids = new HashSet<>();
        for (NovelSearchPanel.NovelItem item : panel.results) ids.add(item.id);
        for (NovelSearchPanel.NovelItem item : page) {
            if (ids.add(item.id)) panel.results.add(item);
        }
        panel.cursor = response.optString("nextCursor", "");
        panel.refreshList();
        TextSetter.setTextIfChanged(panel.statusText, panel.results.isEmpty() ? "没有找到相关小说。"
                : "找到" + panel.results.size() + "本小说" + (panel.cursor.isEmpty() ? "。" : "，可加载更多。"));
        // Focus moves to the first new book only while nothing else took the focus since the
        // search was started.
        if (firstNew < panel.results.size() && panel.activity.focusTracker.isCurrentGeneration(focusClaim)) {
            panel.activity.focusListItem(panel.resultList, firstNew);
        }
    }
}
