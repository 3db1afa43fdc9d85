// Stand-in for Media3's MediaSourceEventListener (androidx.media3.exoplayer.source
// .MediaSourceEventListener) and its EventDispatcher (Dispatcher: the window and period the events
// of one media source are reported for). As in Media3 the events are defaults that do nothing.
package app.source;

import java.io.IOException;

public interface SourceEventListener {
    /** A load failed (wasCanceled: it was stopped rather than failing). */
    default void onLoadError(int windowIndex, Object periodId, LoadInfo loadEventInfo, LoadData mediaLoadData,
                             IOException error, boolean wasCanceled) {
    }

    /** A load's event other than an error (started, completed, canceled): ActionRunnable2 kind 0. */
    default void onLoadEvent(int windowIndex, Object periodId, LoadInfo loadEventInfo, LoadData mediaLoadData) {
    }

    /** onDownstreamFormatChanged: the media handed downstream changed (ActionRunnable kind 0, app.callbacks.ActionCallback). */
    default void onLoadData(int windowIndex, Object periodId, LoadData mediaLoadData) {
    }

    /** A load started or completed (Media3's onLoadStarted / onLoadCompleted; ViewRefreshRunnable tag 0). */
    default void onLoadUpdate(int windowIndex, Object periodId, LoadInfo loadEventInfo, LoadData mediaLoadData) {
    }

    final class Dispatcher {
        public final int windowIndex;
        // MediaPeriodId; null when the events concern the whole window.
        public final Object periodId;

        public Dispatcher(int windowIndex, Object periodId) {
            this.windowIndex = windowIndex;
            this.periodId = periodId;
        }
    }
}
