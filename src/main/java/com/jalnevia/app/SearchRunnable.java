/*
 * Lists the children of a path through the loader's audio helper, passing the cancellation signal,
 * and posts the result to the loader's handler. On success it posts a ListUpdateTask with the
 * items, request id, page size and flags. On any exception it posts a FileLoadResultRunnable with
 * the same request id. Each result carries its request id, so the receiver can match it to the
 * request that produced it.
 */
package com.jalnevia.app;

import android.os.CancellationSignal;
import android.os.Handler;

import java.util.ArrayList;

public final class SearchRunnable implements Runnable {
    public final SongListLoader owner;
    public final String query;
    public final CancellationSignal signal;
    public final int requestId;
    public final int pageSize;
    public final int flags;
    public SearchRunnable(SongListLoader owner, String query, CancellationSignal signal, int requestId, int pageSize, int flags) {
        this.owner = owner;
        this.query = query;
        this.signal = signal;
        this.requestId = requestId;
        this.pageSize = pageSize;
        this.flags = flags;
    }
    @Override
    public final void run() {
        String path = query;
        CancellationSignal cancellationSignal = signal;
        int generation = requestId;
        int limit = pageSize;
        int offset = flags;
        SongListLoader thisObject = owner;
        Handler handler = thisObject.handler;
        try {
            // The listing and the post both sit in one try, so a throwing call produces only the
            // failure post.
            ArrayList<AudioFileHelper.RootEntry> pageItems = thisObject.audio.listChildren(path, thisObject.binaryMime, cancellationSignal);
            handler.post(new ListUpdateTask(thisObject, generation, pageItems, limit, offset));
        } catch (Exception exception) {
            handler.post(new FileLoadResultRunnable(thisObject, generation, 0));
        }
    }
}
