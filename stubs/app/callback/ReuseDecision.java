// Stand-in for Media3's DecoderReuseEvaluation (ExoPlayer), called members only.
// Whether a decoder could be kept for a new format; the lambda groups only pass it on to a
// renderer's event listener, so the stand-in has no fields.
package app.callback;

public final class ReuseDecision {
}
