/*
 * Restores one view's scroll: apply finds the view along the stored path under the given root and
 * scrolls it to the saved x and y, doing nothing when the path no longer resolves.
 */
package com.jalnevia.app;

import android.view.View;

public final class ViewScrollAction implements ViewStateSnapshot.ViewRestorer {
        public final ViewStateSnapshot.ViewPathNode finder;
        public final int scrollX;
        public final int scrollY;

        public ViewScrollAction(ViewStateSnapshot.ViewPathNode finder, int scrollX, int scrollY) {
            this.finder = finder;
            this.scrollX = scrollX;
            this.scrollY = scrollY;
        }

        @Override
        public final void apply(View root) {
            View target = finder.resolveInTree(root);
            if (target != null) {
                target.scrollTo(scrollX, scrollY);
            }
        }
    }
