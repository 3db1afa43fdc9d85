// Stand-in for Media3's playback-speed selector of PlayerControlView (ExoPlayer), called members only.
// Only the listener that hears the speed the user picked is named.
package ui;

public final class SpeedSelector {
    private SpeedSelector() {
    }

    public interface OnSpeedChangeListener {
        void setSpeed(float speed);
    }
}
