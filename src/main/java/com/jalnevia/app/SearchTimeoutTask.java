package com.jalnevia.app;

/**
 * Runs when a per-source search time limit expires.
 */
public final class SearchTimeoutTask implements Runnable {
    public final MainActivity activity;
    public final int requestId;
    public final MainActivity.ReaderHost source;
    public final boolean[] partialFlags;
    public final int sourceIndex;
    public final long startedAtMs;
    public final String query;

    public SearchTimeoutTask(MainActivity activity, int requestId, MainActivity.ReaderHost source, boolean[] partialFlags, int sourceIndex, long startedAtMs, String query) {
        this.activity = activity;
        this.requestId = requestId;
        this.source = source;
        this.partialFlags = partialFlags;
        this.sourceIndex = sourceIndex;
        this.startedAtMs = startedAtMs;
        this.query = query;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        // Does nothing if a newer search started, the host changed, the activity is gone, the mode
        // is not 0, or the source index moved. The expected index is 0 when partialFlags[0] is
        // set, otherwise sourceIndex.
        if (requestId != activity.searchSerial
                || activity.activeReader != source
                || activity.isFinishing()
                || activity.isDestroyed()
                || activity.searchSourceMode != 0
                || activity.searchSourceIndex
                != (partialFlags[0]
                ? 0
                : sourceIndex)) return;
        // The fallback runs only when there are no results and startedAtMs is still the current
        // search; it tells its own outcome (its results, none, or its failure).
        if (activity.searchResults.isEmpty()
                && activity.focusTracker.isCurrentGeneration(startedAtMs)) {
            activity.fallbackSearch(query);
        } else {
            // The message depends on whether any results are present at this point; it goes to
            // the status line too, which still says the search is running.
            activity.showMessage(
                    activity.searchResults.isEmpty()
                            ? "搜索失败，请重试。"
                            : "部分来源暂未返回，已保留现有结果，可重新搜索。");
        }
        MainActivity.logEvent(
                activity,
                "search_failed",
                "source=all, partial="
                        + !activity.searchResults.isEmpty());
    }
}
