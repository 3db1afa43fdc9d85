package com.jalnevia.app;

import android.view.View;
import android.widget.ListView;

/**
 * Puts a list found again by its path back where the focus snapshot left it. Rows are matched by
 * their text first (a reloaded list may have shifted them) and by their old position otherwise;
 * the selected row keeps its pixel offset when it had one, else the first visible row does.
 */
public final class ListStateRestorer implements AccessibilityFocusTracker.ViewRestorer {
    public final AccessibilityFocusTracker.ViewPathNode path;
    public final String selectedText;
    public final int selectedPosition;
    public final String firstText;
    public final int firstVisible;
    public final Integer selectedTop;
    public final int firstTop;

    public ListStateRestorer(AccessibilityFocusTracker.ViewPathNode path, String selectedText, int selectedPosition,
            String firstText, int firstVisible, Integer selectedTop, int firstTop) {
        this.path = path;
        this.selectedText = selectedText == null ? "" : selectedText;
        this.selectedPosition = selectedPosition;
        this.firstText = firstText == null ? "" : firstText;
        this.firstVisible = firstVisible;
        this.selectedTop = selectedTop;
        this.firstTop = firstTop;
    }

    @Override
    public final void apply(View root) {
        View target = path == null ? null : path.resolveInTree(root);
        if (!(target instanceof ListView)) return;
        ListView list = (ListView) target;
        // An empty list has nothing to put back (findPosition answers -1).
        int first = AccessibilityFocusTracker.findPosition(list, firstText, firstVisible);
        if (first < 0) return;
        if (selectedPosition >= 0 && selectedTop != null) {
            int selected = AccessibilityFocusTracker.findPosition(list, selectedText, selectedPosition);
            list.setSelectionFromTop(selected, selectedTop);
        } else {
            list.setSelectionFromTop(first, firstTop);
        }
    }
}
