/*
 * Presents a search panel's source choice as a selection callback: the selected index is the
 * panel's sourceIndex, the count is always 1, and a selection calls switchSource.
 */
package com.jalnevia.app;

public final class PlayerControlBridge implements MainActivity.SelectionCallback {
    public final NovelSearchPanel panel;

    public PlayerControlBridge(NovelSearchPanel panel) {
        this.panel = panel;
    }

    @Override
    public final int getSelectedIndex() {
        return this.panel.sourceIndex;
    }

    @Override
    public final int getItemCount() {
        return 1;
    }

    @Override
    public final void onItemSelected(int n) {
        this.panel.switchSource(n);
    }
}
