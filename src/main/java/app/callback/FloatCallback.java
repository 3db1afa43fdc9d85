/*
 * Reports the stored volume to each player listener the event is invoked on.
 */
package app.callback;

import analytics.PlayerEvents;
import app.core.ListenerSet;

public final class FloatCallback implements ListenerSet.ListenerEvent {
    public final float value;

    public FloatCallback(final float value) {
        this.value = value;
    }

    @Override
    public final void invoke(final Object o) {
        ((PlayerEvents.Listener)o).onVolumeChanged(this.value);
    }
}
