/*
 * Runs one API request off the main thread and sends its outcome back for UI handling. run() first
 * checks owner.host, cast to MainActivity.ActivityGate, and if that gate is unavailable it returns
 * without posting anything, so the loading dialog and callback get nothing from this task.
 * Otherwise the request's JSON result, or the exception it threw, is packed with the stored UI
 * references into a PlaylistFetchTask. That task is posted on owner.handler, so all view work
 * happens on the handler's thread rather than here.
 */
package com.jalnevia.app;

import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Runnable for a background API fetch; posts the result or error back
 * through the owner's handler.
 */
public final class FetchTask implements Runnable {
    public final PlaylistApi owner;
    public final String module;
    public final String action;
    public final JSONObject params;
    public final AppDialog loading;
    public final boolean append;
    public final Button loadMore;
    public final TextView episodeCount;
    public final PlaylistApi.ResultCallback callback;
    public final String episodeListContext;

    public FetchTask(PlaylistApi owner, String module, String action, JSONObject params,
              AppDialog loading, boolean append, Button loadMore,
              TextView episodeCount, PlaylistApi.ResultCallback callback, String episodeListContext) {
        this.owner = owner;
        this.module = module;
        this.action = action;
        this.params = params;
        this.loading = loading;
        this.append = append;
        this.loadMore = loadMore;
        this.episodeCount = episodeCount;
        this.callback = callback;
        this.episodeListContext = episodeListContext;
    }

    @Override
    public final void run() {
        String module = this.module;
        String action = this.action;
        JSONObject params = this.params;
        AppDialog loading = this.loading;
        boolean append = this.append;
        Button loadMore = this.loadMore;
        TextView episodeCount = this.episodeCount;
        PlaylistApi.ResultCallback callback = this.callback;
        String episodeListContext = this.episodeListContext;
        JSONObject result = null;
        Exception error = null;
        try {
            // An unavailable host ends the task silently: no PlaylistFetchTask is posted, so
            // nothing here dismisses the loading dialog.
            if (!((MainActivity.ActivityGate) owner.host).isAvailable()) return;
            result = ((MainActivity.ActivityGate) owner.host).request(module, action, params);
        } catch (Exception exception) {
            error = exception;
        }
        // Exactly one post per run that passes the gate; result and error are forwarded as they
        // stand.
        owner.handler.post(new PlaylistFetchTask(
                owner, loading, append, loadMore, error,
                episodeCount, callback, result, episodeListContext));
    }
}
