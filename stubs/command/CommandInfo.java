// Stand-in for Media3's SessionCommand (ExoPlayer), called members only.
// A custom command a media controller sent to the session. The tree only hands it on to
// SessionConnector.Callback.onCommand and reads none of its fields, so the stand-in has none.
package command;

public final class CommandInfo {
}
