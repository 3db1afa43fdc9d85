// Stand-in for Media3's MediaSourceList (ExoPlayer), called members only.
// Its ForwardingEventListener re-posts each media-source and DRM event of one source to the
// list's event listener (Media3's AnalyticsCollector) with the window index and period id the
// source is playing under. The lambda groups name that forwarder two ways (Forwarder.owner,
// ForwardingListener.outer) and the listener two ways (eventSink, listener): both fields hold
// the one listener the list was built with.
package app.callback;

import app.source.SourceEventListener;

public final class SourceList {
    public final EventSink eventSink;
    public final EventSink listener;

    public SourceList(EventSink eventListener) {
        this.eventSink = eventListener;
        this.listener = eventListener;
    }

    /**
     * The list's event listener: media-source events (SourceEventListener) plus the DRM session
     * events (DrmSessionEventListener). As in Media3 every event is a default that does nothing.
     */
    public interface EventSink extends SourceEventListener {
        /** DrmSessionEventListener.onDrmSessionManagerError. */
        default void onSessionError(int windowIndex, Object periodId, Exception error) {
        }

        /** DrmSessionEventListener.onDrmSessionAcquired; state is the session's state. */
        default void onSessionAcquired(int windowIndex, Object periodId, int state) {
        }
    }

    /** ForwardingEventListener as DispatchRunnable and ActionRunnable reach it. */
    public static final class Forwarder {
        public final SourceList owner;

        public Forwarder(SourceList owner) {
            this.owner = owner;
        }
    }

    /** ForwardingEventListener as ActionRunnable2 reaches it. */
    public static final class ForwardingListener {
        public final SourceList outer;

        public ForwardingListener(SourceList outer) {
            this.outer = outer;
        }
    }
}
