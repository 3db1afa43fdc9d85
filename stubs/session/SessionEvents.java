// Stand-in for Media3's session listener (ExoPlayer), called members only.
package session;

public final class SessionEvents {
    public interface Listener {
        /** The session's state changed. */
        void onChanged();

        /** The session came back after it was lost. */
        void onRestored();
    }

    private SessionEvents() {
    }
}
