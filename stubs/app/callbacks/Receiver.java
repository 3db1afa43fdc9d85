// Stand-in for Media3's Receiver (ExoPlayer), called members only.
// A listener that a ListenerSet event hands a payload to, with the options it came with
// (app.callbacks.MultiCallback kind 3). As in Media3 the event is a default that does nothing, so
// a listener overrides only what it wants.
package app.callbacks;

import app.internal.Options;

public interface Receiver {
    /** What is delivered. The tree only passes it on, so the stand-in has no fields. */
    final class Payload {
    }

    default void onPayload(Payload payload, Options options) {
    }
}
