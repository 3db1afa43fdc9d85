// Stand-in for Media3's Options (ExoPlayer), called members only.
// The options a payload is delivered with (app.callbacks.Receiver.onPayload). The tree only passes
// them on and reads none, so the stand-in has no fields.
package app.internal;

public final class Options {
}
