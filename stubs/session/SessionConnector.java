// Stand-in for Media3's MediaSessionConnector (ExoPlayer), called members only.
// Only the callback that receives a controller's custom command is named.
package session;

import command.CommandInfo;

public final class SessionConnector {
    private SessionConnector() {
    }

    public interface Callback {
        void onCommand(CommandInfo command);
    }
}
