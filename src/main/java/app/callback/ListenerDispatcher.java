/*
 * Turns one PlaybackState into a listener event: invoke() casts each listener to
 * PlayerEvents.Listener and reports the playing flag for kind 0, the current tracks for kind 1, or
 * for any other kind the playback state with playWhenReady. The values are read from the owner
 * each time invoke runs, not when the dispatcher is built.
 */
package app.callback;

import app.core.ListenerSet;
import analytics.PlayerEvents;

public final class ListenerDispatcher implements ListenerSet.ListenerEvent {
    public final int kind;
    public final PlaybackState owner;

    public ListenerDispatcher(PlaybackState owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void invoke(Object object) {
        int K = this.kind;
        PlaybackState state = this.owner;
        switch (K) {
            case 0: {
                ((PlayerEvents.Listener) object).onIsPlayingChanged(state.isPlaying());
                return;
            }
            case 1: {
                ((PlayerEvents.Listener) object).onTracksChanged(state.trackSelection.tracks);
                return;
            }
            default: {
                PlayerEvents.Listener listener = (PlayerEvents.Listener) object;
                boolean z = state.playWhenReady;
                listener.onStateChanged(state.playbackState, z);
                return;
            }
        }
    }
}
