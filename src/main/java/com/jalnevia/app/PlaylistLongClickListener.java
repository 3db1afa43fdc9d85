/*
 * Opens an action menu for a long-pressed playlist in a dialog's list. The press is ignored while
 * the API marks that dialog busy or when the position is outside the item list. Otherwise the
 * playlist id is stored on the API, the row is selected, and a five-action menu is shown.
 * PlaylistDialogListener handles the chosen action using the same list state.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

public final class PlaylistLongClickListener implements AdapterView.OnItemLongClickListener {
    public final PlaylistApi api;
    public final AppDialog dialog;
    public final ArrayList items;
    public final ListView listView;
    public final Runnable refresher;
    public final TextView titleView;
    public final Button actionButton;
    public final long[] ids;

    public PlaylistLongClickListener(PlaylistApi api, AppDialog dialog, ArrayList items, ListView listView, PlaylistFetchTask refresher, TextView titleView, Button actionButton, long[] ids) {
        this.api = api;
        this.dialog = dialog;
        this.items = items;
        this.listView = listView;
        this.refresher = refresher;
        this.titleView = titleView;
        this.actionButton = actionButton;
        this.ids = ids;
    }

    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        AppDialog target = dialog;
        Runnable r = refresher;
        TextView tv = titleView;
        Button bt = actionButton;
        long[] iv = ids;
        PlaylistApi api = this.api;
        if (!api.busyDialogs.contains(target)) {
            if (position >= 0) {
                ArrayList list = items;

                if (position < list.size()) {
                    // Items must be JSONObject; any other type makes this cast throw
                    // ClassCastException.
                    JSONObject playlist = (JSONObject) list.get(position);
                    // optString gives an empty string when id or name is absent, so such a
                    // playlist still gets a menu. api.context must be a MainActivity for the
                    // dialog builder call below.
                    api.sourceTag = playlist.optString("id");
                    ListView listView = this.listView;
                    listView.setSelection(position);
                    ((MainActivity) api.context).dialogBuilder(listView)
                            .setTitle(playlist.optString("name"))
                            .setItems(new String[]{"重命名", "删除歌单", "批量操作",
                                    "分享歌单", "歌单自定义排序"},
                                    new PlaylistDialogListener(api, playlist, r, target, tv, bt, list, iv))
                            .setNegativeButton("取消", null).show();
                }
            }
        }

        // Always returns true, so the long press counts as consumed even when it was ignored, and
        // no normal click follows.
        return true;
    }
}
