/*
 * Resolves live playback routes for a channel in the background and caches them. On the UI thread
 * it drops the result if the start time and generation are no longer current. Otherwise it logs a
 * failure with a toast, or records and logs the routes and then either checks them or plays the
 * first one.
 */
package com.jalnevia.app;

public final class ResolveUrlTask extends android.os.AsyncTask {
    public final MainActivity activity;
    public final MainActivity.ChannelItem channelInfo;
    public final long generation;
    public final long startTime;
    /**
     * Set in the background on failure and read in onPostExecute to describe the error in the log.
     */
    public java.lang.Throwable error;

    public ResolveUrlTask(MainActivity activity, MainActivity.ChannelItem channel, long startTime, long generation) {
        this.activity = activity;
        this.channelInfo = channel;
        this.startTime = startTime;
        this.generation = generation;
    }

    @Override
    public final java.lang.Object doInBackground(java.lang.Object[] objectArr) {
        java.lang.Void[] params = (java.lang.Void[]) objectArr;
        MainActivity.ChannelItem channel = channelInfo;
        MainActivity activity1 = activity;
        MainActivity.RouteGroup groups;
        try {
            // Routes are cached only when resolving does not throw.
            groups = MainActivity.resolveLiveRoutes(activity1, channel);
            MainActivity.cacheLiveRoutes(activity1, channel, groups);
        } catch (java.lang.Throwable th) {
            error = th;
            groups = null;
        }
        return groups;
    }

    @Override
    public final void onPostExecute(java.lang.Object objectArr) {
        MainActivity.RouteGroup groups = (MainActivity.RouteGroup) objectArr;
        long current = startTime;
        long gen = generation;
        MainActivity activity1 = activity;
        // A stale result is discarded with no log or toast.
        if (!MainActivity.isCurrent(activity1, current, gen)) {
            return;
        }
        MainActivity.ChannelItem channel = channelInfo;
        // A null group, null url list or empty url list counts as a failure.
        if (groups == null || groups.urls == null || groups.urls.size() <= 0) {
            java.lang.StringBuilder errorDetail = new java.lang.StringBuilder("channel=");
            ai.onnxruntime.a_2.n(channel.name, "", errorDetail, ", error=");
            errorDetail.append(MainActivity.describeError(error));
            MainActivity.logEvent(activity1, "live_official_resolve_failed", errorDetail.toString());
            // Custom sources get a plain failure message; others get the official-source wording.
            activity1.showToast(MainActivity.isCustomSource(channel.source) ? "播放地址获取失败，请稍后重试。" : "官方播放地址获取失败，请稍后重试。");
        } else {
            // The attempt is recorded before the rejection check, so rejected routes are recorded
            // too.
            activity1.recordRouteAttempt(channel, "official_resolve", groups.urls);
            // When rejectResolvedRoutes returns true, no success is logged and nothing plays.
            if (!MainActivity.rejectResolvedRoutes(activity1, channel, groups)) {
                java.lang.StringBuilder routeDetail = new java.lang.StringBuilder("channel=");
                ai.onnxruntime.a_2.n(channel.name, "", routeDetail, ", urlCount=");
                routeDetail.append(groups.urls.size());
                routeDetail.append(", first=");
                routeDetail.append(MainActivity.maskUrl((java.lang.String) groups.urls.get(0)));
                MainActivity.logEvent(activity1, "live_official_resolve_success", routeDetail.toString());
                // Routes that need checking go to checkRoutes; otherwise playback starts at route
                // index 0.
                if (MainActivity.needsRouteCheck(channel, groups)) {
                    MainActivity.checkRoutes(activity1, channel, groups);
                } else {
                    activity1.playRoute(channel, groups, 0);
                }
            }
        }
    }
}
