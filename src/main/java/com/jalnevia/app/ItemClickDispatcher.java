package com.jalnevia.app;

import android.view.View;

import java.util.ArrayList;

/**
 * kind selects what target is and how a tapped row is handled.
 */
public final class ItemClickDispatcher implements android.widget.AdapterView.OnItemClickListener {
    @Override
    public final void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
        switch (kind) {
            case 0: {
                ListPanel panel = (ListPanel) target;
                if (!panel.locked) {
                    ArrayList<ListPanel.Entry> entries = panel.entries;
                    // Bounds checks guard against the list shrinking before the click is
                    // delivered.
                    if (position < entries.size()) {
                        panel.open(entries.get(position).value, 0L, false);
                    }
                }
                return;
            }
            case 1: {
                MainActivity activity = (MainActivity) target;
                activity.selectPosition(position);
                return;
            }
            case 2: {
                BrowsePanel browsePanel = (BrowsePanel) target;
                ArrayList<BrowsePanel.Result> results = browsePanel.results;
                if (position < results.size()) {
                    browsePanel.openResult(BrowsePanel.CATEGORIES[browsePanel.categoryIndex], results.get(position), null);
                }
                return;
            }
            case 3: {
                BrowsePanel.SegmentView segmentView = (BrowsePanel.SegmentView) target;
                if (!segmentView.busy && segmentView.currentIndex >= 0 && segmentView.isReady()) {
                    String[] segments = segmentView.segments;
                    if (position < segments.length) {
                        int offset = segmentView.segmentStarts[position];
                        // Keep the cursor when it already lies inside the tapped segment.
                        if (!segmentView.jumpToStart) {
                            int cursor = segmentView.cursor;
                            if (cursor >= offset
                                    && cursor <= segments[Math.min(position, segments.length - 1)].length() + offset) {
                                offset = segmentView.cursor;
                            }
                        }
                        segmentView.moveTo(offset);
                    }
                }
                return;
            }
            // Any other kind expects an int[] and stores the tapped position in its first slot.
            default:
                ((int[]) target)[0] = position;
                return;
        }
    }

    public ItemClickDispatcher(int i, Object target) {
        this.kind = i;
        this.target = target;
    }

    public final int kind;
    public final Object target;
}
