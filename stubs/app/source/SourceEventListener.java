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
