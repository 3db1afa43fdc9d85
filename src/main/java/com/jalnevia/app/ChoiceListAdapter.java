/*
 * Adapts a fixed label array to the selection callback: the item count is the label count, and the
 * current choice lives in element 0 of a shared array, which a selection overwrites before
 * onSelect runs.
 */
package com.jalnevia.app;

public final class ChoiceListAdapter implements MainActivity.SelectionCallback {

    public final String[] labels;
    public final int[] selectedIndex;
    public final Runnable onSelect;

    public ChoiceListAdapter(String[] labels, int[] selectedIndex, app.callback.ActionRunnable2 onSelect) {
        this.labels = labels;
        this.selectedIndex = selectedIndex;
        this.onSelect = onSelect;
    }

    @Override
    public final int getItemCount() {
        return labels.length;
    }

    @Override
    public final int getSelectedIndex() {
        return selectedIndex[0];
    }

    @Override
    public final void onItemSelected(int index) {
        selectedIndex[0] = index;
        onSelect.run();
    }
}
