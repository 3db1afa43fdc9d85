// Stand-in for Media3's MediaSource (ExoPlayer), called members only.
// Only its MediaPeriodId (PeriodId) is named: the lambda groups cast event arguments to it and
// pass them on, reading none of its fields, so it has none.
package app.source;

public interface MediaSource {
    /** MediaSource.MediaPeriodId: which period of a window an event concerns. */
    final class PeriodId {
    }
}
