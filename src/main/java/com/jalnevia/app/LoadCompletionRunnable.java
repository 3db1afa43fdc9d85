/*
 * Applies a finished novel page load on the UI thread. It drops the result silently when the
 * panel's request generation, active state, user id or session generation has changed since the
 * load began. Otherwise it clears loading, re-enables the load-more button, and either passes the
 * payload to the callback or writes a failure to the status view and runs the fallback.
 */
package com.jalnevia.app;

import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

public final class LoadCompletionRunnable implements Runnable {
    public final NovelSearchPanel loader;
    public final int pageIndex;
    public final String cacheKey;
    public final long timestamp;
    public final BooleanSupplier isCancelled;
    public final TextView statusView;
    public final String errorMessage;
    public final Runnable fallback;
    public final NovelSearchPanel.JsonConsumer callback;
    public final JSONObject payload;
    public LoadCompletionRunnable(NovelSearchPanel loader, int pageIndex, String cacheKey, long timestamp, BooleanSupplier isCancelled, TextView statusView, String errorMessage, Runnable fallback, NovelSearchPanel.JsonConsumer callback, JSONObject payload) {
        this.loader = loader; this.pageIndex = pageIndex; this.cacheKey = cacheKey;
        this.timestamp = timestamp; this.isCancelled = isCancelled; this.statusView = statusView;
        this.errorMessage = errorMessage; this.fallback = fallback; this.callback = callback; this.payload = payload;
    }
    @Override
    public final void run() {
        final NovelSearchPanel owner = this.loader;
        int requestPage = pageIndex;
        String authKey = cacheKey;
        long requestGeneration = timestamp;
        // pageIndex is compared with the panel's requestGeneration and timestamp with
        // SessionManager.generation; any mismatch returns before loading is cleared or the button
        // re-enabled.
        if (requestPage != owner.requestGeneration || !owner.isActive()
                || !authKey.equals(ReadProgressStore.currentUserId(owner.activity))
                || requestGeneration != SessionManager.generation) {
            return;
        }
        owner.loading = false;
        owner.loadMoreButton.setEnabled(true);
        // When isCancelled returns true the result is applied; when it returns false the status
        // shows a cancellation notice and the fallback is not run.
        if (isCancelled.getAsBoolean()) {
            String message;
            if (errorMessage != null) {
                message = "加载失败：" + errorMessage;
            } else {
                try {
                    // A successful callback returns at once; an exception it throws becomes a
                    // read-failure message followed by the fallback.
                    callback.accept(payload);
                    return;
                } catch (Exception e) { message = "读取失败：" + e.getMessage(); }
            }
            TextSetter.setTextIfChanged(statusView, message);
            fallback.run();
        } else TextSetter.setTextIfChanged(statusView, "加载已取消，请重试。");
    }
}
