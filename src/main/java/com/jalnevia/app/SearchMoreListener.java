/*
 * Loads the next page of the current search when more results exist, and otherwise shows why
 * nothing loads.
 */
package com.jalnevia.app;

import android.view.View;

public final class SearchMoreListener implements View.OnClickListener {
    public final MainActivity activity;

    public SearchMoreListener(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        String message;
        // An empty query or a blank source means no search has run yet.
        if (this.activity.searchQuery.length() == 0 || MainActivity.isBlank(this.activity.searchSource)) {
            message = "请先搜索。";
            this.activity.showMessage(message);
            return;
        }
        if (this.activity.hasMoreResults) {
            // Requests the page after searchPage, for example page 3 after page 2.
            this.activity.loadSearchPage(this.activity.searchPage + 1, true);
            return;
        }
        message = "已经没有更多结果。";
        this.activity.showMessage(message);
    }
}
