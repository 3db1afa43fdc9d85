package com.jalnevia.app;

import android.view.View;
import android.view.ViewGroup;

/**
 * Pieces of a saved view state that is put back on a rebuilt view tree: a view is found again by
 * its path of child positions from the root (its id may be generated anew), and a restorer applies
 * one saved value to it (ViewScrollAction puts back a scroll position).
 */
public final class ViewStateSnapshot {
    private ViewStateSnapshot() {
    }

    /** Puts one saved value back on the tree under root. */
    public interface ViewRestorer {
        void apply(View root);
    }

    /** The position of a view in its tree: the child index at each level, starting at the root. */
    public static final class ViewPathNode {
        public final int[] childIndexes;

        public ViewPathNode(int[] childIndexes) {
            this.childIndexes = childIndexes == null ? new int[0] : childIndexes.clone();
        }

        /**
         * The view at this path under root, or null when the tree no longer has it (a level is
         * not a ViewGroup, or has fewer children), so a changed layout is left alone.
         */
        public View resolveInTree(View root) {
            View current = root;
            for (int index : childIndexes) {
                if (!(current instanceof ViewGroup)) return null;
                ViewGroup group = (ViewGroup) current;
                if (index < 0 || index >= group.getChildCount()) return null;
                current = group.getChildAt(index);
            }
            return current;
        }
    }
}
