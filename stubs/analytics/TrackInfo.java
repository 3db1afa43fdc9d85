// Stand-in for Media3's TracksInfo (ExoPlayer), called members only.
// The track groups of what plays and which are selected. The tree only hands it to player
// listeners (PlayerEvents.Listener.onTracksInfoChanged) and reads none of its fields, so the
// stand-in has none.
package analytics;

public final class TrackInfo {
}
