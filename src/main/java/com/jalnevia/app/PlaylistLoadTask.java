/*
 * Worker half of a playlist load. The fetched list or its exception is packed into one
 * AnnouncementLoader, together with the dialog, views, counters and cancel flag carried through
 * unchanged, and that loader is posted to the given Handler.
 */
package com.jalnevia.app;

import android.os.Handler;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Loads the playlist on the calling thread, then hands the list or the failure to
 * AnnouncementLoader.
 */
public final class PlaylistLoadTask implements Runnable {
    public final LinkUtil.LinkMarker source;

    public final long playlistId;

    public final Handler handler;

    public final int index;

    public final int[] indexes;

    public final AppDialog listHolder;

    public final MainActivity activity;

    /**
     * A one-element array used as a mutable holder and passed on to the loader.
     */
    public final boolean[] cancelFlag;

    public final Button actionButton;

    public final ListView listView;

    public final ArrayList items;

    public final TextView statusView;

    public final int selected;

    public final long elapsed;

    public final int[] counts;

    public PlaylistLoadTask(LinkUtil.LinkMarker source, long playlistId, Handler handler, int index, int[] indexes, AppDialog listHolder, MainActivity activity, boolean[] cancelFlag, Button actionButton, ListView listView, ArrayList items, TextView statusView, int selected, long elapsed, int[] counts) {
        this.source = source;
        this.playlistId = playlistId;
        this.handler = handler;
        this.index = index;
        this.indexes = indexes;
        this.listHolder = listHolder;
        this.activity = activity;
        this.cancelFlag = cancelFlag;
        this.actionButton = actionButton;
        this.listView = listView;
        this.items = items;
        this.statusView = statusView;
        this.selected = selected;
        this.elapsed = elapsed;
        this.counts = counts;
    }

    @Override
    public void run() {
        AnnouncementLoader loadTask;

        ArrayList list1;
        Exception error;
        try {
            // A source that is not an n_2 throws ClassCastException, which is caught and reported
            // like a failed fetch.
            list1 = ((androidx.core.view.n_2) source).h(playlistId);
            error = null;
        } catch (Exception e) {
            // On failure the list is null; on success the error is null.
            error = e;
            list1 = null;
        }
        // The result, or the failure, is delivered on the handler's thread.
        loadTask = new AnnouncementLoader(index, indexes, listHolder, activity, cancelFlag, actionButton, listView, error, list1, playlistId, items, statusView, selected, elapsed, counts);

        // Posting hands the loader to the handler's thread; run itself returns right after.
        handler.post(loadTask);

    }
}
