/*
 * Long-press handler for the favorites list. It selects the pressed row and saves its position,
 * then offers a single delete action through RemoveFavoriteListener. mode.type 0 reads the title
 * from the video object; other types read the name from the album object.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import org.json.JSONObject;

public final class FavoriteLongClickListener implements android.widget.AdapterView.OnItemLongClickListener {
    public final FavoritesPanel owner;
    public final MainActivity.ActivityGate host;
    public final FavoritesPanel.FavoritesState mode;
    public final MainActivity activity;
    public FavoriteLongClickListener(FavoritesPanel owner, MainActivity.ActivityGate host, FavoritesPanel.FavoritesState mode, MainActivity activity) {
        this.owner = owner; this.host = host; this.mode = mode; this.activity = activity;
    }
    @Override public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        FavoritesPanel owner = this.owner;
        // A press during sync, before the gate is ready, or outside the bounds of items is still
        // consumed by returning true, so no click follows.
        if (owner.syncing || !host.isReady() || position < 0 || position >= owner.items.size()) return true;
        JSONObject item = owner.items.get(position);
        ListView list = owner.listView;
        list.setSelection(position);
        // Saves getSelectedItemPosition rather than position, so the stored value is the one the
        // list accepted.
        owner.saveListPosition(list.getSelectedItemPosition());
        JSONObject details = mode.type == 0 ? item.optJSONObject("video") : item.optJSONObject("album");
        String title = details.optString(mode.type == 0 ? "title" : "name");
        activity.dialogBuilder(list).setTitle(title)
            .setItems(new String[]{"删除收藏"}, new RemoveFavoriteListener(owner, host, item, 1)).setNegativeButton("取消", null).show();
        return true;
    }
}
