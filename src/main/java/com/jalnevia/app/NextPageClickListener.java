/*
 * Advances a paged dialog by 20 from pageIndex and shows that page through the activity's
 * showPage.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.LinearLayout;

public final class NextPageClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int pageIndex;
    public final LinearLayout layout;
    public final AppDialog[] pages;

    public NextPageClickListener(int pageIndex, LinearLayout layout, MainActivity activity, AppDialog[] pages) {
        this.activity = activity;
        this.pageIndex = pageIndex;
        this.layout = layout;
        this.pages = pages;
    }

    @Override
    public final void onClick(View v) {
        int nextPage;
        // Saturates instead of wrapping to a negative page: pageIndex Integer.MAX_VALUE - 5 gives
        // Integer.MAX_VALUE.
        if (pageIndex > Integer.MAX_VALUE - 20) {
            nextPage = Integer.MAX_VALUE;
        } else {
            nextPage = pageIndex + 20;
        }
        activity.showPage(layout, pages, nextPage);
    }
}
