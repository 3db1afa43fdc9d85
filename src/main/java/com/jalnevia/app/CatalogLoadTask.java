/*
 * Resets the catalog list for one book and starts loading it again through the owner's retrying
 * fetch.
 */
package com.jalnevia.app;

import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

public final class CatalogLoadTask implements Runnable {
    public final NovelSearchPanel owner;
    public final Button button;
    public final ArrayList items;
    public final ListView listView;
    public final String source;
    public final NovelSearchPanel.NovelItem book;
    public final TextView statusView;
    public final AppDialog target;
    public final String title;
    public final long requestId;
    public final JSONObject extraJson;

    public CatalogLoadTask(NovelSearchPanel owner, Button button, ArrayList items, ListView listView, String source, NovelSearchPanel.NovelItem book, TextView statusView, AppDialog target, String title, long requestId, JSONObject extraJson) {
        this.owner = owner;
        this.button = button;
        this.items = items;
        this.listView = listView;
        this.source = source;
        this.book = book;
        this.statusView = statusView;
        this.target = target;
        this.title = title;
        this.requestId = requestId;
        this.extraJson = extraJson;
    }

    @Override
    public void run() {
        String source = this.source;
        TextView statusView = this.statusView;
        AppDialog target = this.target;
        String title = this.title;
        long requestId = this.requestId;
        JSONObject extraJson = this.extraJson;
        // 8 is View.GONE, so the button takes no space while the catalog loads.
        button.setVisibility(8);
        // The list is emptied and gets a fresh adapter before the request, so rows from an earlier
        // book are not shown during loading.
        items.clear();
        StyledListAdapter adapter = owner.createAdapter(items);
        listView.setAdapter(adapter);
        // The book id is URL-encoded with encodeUrlParam before it goes into the query.
        // ConditionCheck receives the dialog, title and request id, SongListLoadCallback receives
        // the list state, and ErrorCallback receives the button.
        owner.fetchWithRetry("/api/novels/catalog?source=" + source + "&book=" + NovelSearchPanel.encodeUrlParam(book.id), statusView,
                new ConditionCheck(owner, target, title, requestId),
                new SongListLoadCallback(owner, items, listView, statusView, source, book, extraJson, target, button), new ErrorCallback(0, button), null, -1);
    }
}
