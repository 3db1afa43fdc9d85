/*
 * Job that applies a two-way mode choice on a timer page. Index 1 means quick mode. The job stores
 * that flag on the page and its data, labels the button from labels, and shows exactly one of the
 * quick and standard panels. It does nothing once the page is inactive or when the index is
 * outside labels.
 */
package com.jalnevia.app;

import android.widget.Button;
import android.widget.LinearLayout;

import java.util.function.BooleanSupplier;

public final class ChoiceSelectionUpdater implements TimerPage.Job {
    public final TimerPage page;
    public final BooleanSupplier isActive;
    public final int index;
    public final String[] labels;
    public final Button button;
    public final LinearLayout quickPanel;
    public final LinearLayout standardPanel;

    public ChoiceSelectionUpdater(final int index, final Button button, final LinearLayout quickPanel,
            final LinearLayout standardPanel, final TimerPage page, final BooleanSupplier isActive,
            final String[] labels) {
        this.page = page;
        this.isActive = isActive;
        this.index = index;
        this.labels = labels;
        this.button = button;
        this.quickPanel = quickPanel;
        this.standardPanel = standardPanel;
    }

    @Override
    public final void run() {
        final TimerPage page = this.page;
        // A stale job or an index outside 0..labels.length-1 leaves the page and its views
        // untouched. For example, index 2 with two labels returns here.
        if (!this.isActive.getAsBoolean() || this.index < 0 || this.index >= this.labels.length) {
            return;
        }
        // Page data is updated before quickMode is set, and only the quick flag is passed; the
        // other two arguments are null.
        page.requireData().updatePage(null, this.index == 1, null);
        page.quickMode = (this.index == 1);
        this.button.setText("选择：" + this.labels[this.index]);
        final LinearLayout quickPanel = this.quickPanel;
        int visibility;
        // 0 is View.VISIBLE and 8 is View.GONE, so the quick and standard panels always get
        // opposite visibility.
        if (page.quickMode) {
            visibility = 0;
        }
        else {
            visibility = 8;
        }
        quickPanel.setVisibility(visibility);
        final LinearLayout standardPanel = this.standardPanel;
        int visibility2;
        if (page.quickMode) {
            visibility2 = 8;
        }
        else {
            visibility2 = 0;
        }
        standardPanel.setVisibility(visibility2);
    }
}
