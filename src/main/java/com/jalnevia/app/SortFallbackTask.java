package com.jalnevia.app;

/**
 * A route sort (SortAndPostTask) that gave no order: reason 0 = the start was no longer current
 * when the sort began, 1 = reading the line-quality record failed. The lines go to
 * MainActivity.launch in the order they came, so a failed sort never keeps a channel from
 * playing; the reason is logged.
 */
public final class SortFallbackTask implements Runnable {
    public final MainActivity activity;
    public final int playMode;
    public final int routeIndex;
    public final int generation;
    public final String key;
    public final String user;
    public final int groupId;
    public final boolean ask;
    public final boolean keep;
    public final boolean announce;
    public final MainActivity.ChannelItem channel;
    public final MainActivity.RouteGroup routes;
    public final int reason;

    public SortFallbackTask(MainActivity activity, int playMode, int routeIndex, int generation, String key,
            String user, int groupId, boolean ask, boolean keep, boolean announce,
            MainActivity.ChannelItem channel, MainActivity.RouteGroup routes, int reason) {
        this.activity = activity;
        this.playMode = playMode;
        this.routeIndex = routeIndex;
        this.generation = generation;
        this.key = key;
        this.user = user;
        this.groupId = groupId;
        this.ask = ask;
        this.keep = keep;
        this.announce = announce;
        this.channel = channel;
        this.routes = routes;
        this.reason = reason;
    }

    @Override
    public final void run() {
        MainActivity.logEvent(activity, reason == 0 ? "live_route_sort_stale" : "live_route_sort_failed",
                "channel=" + (channel == null ? "" : channel.name));
        // Lines in their first order are not announced as sorted.
        MainActivity.launch(activity, playMode, routeIndex, generation, key, user, groupId, ask, keep, false,
                channel, routes);
    }
}
