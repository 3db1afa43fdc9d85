// Stand-in for Media3's MediaMetadata (ExoPlayer), called members only.
// The title, artist and artwork of what plays. The tree only hands it to player listeners
// (PlayerEvents.Listener.onMediaInfoChanged) and reads none of its fields, so the stand-in has none.
package analytics;

public final class MediaInfo {
}
