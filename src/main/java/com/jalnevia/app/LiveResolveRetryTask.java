/*
 * Retries resolving a live channel's play routes off the main thread, caching them when found. On
 * the main thread it then either stops live retrying with a notice or starts playback with a
 * channel rebuilt from the new routes. Results are dropped when generation no longer matches the
 * activity's liveResolveGeneration or live playback is no longer shown.
 */
package com.jalnevia.app;

import android.os.AsyncTask;

import java.util.ArrayList;

public final class LiveResolveRetryTask extends AsyncTask<Void, Void, MainActivity.RouteGroup> {
    public final MainActivity activity;
    public final MainActivity.ChannelInfo channelInfo;
    public final int generation;
    /**
     * Used only in log text.
     */
    public final int attempt;
    /**
     * Holds whatever resolving or caching threw; doInBackground then returns null, which
     * onPostExecute treats as failure, so a caching failure also discards good routes.
     */
    public Throwable error;
    public LiveResolveRetryTask(MainActivity activity, MainActivity.ChannelInfo channelInfo, int generation, int attempt) { this.activity = activity; this.channelInfo = channelInfo; this.generation = generation; this.attempt = attempt; }
    @Override
    public final MainActivity.RouteGroup doInBackground(Void... ignored) { try { MainActivity.RouteGroup result = MainActivity.resolveLiveRoutes(activity, channelInfo); MainActivity.cacheLiveRoutes(activity, channelInfo, result); return result; } catch (Throwable error) { this.error = error; return null; } }
    @Override
    public final void onPostExecute(MainActivity.RouteGroup resolved) {
        // Ignore results from an older resolve or when live playback is no longer shown.
        if (generation != activity.liveResolveGeneration || activity.playbackMode != 3 || !activity.livePageOpen) return;
        // Cleared only after the staleness check, so a dropped result leaves the flag to the newer
        // resolve.
        activity.liveRetryInProgress = false;
        if (resolved == null || resolved.urls == null || resolved.urls.size() == 0) {
            StringBuilder builder = new StringBuilder("channel=");
            ai.onnxruntime.a_2.n(channelInfo.name, "", builder, ", attempt=");
            MainActivity.logEvent(activity, "live_resolve_retry_failed", builder.append(attempt).append(", error=").append(MainActivity.describeError(error)).toString());
            activity.liveRetryStopped = true; activity.refreshLiveState();
            activity.showNotice("直播播放失败，请返回后重新打开频道。");
            return;
        }
        activity.recordRouteAttempt(channelInfo, "official_retry", resolved.urls);
        // When the activity rejects the resolved routes, retrying stops without a notice here.
        if (MainActivity.rejectResolvedRoutes(activity, channelInfo, resolved)) {
            activity.liveRetryStopped = true; activity.refreshLiveState();
            return;
        }
        // The rebuilt channel keeps name, group and extra but takes the first URL, the format, the
        // headers and fresh copies of the URL lists; a null backup list becomes empty.
        MainActivity.ChannelInfo upgraded = new MainActivity.ChannelInfo(channelInfo.name, resolved.urls.get(0), channelInfo.groupName, resolved.format, channelInfo.extra);
        upgraded.userAgent = resolved.userAgent; upgraded.referer = resolved.referer; upgraded.headers = resolved.headers;
        upgraded.urls = new ArrayList<>(resolved.urls);
        upgraded.backupUrls = resolved.backupUrls == null ? new ArrayList<>() : new ArrayList<>(resolved.backupUrls);
        StringBuilder builder = new StringBuilder("channel=");
        ai.onnxruntime.a_2.n(channelInfo.name, "", builder, ", attempt=");
        MainActivity.logEvent(activity, "live_resolve_retry_success", builder.append(attempt).append(", urlCount=").append(resolved.urls.size()).append(", first=").append(MainActivity.maskUrl(resolved.urls.get(0))).toString());
        // The retry replaces a channel that was playing: it plays on (paused, the live first-frame
        // check would hand it to the compatible decoder, which takes no live channel).
        activity.startLivePlayback(upgraded, resolved.urls, true, null);
    }
}
