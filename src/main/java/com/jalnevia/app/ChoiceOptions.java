/*
 * Adapts a fixed two-item choice to MainActivity.SelectionCallback. The current index mirrors the
 * first slot of a shared boolean array, and picks go to an IntConsumer.
 */
package com.jalnevia.app;

import java.util.function.IntConsumer;

public final class ChoiceOptions implements MainActivity.SelectionCallback {
    public final boolean[] checked;
    public final IntConsumer callback;

    public ChoiceOptions(boolean[] checked, IntConsumer callback) { this.checked = checked; this.callback = callback; }

    /**
     * A true checked[0] reports index 1 and a false one reports index 0.
     */
    @Override public int getSelectedIndex() { return checked[0] ? 1 : 0; }
    @Override public int getItemCount() { return 2; }
    @Override public void onItemSelected(int t) { callback.accept(t); }
}
