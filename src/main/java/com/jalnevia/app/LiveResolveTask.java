/*
 * Resolves a live channel to playable public URLs on a background thread, then starts playback on
 * the main thread. doInBackground never throws: it saves any Throwable in the error field and
 * returns an empty list instead. onPostExecute drops the result if the activity window given at
 * construction is no longer current. It falls back to the channel's own URL when allowed, and it
 * either logs a failure and shows a notice or starts playback with a copied channel.
 */
package com.jalnevia.app;

import android.os.AsyncTask;

import java.util.ArrayList;

public final class LiveResolveTask extends AsyncTask<Void, Void, ArrayList<String>> {
    public final MainActivity activity;
    public final MainActivity.ChannelItem request;
    public final long windowStart;
    public final long windowEnd;
    public Throwable error;

    public LiveResolveTask(MainActivity activity, MainActivity.ChannelItem request, long windowStart, long windowEnd) {
        this.activity = activity;
        this.request = request;
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }

    @Override
    public final ArrayList<String> doInBackground(Void... params) {
        ArrayList<String> urls;
        try {
            // Any failure, including Errors, is caught so the task always reaches onPostExecute
            // with a list; the cause is kept for the failure log.
            urls = MainActivity.resolvePublicLive(this.activity, this.request);
        } catch (Throwable throwable) {
            this.error = throwable;
            urls = new ArrayList<String>();
        }
        return urls;
    }

    @Override
    public final void onPostExecute(ArrayList<String> publicUrls) {
        if (publicUrls == null) publicUrls = new ArrayList<String>();
        // A result that arrives after the activity has moved on is discarded without logging or
        // showing anything.
        if (!MainActivity.isCurrent(this.activity, this.windowStart, this.windowEnd)) return;
        int notifyLimit = 5;
        // The direct URL is used only when no public URL was found and canFallbackToDirect accepts
        // it, so a resolver failure can still end in playback.
        if (publicUrls.size() == 0 && MainActivity.canFallbackToDirect(this.request, this.request.url))
            MainActivity.addUrl(this.request.url, publicUrls);
        if (publicUrls.size() == 0) {
            StringBuilder builder = new StringBuilder("channel=");
            ai.onnxruntime.a_2.n(this.request.name, "", builder, ", media=");
            String reason = MainActivity.describeError(this.error);
            MainActivity.logEvent(this.activity, "public_live_resolve_failed", builder.append(MainActivity.maskUrl(this.request.url)).append(", error=").append(reason).toString());
            this.activity.showNotice("直播地址不可用。");
        } else {
            // Fewer than five URLs (notifyLimit) is logged as a warning but still played; for
            // example, a count of 2 logs the low count and then the success entry.
            if (publicUrls.size() < notifyLimit)
                MainActivity.logEvent(this.activity, "public_live_source_count_low", "channel=" + MainActivity.valueOr(this.request.name, "") + ", count=" + publicUrls.size() + ", first=" + MainActivity.maskUrl(publicUrls.get(0)));
            // A copy is changed rather than the request, so the caller's channel keeps its
            // original url and urls.
            MainActivity.ChannelItem resolved = MainActivity.copyChannel(this.request);
            resolved.url = publicUrls.get(0);
            resolved.urls = new ArrayList<String>(publicUrls);
            MainActivity.logEvent(this.activity, "public_live_resolve_success", "channel=" + MainActivity.valueOr(this.request.name, "") + ", urlCount=" + publicUrls.size() + ", first=" + MainActivity.maskUrl(publicUrls.get(0)));
            this.activity.startLivePlayback(resolved, publicUrls, true, null);
        }
    }
}
