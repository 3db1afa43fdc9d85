// Stand-in for the player listener of Media3's analytics (androidx.media3.common.Player.Listener),
// with only the events the tree dispatches through ListenerSet: the video size
// (onVideoSizeChanged, as width and height), the volume (onVolumeChanged), and, from
// ListenerDispatcher, playing (onIsPlayingChanged), the tracks (onTracksChanged) and the state
// with playWhenReady (onPlayerStateChanged).
package analytics;

public final class PlayerEvents {
    private PlayerEvents() {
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
    }
}
