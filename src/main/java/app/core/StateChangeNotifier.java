package app.core;

/**
 * Holds the listener that PrefsReadTask (kind 0) and CallbackRunnable report a setting's state to:
 * whether it is on, and whether the change should be announced. The listener is read when the
 * report runs, so it may be swapped while a read is pending.
 */
public final class StateChangeNotifier {
    public interface Listener {
        void onStateChanged(boolean enabled, boolean notify);
    }

    public volatile Listener listener;

    public StateChangeNotifier(Listener listener) {
        this.listener = listener;
    }
}
