// Stand-in for the player listener of Media3's analytics (androidx.media3.common.Player.Listener),
// with only the events the tree dispatches through ListenerSet: the video size
// (onVideoSizeChanged, as width and height), the volume (onVolumeChanged), and, from
// ListenerDispatcher, playing (onIsPlayingChanged), the tracks (onTracksChanged) and the state
// with playWhenReady (onPlayerStateChanged); from CallbackDispatcher and PreviewCallback, the
// media metadata, the tracks info and position discontinuities.
package analytics;

public final class PlayerEvents {
    private PlayerEvents() {
    }

    /** Player.PositionInfo: where playback was or is. The tree reads none of its fields. */
    public static final class Position {
    }

    public interface Listener {
        /** The video size changed to width x height pixels. */
        default void onSizeChanged(int width, int height) {
        }

        /** The player volume changed (0 to 1). */
        default void onVolumeChanged(float volume) {
        }

        /** The player started or stopped playing (app.callback.PlaybackState.isPlaying). */
        default void onIsPlayingChanged(boolean isPlaying) {
        }

        /** The tracks the player plays changed. */
        default void onTracksChanged(app.callback.PlaybackState.Tracks tracks) {
        }

        /** The playback state (media.PlaybackEvents STATE_*) or playWhenReady changed. */
        default void onStateChanged(int playbackState, boolean playWhenReady) {
        }

        /** The media metadata changed (Player.Listener.onMediaMetadataChanged). */
        default void onMediaInfoChanged(MediaInfo mediaInfo) {
        }

        /** The tracks and their selection changed (Player.Listener.onTracksInfoChanged). */
        default void onTracksInfoChanged(TrackInfo tracksInfo) {
        }

        /** The position jumped (Player.EventListener.onPositionDiscontinuity without arguments). */
        default void onDiscontinuity() {
        }

        /** The position jumped from oldPosition to newPosition; reason is Media3's DISCONTINUITY_REASON_*. */
        default void onPositionDiscontinuity(int reason, Position oldPosition, Position newPosition) {
        }
    }
}
