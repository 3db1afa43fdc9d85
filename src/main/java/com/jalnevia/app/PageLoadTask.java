/*
 * Background task that loads one page of tracks and applies it on the UI thread. The page comes
 * either from a song source via the activity, or from the category API with a page size of 30.
 * onPostExecute discards responses whose request id or list parameters no longer match the
 * activity, and reports errors and empty pages. Otherwise it replaces the playlist, picks a
 * selected index, refreshes the list on screen 11 and announces the page.
 */
package com.jalnevia.app;

import android.os.AsyncTask;
import android.widget.ListView;

import java.util.ArrayList;

public final class PageLoadTask extends AsyncTask {

    public final MainActivity activity;
    public final MainActivity.SongInfo source;
    public final int page;
    public final String categoryId;
    public final String filterKey;
    public final String sortKey;
    public final int requestId;
    public final int generation;
    public final MainActivity.PlaybackCallback filter;
    public final boolean autoPlay;
    public final String pageLabel;
    public final String nextToken;
    public final int direction;
    public final boolean resumeOnSuccess;
    public final long resumePosition;

    /**
     * Set in doInBackground when loading throws, and read in onPostExecute to choose the failure
     * message over the empty-page path.
     */
    public Throwable error;

    public PageLoadTask(MainActivity activity, MainActivity.SongInfo source, int page,
                 String categoryId, String filterKey, String sortKey,
                 int requestId, int generation, MainActivity.PlaybackCallback filter,
                 String pageLabel, String nextToken, int direction,
                 long resumePosition) {
        this.activity = activity;
        this.source = source;
        this.page = page;
        this.categoryId = categoryId;
        this.filterKey = filterKey;
        this.sortKey = sortKey;
        this.requestId = requestId;
        this.generation = generation;
        this.filter = filter;
        this.autoPlay = false;
        this.pageLabel = pageLabel;
        this.nextToken = nextToken;
        this.direction = direction;
        this.resumeOnSuccess = true;
        this.resumePosition = resumePosition;
    }

    @Override
    public final Object doInBackground(Object[] voids) {
        MainActivity.TrackListResult result;
        try {
            if (source != null) {
                result = activity.loadTrackList(source, page, null);
            } else {
                result = MainActivity.ApiClient.fetchCategoryPage(
                        categoryId, filterKey, sortKey, page, 30
                );
            }
        } catch (Throwable throwable) {
            error = throwable;
            // Any Throwable, including Errors, is caught so that the UI step still runs; the
            // placeholder result is built from the requested page.
            result = new MainActivity.TrackListResult(page);
        }
        return result;
    }

    @Override
    public final void onPostExecute(Object object) {
        MainActivity.TrackListResult result = (MainActivity.TrackListResult) object;

        // The auto-page loading flag is cleared before the staleness check, so it resets even when
        // this response is then discarded.
        if (requestId == activity.autoPageRequestId) {
            activity.autoPageLoading = false;
        }

        // Drop results of requests that no longer match the current list
        if (requestId != activity.pageRequestId
                || activity.currentSection != 3
                || activity.currentAlbum != source
                || activity.currentPage != generation
                || !categoryId.equals(activity.categoryId)
                || !filterKey.equals(MainActivity.normalizeFilter(activity.filterKey))
                || !sortKey.equals(MainActivity.normalizeSort(activity.sortKey))) {
            return;
        }

        ArrayList items;
        if (result == null) {
            items = new ArrayList<>();
        } else {
            items = result.items;
        }

        // A successful page that isFilteredOut rejects, for this filter key and the callback's
        // key, is treated as empty.
        if (error == null
                && MainActivity.isFilteredOut(
                filterKey,
                filter == null ? null : filter.key,
                items)) {
            items = new ArrayList<>();
        }

        if (error != null) {
            String errorMessage = pageLabel + "加载失败，请稍后重试";
            if (autoPlay) {
                activity.announceAutoPlay(errorMessage, true);
            } else {
                activity.announce(errorMessage);
            }
        } else {
            // An empty page keeps the current playlist and stores nextToken. The message depends
            // on direction: a positive direction means there is no more content, anything else
            // means this is already the first page.
            if (items == null || items.size() == 0) {
                activity.nextPageToken = nextToken;
                String emptyMessage;
                if (direction > 0) {
                    emptyMessage = "已经没有更多内容";
                } else {
                    emptyMessage = "已经是第一页";
                }

                if (autoPlay) {
                    activity.announceAutoPlay(emptyMessage, true);
                } else {
                    activity.announce(emptyMessage);
                }
            } else {
                // A non-empty page replaces the playlist with a copy of the items, and clears the
                // paging token, status and hint before applyTrackList runs.
                activity.nextPageToken = "";
                activity.pageStatus = "";
                activity.pageHint = "";
                activity.playlist = new ArrayList<>(items);

                activity.currentPage = page;
                activity.playlistSize = activity.playlist.size();
                activity.currentAlbum = source;
                MainActivity.applyTrackList(activity, result, page, filter);

                activity.filterKey = filterKey;
                activity.sortKey = sortKey;

                // Forward loads search for a playable entry from index 0 upward, and backward
                // loads search from the last index downward; with 10 items and direction -1 the
                // search starts at 9.
                int targetPosition;
                if (direction > 0) {
                    targetPosition = MainActivity.findPlayableIndex(
                            activity.playlist,
                            0,
                            1
                    );
                } else {
                    targetPosition = MainActivity.findPlayableIndex(
                            activity.playlist,
                            activity.playlist.size() - 1,
                            -1
                    );
                }

                // The selection lands on the found playable item only when auto-playing. Otherwise
                // it is the last row for backward loads, and row 0 for forward loads or a zero
                // direction.
                if (autoPlay && targetPosition >= 0) {
                    activity.selectedIndex = targetPosition;
                } else if (direction < 0) {
                    activity.selectedIndex = activity.playlist.size() - 1;
                } else {
                    activity.selectedIndex = 0;
                }

                // The list and controls are redrawn only while screen 11 is showing, but the
                // playlist state above is updated in every case.
                if (activity.currentScreen == 11) {
                    activity.refreshList();
                    activity.refreshControls();
                }

                if (autoPlay) {
                    if (targetPosition < 0) {
                        activity.announceAutoPlay(
                                "第 " + page + " 页没有可播放内容",
                                true
                        );
                        return;
                    }

                    activity.playAt(targetPosition);
                    activity.announcePage(
                            "已自动播放第 " + page + " 页"
                    );
                    return;
                } else {
                    activity.announcePage(
                            "已自动翻到第 " + page + " 页"
                    );

                    // Scrolling is posted only if the screen session still matches resumePosition.
                    // The runnable receives the page, the selected row, the current session value,
                    // the list and the activity.
                    if (resumeOnSuccess
                            && activity.currentScreen == 11
                            && activity.screenSession.isCurrent(
                            resumePosition)) {
                        int scrollPosition = activity.selectedIndex;
                        long accessibilityGeneration =
                                activity.screenSession.current();
                        ListView listView = activity.contentList;
                        if (listView != null && scrollPosition >= 0) {
                            listView.post(new ScrollToPositionRunnable(page, scrollPosition, accessibilityGeneration, listView, activity));
                        }
                        return;
                    }
                    return;
                }
            }
        }

        // Reached only after an error or an empty page, so the list's content description is
        // refreshed without changing the playlist.
        if (activity.contentList != null) {
            activity.contentList.setContentDescription(
                    activity.listDescription()
            );
        }
    }
}
