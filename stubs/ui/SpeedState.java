// Stand-in for Media3's playback-speed state of PlayerControlView (ExoPlayer), called members only.
// The speed the controls show (1 = normal), and the listeners told when it changes.
package ui;

import java.util.concurrent.CopyOnWriteArrayList;

public final class SpeedState {
    public interface Listener {
        void onSpeedChanged(float speed, boolean fromUser);
    }

    public float speed = 1f;
    public final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    /** Tells every listener the current speed; fromUser says whether the user set it. */
    public void notifyChanged(boolean fromUser) {
        for (Listener listener : listeners) {
            listener.onSpeedChanged(speed, fromUser);
        }
    }
}
