/*
 * A single Runnable with two jobs, selected by the constructor used. Mode 0 applies a song edit
 * through the activity. Any other mode refreshes the live list. The refresh shows the live history
 * only if the tag equals the activity's current user key. Otherwise it sets an adapter over a new,
 * empty list.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

import app.util.MediaUtils;

// mode 0=应用歌曲编辑，mode 1=刷新直播列表
public final class ViewActionTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final String tag;
    public final Object payload;
    public final View view;
    public ViewActionTask(MainActivity activity, MainActivity.SongInfo song, String useNet, Button button) {
        mode = 0;
        this.activity = activity;
        this.payload = song;
        this.tag = useNet;
        this.view = button;
    }
    public ViewActionTask(ListView listView, MainActivity activity, String tag, ArrayList rows) {
        mode = 1;
        this.activity = activity;
        this.tag = tag;
        this.payload = rows;
        this.view = listView;
    }
    @Override
    public void run() {
        switch (mode) {
            case 0: {
                MainActivity.SongInfo song = (MainActivity.SongInfo) payload;
                String useNet = tag;
                Button sourceView = (Button) view;
                activity.applySongEdit(song, useNet, sourceView);
                break;
            }
            default: {
                ListView listView = (ListView) view;
                MainActivity activity = this.activity;
                String listTag = tag;
                ArrayList rows = (ArrayList) payload;
                // A tag that no longer matches the current user key leaves the list empty instead
                // of showing history.
                boolean visible = listTag.equals(activity.currentUserKey());
                // The caller's rows are cleared in both branches. In the hidden branch the adapter
                // receives a different new list, so the caller's list stays empty and detached.
                rows.clear();
                if (!visible) {
                    rows = new ArrayList<>();
                    listView.setAdapter(activity.new PlaylistAdapter(activity, rows, false));
                } else {
                    // Rows are refilled from the "live" history and then deduplicated before they
                    // are shown.
                    rows.addAll(activity.loadHistory("live"));
                    activity.setListItems(listView, MediaUtils.dedupeSearchHistory(rows), false);
                }
                break;
            }
        }
    }
}
