/*
 * Carries a fixed pair of ints and passes them in the same order to onSizeChanged of each player
 * listener the event is invoked on.
 */
package app.callback;

import analytics.PlayerEvents;
import app.core.ListenerSet;

public final class IntPairCallback implements ListenerSet.ListenerEvent {
    public final int first;
    public final int second;

    public IntPairCallback(final int first, final int second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final void invoke(final Object o) {
        ((PlayerEvents.Listener)o).onSizeChanged(this.first, this.second);
    }
}
