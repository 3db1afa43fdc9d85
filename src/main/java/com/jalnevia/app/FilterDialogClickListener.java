/*
 * Applies a choice from the filter dialog. It records the chosen index, resets the paged list
 * state it shares with its creator, relabels the filter button and closes the dialog.
 */
package com.jalnevia.app;

import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.Button;

import java.util.ArrayList;

public final class FilterDialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Each array is a one-element mutable cell shared with the creating code; only index 0 is
     * used.
     */
    public final int[] selectedFilter;
    public final int[] requestGeneration;
    public final long[] nextCursor;
    public final ArrayList items;
    public final ArrayAdapter adapter;
    public final Button loadMoreButton;
    public final Button filterButton;
    public final String[] filterLabels;

    public FilterDialogClickListener(int[] selectedFilter, int[] requestGeneration, long[] nextCursor, ArrayList items, ArrayAdapter adapter, Button loadMoreButton, Button filterButton, String[] filterLabels) {
        this.selectedFilter = selectedFilter;
        this.requestGeneration = requestGeneration;
        this.nextCursor = nextCursor;
        this.items = items;
        this.adapter = adapter;
        this.loadMoreButton = loadMoreButton;
        this.filterButton = filterButton;
        this.filterLabels = filterLabels;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        selectedFilter[0] = which;
        // Raising the generation and setting the cursor to 0 restart paging. which must be a valid
        // index into filterLabels, or the label lookup throws.
        requestGeneration[0]++;
        nextCursor[0] = 0L;
        items.clear();
        adapter.notifyDataSetChanged();
        // Load more is disabled because the list has just been emptied.
        loadMoreButton.setEnabled(false);
        String filterLabel = "明细筛选：" + filterLabels[which];
        filterButton.setText(filterLabel);
        dialog.dismiss();
    }
}
