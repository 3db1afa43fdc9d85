/*
 * Looks up a book's saved reading position, then posts a ReadPositionTask carrying the result to
 * host.mainHandler. For any source other than local, it scans the items of a ReadProgressStore
 * built from the activity and bookId and keeps the first one whose source and book fields equal
 * this source and query.id. Local books are looked up through LocalReadingRecords.find with
 * query.id. The remaining fields are only passed through to the posted task.
 */
package com.jalnevia.app;

import android.widget.TextView;

import java.util.Iterator;

import org.json.JSONObject;

public final class LoadBookRunnable implements Runnable {
    public final NovelSearchPanel host;
    public final String source;
    public final String bookId;
    public final NovelSearchPanel.NovelItem query;
    public final int pageIndex;
    public final int pageSize;
    public final AppDialog settings;
    public final long startTime;
    public final NovelSearchPanel.ResultCallback listener;
    public final TextView view;
    public final Runnable onDone;

    public LoadBookRunnable(NovelSearchPanel host, String source, String bookId, NovelSearchPanel.NovelItem query,
                     int pageIndex, int pageSize, AppDialog settings, long startTime,
                     NovelSearchPanel.ResultCallback listener, TextView view, Runnable onDone) {
        this.host = host;
        this.source = source;
        this.bookId = bookId;
        this.query = query;
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
        this.settings = settings;
        this.startTime = startTime;
        this.listener = listener;
        this.view = view;
        this.onDone = onDone;
    }

    @Override
    public void run() {
        // Looks up the saved reading record for the book, then hands the result to the main thread.
        boolean failed = false;
        JSONObject position = null;
        // Any exception, including a null query.id reaching key.equals, sets failed and clears
        // position. The task is still posted in every case, with failed telling it whether the
        // lookup threw.
        try {
            boolean local = "local".equals(source);
            if (!local) {
                ReadProgressStore records = new ReadProgressStore(host.activity, bookId);
                String key = query.id;
                Iterator<JSONObject> iterator = records.listFanqieItems().iterator();
                while (iterator.hasNext()) {
                    JSONObject record = iterator.next();
                    if (source.equals(record.optString("source")) && key.equals(record.optString("book"))) {
                        position = record;
                        break;
                    }
                }
            } else {
                position = new LocalReadingRecords(host.activity, bookId).find(query.id);
            }
        } catch (Exception ignored) {
            failed = true;
            position = null;
        }
        host.mainHandler.post(new ReadPositionTask(host, pageIndex, pageSize, settings, bookId,
                startTime, failed, listener, position, view, onDone));
    }
}
