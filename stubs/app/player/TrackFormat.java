// Stand-in for Media3's Format (ExoPlayer), called members only.
// The lambda groups only pass a track's format on to a renderer's event listener and read none
// of its fields, so the stand-in has none.
package app.player;

public final class TrackFormat {
}
