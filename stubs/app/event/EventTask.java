// Stand-in for Media3's EventTask (ExoPlayer), called members only.
// (EventTask is the tree's name; the Media3 class behind it cannot be told from the one call.)
// Kind 3, the only one the tree posts (ActionRunnable kind 1): back on the thread that released
// an AudioTrack, tell the listeners of the set that the release threw.
package app.event;

import app.audio.AudioOutput;
import app.core.ListenerSet;

public final class EventTask implements Runnable {
    public final int kind;
    public final ListenerSet listeners;

    public EventTask(int kind, ListenerSet listeners) {
        this.kind = kind;
        this.listeners = listeners;
    }

    @Override
    public final void run() {
        listeners.queueEventAndFlush(-1, listener -> ((AudioOutput.Listener) listener).onAudioTrackReleaseFailed());
    }
}
