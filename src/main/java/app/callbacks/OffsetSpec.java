/*
 * Listener event that only casts each listener to b_2 and null-checks it; constructor arguments
 * are ignored.
 */
package app.callbacks;

import app.callbacks.b_2;

public final class OffsetSpec implements app.core.ListenerSet.ListenerEvent {
    @Override
    public final void invoke(Object listener) {
        ((b_2) listener).getClass();
    }

    public OffsetSpec(b_2.a_2 owner, long value) {
    }
}
