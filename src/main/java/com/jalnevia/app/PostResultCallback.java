/*
 * Receives a parsed search page and reposts it, together with the captured search context, to the
 * activity's main handler as a SearchResultUpdater.
 */
package com.jalnevia.app;

public final class PostResultCallback implements SearchResponseParser.PageListener {
    public final MainActivity activity;
    public final int token;
    public final MainActivity.ReaderHost session;
    /**
     * finished and pageIndexHolder are arrays passed by reference, so the updater reads and
     * changes the same arrays the creator holds.
     */
    public final boolean[] finished;
    public final int activePosts;
    public final int[] pageIndexHolder;
    public final long startedAt;
    public final String reason;

    public PostResultCallback(MainActivity activity, int token, MainActivity.ReaderHost session, boolean[] finished, int activePosts, int[] pageIndexHolder, long startedAt, String reason) {
        this.activity = activity;
        this.token = token;
        this.session = session;
        this.finished = finished;
        this.activePosts = activePosts;
        this.pageIndexHolder = pageIndexHolder;
        this.startedAt = startedAt;
        this.reason = reason;
    }

    public final void onResult(SearchResponseParser.SearchPage page) {
        int token = this.token;
        MainActivity.ReaderHost session = this.session;
        boolean[] finished = this.finished;
        int activePosts = this.activePosts;
        int[] pageIndexHolder = this.pageIndexHolder;
        long startedAt = this.startedAt;
        String reason = this.reason;
        MainActivity activity = this.activity;
        // Every page, including a null one, is posted without any check; SearchResultUpdater's
        // constructor takes these values in a different order from this class's fields.
        activity.mainHandler.post(new SearchResultUpdater(token, activePosts, startedAt, session, activity, page, reason, pageIndexHolder, finished));
    }
}
