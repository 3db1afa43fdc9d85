/*
 * Adapts a FavoritesPanel to MainActivity.SelectionCallback: the selected index comes from the
 * state's type field, the item count is fixed at three, and a choice calls the panel's switchType.
 */
package com.jalnevia.app;

public final class ItemCallbackAdapter implements MainActivity.SelectionCallback {
    public final FavoritesPanel host;
    public final FavoritesPanel.FavoritesState source;

    public ItemCallbackAdapter(FavoritesPanel host,
                         FavoritesPanel.FavoritesState source) {
        this.host = host;
        this.source = source;
    }

    @Override
    public final int getSelectedIndex() {
        return source.type;
    }

    @Override
    public final int getItemCount() {
        return 3;
    }

    @Override
    public final void onItemSelected(int index) {
        host.switchType(index);
    }
}
