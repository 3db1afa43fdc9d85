package com.jalnevia.app;

/**
 * The end of a route sort (SortAndPostTask) on the UI thread: the channel's lines, best first,
 * go to MainActivity.launch, which plays them if the start is still the current one.
 */
public final class SortResultTask implements Runnable {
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
    public final MainActivity.RouteGroup sorted;

    public SortResultTask(MainActivity activity, int playMode, int routeIndex, int generation, String key,
            String user, int groupId, boolean ask, boolean keep, boolean announce,
            MainActivity.ChannelItem channel, MainActivity.RouteGroup sorted) {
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
        this.sorted = sorted;
    }

    @Override
    public final void run() {
        MainActivity.launch(activity, playMode, routeIndex, generation, key, user, groupId, ask,
                keep, announce, channel, sorted);
    }
}
