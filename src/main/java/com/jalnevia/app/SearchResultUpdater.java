/*
 * Applies one page of search results to the activity, dropping it when anything has moved on since
 * the search began. Once the results screen is showing, it merges the page into the list, keeps
 * the selected row, and rebuilds the adapter only if keys or titles changed, restoring scroll
 * position and posting a delayed focus task. Before that, it replaces the results and opens the
 * results page or the no-results screen. It then resets paging state and, on the final page, shows
 * a status message and logs the search. The shared arrays carry state between successive updaters
 * of the same search.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

public final class SearchResultUpdater implements Runnable
{
    public final int requestSeq;

    public final MainActivity.ReaderHost filterState;

    /**
     * Shared one-element flag: false until a non-empty page opens the results page, then true,
     * which switches later pages to merge mode.
     */
    public final boolean[] resetFlag;

    public final int fallbackPosition;

    public final SearchResponseParser.SearchPage sourceResult;

    /**
     * Shared one-element record of the highest page number applied so far; pages at or below it
     * are ignored.
     */
    public final int[] bestCount;

    public final long startTime;

    public final String keyword;

    public final MainActivity activity;

    public SearchResultUpdater(int requestSeq, int fallbackPosition, long startTime, MainActivity.ReaderHost filterState, MainActivity activity, SearchResponseParser.SearchPage sourceResult, String keyword, int[] bestCount, boolean[] resetFlag)
    {
        this.activity = activity;

        this.requestSeq = requestSeq;

        this.filterState = filterState;

        this.resetFlag = resetFlag;

        this.fallbackPosition = fallbackPosition;

        this.sourceResult = sourceResult;

        this.bestCount = bestCount;

        this.startTime = startTime;

        this.keyword = keyword;
    }

    @Override
    public final void run()
    {
        MainActivity owner = activity;

        // Drops the page if another search started, the reader or source mode changed, the panel
        // is hidden, the activity is going away, the source tab moved, or the page number is not
        // above the best one applied. The expected tab is 0 once results are showing, and
        // fallbackPosition before that.
        if (requestSeq != owner.searchSerial || owner.activeReader != filterState || owner.isFinishing() || owner.isDestroyed()
                || owner.searchSourceMode != 0 || !MainActivity.isShowing(owner.searchPanel) || owner.searchSourceIndex != (resetFlag[0] ? 0 : fallbackPosition) || sourceResult.page <= bestCount[0])
        {
            return;
        }

        // The page number is recorded before the empty check, so an empty, unfinished page still
        // blocks lower pages that arrive later.
        bestCount[0] = sourceResult.page;

        ArrayList<MainActivity.SongInfo> candidates = sourceResult.items;

        if (candidates.isEmpty() && !sourceResult.done)
        {
            return;
        }

        boolean append = resetFlag[0];

        String currentKeyword = keyword;

        AccessibilityFocusTracker focusTracker = owner.focusTracker;

        if (append)
        {
            ListView listView = owner.contentList;

            if (listView == null)
            {
                owner.searchResults = new ArrayList<>(candidates);
            }
            else
            {
                // Falls back to the stored index when the list reports no selection, as happens in
                // touch mode.
                int logicalSelection = listView.getSelectedItemPosition();

                if (logicalSelection < 0)
                {
                    logicalSelection = owner.selectedIndex;
                }

                // The selected row, the first visible row and the accessibility-focused row are
                // captured by key and pixel offset before the data changes, so they can be found
                // again after a rebuild.
                String selectedSource = MainActivity.keyAt(logicalSelection, owner.searchResults);

                int firstVisible = listView.getFirstVisiblePosition();

                View selectedView = listView.getChildAt(logicalSelection - firstVisible);

                int selectedTop = selectedView == null ? 0 : selectedView.getTop();

                String firstVisibleSource = MainActivity.keyAt(firstVisible, owner.searchResults);

                int firstVisibleTop = listView.getChildCount() == 0 ? 0 : listView.getChildAt(0).getTop();

                View focusedChild = AccessibilityFocusTracker.findAccessibilityFocused(listView);

                String focusedSource = MainActivity.keyAt(focusedChild == null ? -1 : listView.getPositionForView(focusedChild), owner.searchResults);

                boolean listHasFocus = listView.hasFocus();

                long generation = focusTracker.isFirstFocus;

                int requestSequence = owner.searchSerial;

                ArrayList<MainActivity.SongInfo> merged = new ArrayList<>(candidates);

                // A full page of 80 may have dropped the selected row; keep it in the list.
                if (candidates.size() == 80)
                {
                    // Example: if row 5 was selected and none of the new 80 items has its key,
                    // that old item is appended as item 81.
                    if (logicalSelection >= 0 && logicalSelection < owner.searchResults.size()
                            && MainActivity.indexOfKey(merged, selectedSource, -1) < 0)
                    {
                        merged.add(owner.searchResults.get(logicalSelection));
                    }
                }

                // True when the lengths differ or any position holds a different key.
                boolean sourceChanged = merged.size() != owner.searchResults.size();

                for (int i = 0; !sourceChanged && i < merged.size(); i++)
                {
                    sourceChanged = !merged.get(i).key.equals(owner.searchResults.get(i).key);
                }

                owner.searchResults = merged;

                owner.selectedIndex = MainActivity.indexOfKey(merged, selectedSource, logicalSelection);

                ArrayList<String> displayTitles = new ArrayList<>();

                for (MainActivity.SongInfo result : owner.searchResults)
                {
                    displayTitles.add(result.title);
                }

                // Even with identical keys, a changed title, a missing adapter or a row count
                // mismatch forces a rebuild.
                boolean listChanged = sourceChanged || listView.getAdapter() == null
                        || listView.getAdapter().getCount() != displayTitles.size();

                for (int i = 0; !listChanged && i < displayTitles.size(); i++)
                {
                    listChanged = !displayTitles.get(i).equals(listView.getAdapter().getItem(i));
                }

                // Rebuild the adapter only when the rows changed, restoring scroll and focus.
                if (listChanged)
                {
                    listView.setAdapter(new ListRowAdapter(owner, owner, displayTitles, false));

                    int firstVisibleIndex = MainActivity.indexOfKey(owner.searchResults, firstVisibleSource, firstVisible);

                    // The selected row keeps its old pixel offset only when the list had focus and
                    // that row was on screen; otherwise the old first visible row is kept in
                    // place.
                    if (listHasFocus && selectedView != null && owner.selectedIndex >= 0)
                    {
                        listView.setSelectionFromTop(owner.selectedIndex, selectedTop);
                    }
                    else if (firstVisibleIndex >= 0)
                    {
                        listView.setSelectionFromTop(firstVisibleIndex, firstVisibleTop);
                    }

                    if (focusedSource.length() > 0)
                    {
                        // The focus task is posted 120 ms later with the search serial and focus
                        // generation read before the rebuild.
                        listView.postDelayed(new ScrollToRowTask(owner, requestSequence, listView, generation, focusedSource), 120);
                    }
                }
            }
        }
        else
        {
            owner.searchResults = new ArrayList<>(candidates);

            owner.selectedIndex = 0;

            owner.hasSearchResults = !owner.searchResults.isEmpty();

            // The results page opens only for a non-empty page while the focus generation from the
            // search start is still current and no detail is loading.
            if (!owner.searchResults.isEmpty() && focusTracker.isCurrentGeneration(startTime) && owner.detailLoader.current() == null)
            {
                owner.hideSearchInput();

                owner.searchSourceIndex = 0;

                owner.refreshTabs();

                // Setting the shared flag makes later pages of this search merge instead of
                // replace, and makes the source index check expect 0.
                resetFlag[0] = true;

                focusTracker.bumpGeneration();

                owner.showResultsPage(0);
            }
            else if (sourceResult.done && owner.searchResults.isEmpty() && focusTracker.isCurrentGeneration(startTime))
            {
                owner.showNoResults(currentKeyword);
            }
        }

        owner.searchQuery = currentKeyword;

        // After every applied page, paging state resets to page 1 of the source searched (the
        // chosen one stays for 加载更多 and the next search).
        owner.searchPage = 1;

        // This is the size after merging, which can be 81 when a kept selection was appended.
        owner.lastCount = owner.searchResults.size();

        owner.loadingMore = false;

        if (sourceResult.done)
        {
            String emptyMessage = !sourceResult.complete
                    ? "\u90e8\u5206\u6765\u6e90\u6682\u672a\u8fd4\u56de\uff0c\u5df2\u4fdd\u7559\u73b0\u6709\u7ed3\u679c\uff0c\u53ef\u91cd\u65b0\u641c\u7d22\u3002"
                    : "\u6ca1\u6709\u627e\u5230\u7ed3\u679c\u3002";

            // A finished search shows one message when some sources are missing and another when
            // nothing was found; otherwise the status line tells what it found, as a search read
            // in one piece does. The success event is logged in every case.
            if (!sourceResult.complete || owner.searchResults.isEmpty())
            {
                owner.showMessage(emptyMessage);
            }
            else
            {
                owner.showStatus("\u627e\u5230" + owner.searchResults.size() + "\u6761\u7ed3\u679c", true);
            }

            MainActivity.logEvent(owner, "search_success", "source=all, count=" + owner.searchResults.size()
                    + ", complete=" + sourceResult.complete);
        }
    }
}
