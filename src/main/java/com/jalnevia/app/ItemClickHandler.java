/*
 * Opens the clicked entry of a novel list. It holds the panel, list, group name and type given at
 * construction and passes a copy of the list, with the clicked position, to the panel's
 * asynchronous fetch.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

public final class ItemClickHandler implements AdapterView.OnItemClickListener {
    public final ArrayList items;
    public final NovelSearchPanel host;
    public final String groupName;
    public final NovelSearchPanel.NovelItem groupType;

    public ItemClickHandler(NovelSearchPanel jsonLoader, ArrayList arrayList, String str, NovelSearchPanel.NovelItem groupType) {
        this.host = jsonLoader;
        this.items = arrayList;
        this.groupName = str;
        this.groupType = groupType;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        NovelSearchPanel jsonLoader = this.host;
        ArrayList arrayList = this.items;
        String str = this.groupName;
        NovelSearchPanel.NovelItem type = this.groupType;

        // Positions outside the list are ignored.
        if (i >= arrayList.size() || i < 0 || i >= arrayList.size()) {
            return;
        }
        // The callback gets a copy, so later changes to the stored list do not affect the fetch
        // result handling.
        ArrayList arrayList2 = new ArrayList(arrayList);
        jsonLoader.fetchAsync(str, type, jsonLoader.activity.dialogStack.top(), jsonLoader.statusText, new TaskRunnable3(5), new ChapterOffsetCallback(jsonLoader, arrayList2, i, str, type));
    }
}
