// Stand-in for the player listener of Media3's analytics (androidx.media3.common.Player.Listener),
// with only the two events the tree dispatches through ListenerSet: the video size
// (onVideoSizeChanged, as width and height) and the volume (onVolumeChanged).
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
    }
}
