package com.jalnevia.app;

import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The main-thread end of one announcement board read (PlaylistLoadTask): puts what was read into
 * the board dialog's list, unless a newer read was started or the dialog closed meanwhile. A read
 * of one announcement (id > 0) replaces that one (or removes it when the server no longer has it);
 * a read of the whole board replaces the list. The row the user was on is kept by its id.
 */
public final class AnnouncementLoadTask implements Runnable {
    public final int requestId;
    public final int[] requestCounter;
    public final AppDialog dialog;
    public final MainActivity activity;
    public final boolean[] loading;
    public final Button refreshButton;
    public final ListView listView;
    public final Exception error;
    public final ArrayList loaded;
    public final long id;
    public final ArrayList announcements;
    public final TextView statusView;
    public final int selected;
    public final long selectedId;
    public final int[] selectedIndex;

    public AnnouncementLoadTask(int requestId, int[] requestCounter, AppDialog dialog, MainActivity activity, boolean[] loading,
            Button refreshButton, ListView listView, Exception error, ArrayList loaded, long id, ArrayList announcements,
            TextView statusView, int selected, long selectedId, int[] selectedIndex) {
        this.requestId = requestId;
        this.requestCounter = requestCounter;
        this.dialog = dialog;
        this.activity = activity;
        this.loading = loading;
        this.refreshButton = refreshButton;
        this.listView = listView;
        this.error = error;
        this.loaded = loaded;
        this.id = id;
        this.announcements = announcements;
        this.statusView = statusView;
        this.selected = selected;
        this.selectedId = selectedId;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public void run() {
        // Only the latest read may touch the board, and only while its dialog is still open.
        if (requestId != requestCounter[0] || !dialog.isActive() || activity.isFinishing() || activity.isDestroyed()) return;
        loading[0] = false;
        refreshButton.setEnabled(true);
        listView.setEnabled(true);
        if (error != null || loaded == null) {
            TextSetter.setTextIfChanged(statusView, "公告读取失败：" + MainActivity.describeError(activity, error, "请稍后重试。"));
            return;
        }
        if (id > 0) {
            int at = indexOfId(announcements, id);
            if (loaded.isEmpty()) {
                if (at >= 0) announcements.remove(at);
            } else if (at >= 0) {
                announcements.set(at, loaded.get(0));
            } else {
                announcements.add(0, loaded.get(0));
            }
        } else {
            announcements.clear();
            announcements.addAll(loaded);
        }
        ArrayList<String> titles = new ArrayList<>();
        for (Object item : announcements) titles.add(MainActivity.orDefault(((MainActivity.Notice) item).title, "公告"));
        listView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, titles));
        int index = indexOfId(announcements, selectedId);
        if (index < 0) index = announcements.isEmpty() ? -1 : Math.max(0, Math.min(selected, announcements.size() - 1));
        selectedIndex[0] = index;
        if (index >= 0) listView.setSelection(index);
        TextSetter.setTextIfChanged(statusView, announcements.isEmpty() ? "暂无公告" : "共" + announcements.size() + "条公告");
    }

    static int indexOfId(ArrayList list, long id) {
        if (id <= 0) return -1;
        for (int i = 0; i < list.size(); i++) {
            if (((MainActivity.Notice) list.get(i)).id == id) return i;
        }
        return -1;
    }
}
