/*
 * Starts an announcement load for a given version while blocking overlapping loads. The
 * one-element arrays are shared mutable cells: the loading flag, request counter and selected
 * index are read and written both here and by the PlaylistLoadTask they are handed to. A load
 * disables the refresh button and list, shows a loading message, tags the request with a fresh
 * counter value and runs the task on a daemon thread.
 */
package com.jalnevia.app;

import android.os.Handler;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.function.LongConsumer;

public final class AnnouncementLoader2 implements LongConsumer {
    public final boolean[] loading;
    public final AppDialog connectivity;
    public final Button refreshButton;
    public final ListView list;
    public final TextView status;
    public final int[] requestCounter;
    public final int[] selectedIndex;
    public final ArrayList announcements;
    public final LinkUtil.LinkMarker boardCallback;
    public final Handler handler;
    public final MainActivity activity;

    public AnnouncementLoader2(boolean[] loading, AppDialog dialog, Button button, ListView listView, TextView textView, int[] requestCounter, int[] selectedIndex, ArrayList announcements, androidx.core.view.n_2 boardCallback, Handler handler, MainActivity activity) {
        this.loading = loading;
        this.connectivity = dialog;
        this.refreshButton = button;
        this.list = listView;
        this.status = textView;
        this.requestCounter = requestCounter;
        this.selectedIndex = selectedIndex;
        this.announcements = announcements;
        this.boardCallback = boardCallback;
        this.handler = handler;
        this.activity = activity;
    }

    @Override
    public final void accept(long version) {
        // Nothing happens while a load is in flight or once the dialog is no longer active; this
        // method never clears loading[0] itself.
        if (this.loading[0] || !this.connectivity.isActive()) {
            return;
        }
        this.loading[0] = true;
        this.refreshButton.setEnabled(false);
        this.list.setEnabled(false);
        TextView textView = this.status;
        String msg = "正在读取公告…";
        TextSetter.setTextIfChanged(textView, msg);
        // Pre-increment gives each load a new id, e.g. counter 4 becomes 5; the task receives both
        // this id and the shared counter.
        int requestId = ++this.requestCounter[0];
        int selectedIndex = this.selectedIndex[0];
        // oldVersion is the id of the currently selected notice, or 0 when the selection is out of
        // range, e.g. index -1 or an empty list.
        long oldVersion = selectedIndex >= 0 && selectedIndex < this.announcements.size() ? ((MainActivity.Notice) this.announcements.get(selectedIndex)).id : 0L;
        Thread thread = new Thread(new PlaylistLoadTask(this.boardCallback, version, this.handler, requestId, this.requestCounter, this.connectivity, this.activity, this.loading, this.refreshButton, this.list, this.announcements, textView, selectedIndex, oldVersion, this.selectedIndex), "announcement-board");
        // As a daemon thread it does not keep the JVM alive on its own.
        thread.setDaemon(true);
        thread.start();
    }
}
