// Stand-in for Media3's AnalyticsListener (androidx.media3.exoplayer.analytics.AnalyticsListener),
// under its R8 name app.callbacks.b_2 (ProgressNotifier and LoadErrorNotifier named it Listener);
// a_2 is its EventTime. As in Media3 every event is a default that does nothing, so a listener
// overrides only the events it wants. Only the events the tree's ListenerSet events call are here.
package app.callbacks;

import app.media.ResultInfo;
import app.source.LoadData;

public interface b_2 {
    /**
     * AnalyticsListener.EventTime: when and for which media an event happened. The tree only
     * passes it on, so the stand-in has no fields.
     */
    final class a_2 {
    }

    /** A counted event of one kind (index) at a position in ms (ProgressNotifier). */
    default void onProgress(a_2 eventTime, int index, long position) {
    }

    /** A load of media data ended (LoadErrorNotifier). */
    default void onDone(LoadData mediaLoadData) {
    }

    /** An error was reported (app.callbacks.ActionCallback kind 7). */
    default void onError(Exception error) {
    }

    /** An event ended with a result (app.callbacks.ActionCallback's default kind). */
    default void onResult(ResultInfo info) {
    }
}
