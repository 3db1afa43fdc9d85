/*
 * Opens the chapter list for a clicked search result. It builds a NovelItem from the result's book
 * id, title and author and passes the result's source and the raw result along with it.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

public final class SearchResultClickListener implements AdapterView.OnItemClickListener {
    public final NovelSearchPanel provider;
    public final ArrayList items;
    public final String keyword;
    public final long filter;
    public final TextView errorView;

    public SearchResultClickListener(NovelSearchPanel provider, ArrayList items, String keyword, long filter, TextView errorView) {
        this.provider = provider;
        this.items = items;
        this.keyword = keyword;
        this.filter = filter;
        this.errorView = errorView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks are dropped if the position is past the list, the current user differs from the
        // one captured with the results, or the session generation has moved on.
        if (position >= items.size() || !keyword.equals(ReadProgressStore.currentUserId(provider.activity)) || filter != SessionManager.generation) return;
        try {
            JSONObject item = (JSONObject) items.get(position);
            provider.openChapterList(item.getString("source"), new NovelSearchPanel.NovelItem(new JSONObject().put("id", item.getString("book")).put("title", item.getString("title")).put("author", item.getString("author"))), item);
        } catch (Exception ex) {
            // A missing field throws JSONException, whose message is shown in the error view
            // instead of propagating.
            TextSetter.setTextIfChanged(errorView, ex.getMessage());
        }
    }
}
