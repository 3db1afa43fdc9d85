package com.jalnevia.app;

import android.view.View;

/**
 * Puts a scroll container found again by its path back to the scroll offsets it had when the
 * focus snapshot was taken. A path that no longer resolves leaves the new tree alone.
 */
public final class ScrollStateRestorer implements AccessibilityFocusTracker.ViewRestorer {
    public final AccessibilityFocusTracker.ViewPathNode path;
    public final int scrollX;
    public final int scrollY;

    public ScrollStateRestorer(AccessibilityFocusTracker.ViewPathNode path, int scrollX, int scrollY) {
        this.path = path;
        this.scrollX = scrollX;
        this.scrollY = scrollY;
    }

    @Override
    public final void apply(View root) {
        View target = path == null ? null : path.resolveInTree(root);
        if (target != null) {
            target.scrollTo(scrollX, scrollY);
        }
    }
}
