// Stand-in for Media3's session manager callback (ExoPlayer), called members only.
package session;

public final class SessionManager {
    public interface Callback {
        /** The session is ready for use. */
        void onReady();
    }

    private SessionManager() {
    }
}
