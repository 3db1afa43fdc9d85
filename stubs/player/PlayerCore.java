// Stand-in for Media3's ExoPlayerImpl core (ExoPlayer), called members only: the playlist state
// and the check that the player is used on the thread it belongs to.
package player;

import com.google.common.collect.ImmutableList;

import model.Entry;

public final class PlayerCore {
    /** The player's playlist as it stands. */
    public static final class State {
        public final ImmutableList<Entry> items;

        public State(ImmutableList<Entry> items) {
            this.items = items;
        }
    }

    // Media3 players belong to the thread that made them.
    public final Thread applicationThread = Thread.currentThread();
    public State playbackState = new State(ImmutableList.of());

    public void checkState() {
        if (Thread.currentThread() != applicationThread) {
            throw new IllegalStateException("Player is accessed on the wrong thread. Current thread: '"
                    + Thread.currentThread().getName() + "', expected thread: '" + applicationThread.getName() + "'");
        }
    }
}
