/*
 * Moves a paged dialog back by 20 from pageIndex through the activity's showPage, never requesting
 * a page below 1.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.LinearLayout;

public final class PrevPageClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final LinearLayout layout;
    public final AppDialog[] pages;
    public final int pageIndex;

    public PrevPageClickListener(int pageIndex, LinearLayout layout, MainActivity activity, AppDialog[] pages) {
        this.activity = activity;
        this.layout = layout;
        this.pages = pages;
        this.pageIndex = pageIndex;
    }

    @Override
    public final void onClick(View v) {
        // pageIndex 15 gives max(1, -5) = 1, and pageIndex 45 gives 25.
        int previousPage = Math.max(1, pageIndex - 20);
        activity.showPage(layout, pages, previousPage);
    }
}
