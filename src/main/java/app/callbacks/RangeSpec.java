package app.callbacks;

import app.callbacks.b_2;

public final class RangeSpec implements app.core.ListenerSet.ListenerEvent {
    @Override
    public final void invoke(Object listener) {
        ((b_2) listener).getClass();
    }

    /**
     * The arguments are not stored, so instances carry no state.
     */
    public RangeSpec(b_2.a_2 owner, int index, long first, long second) {
    }
}
