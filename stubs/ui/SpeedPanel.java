// Stand-in for Media3's playback-speed panel of PlayerControlView (ExoPlayer), called members only.
// The panel that offers the speeds: current is the position it marks, and refresh marks a position
// again and takes the speed the control now holds (shownSpeed). It draws nothing here.
package ui;

public final class SpeedPanel {
    /** The control whose speed the panel sets. */
    public static final class SpeedControl {
        public final SpeedState state = new SpeedState();
    }

    public final SpeedControl speedControl;
    public int current;
    public float shownSpeed;

    public SpeedPanel(SpeedControl speedControl) {
        this.speedControl = speedControl;
        this.shownSpeed = speedControl.state.speed;
    }

    public void refresh(int position) {
        current = position;
        shownSpeed = speedControl.state.speed;
    }
}
