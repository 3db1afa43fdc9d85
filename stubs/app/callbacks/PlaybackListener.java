// Stand-in for Media3's AnalyticsListener (ExoPlayer), called members only: the listener type the
// ai.onnxruntime lambda groups cast to, and the event time their constructors are given; no member
// of either is called in this app.
package app.callbacks;

public interface PlaybackListener {
    final class EventInfo {
    }
}
