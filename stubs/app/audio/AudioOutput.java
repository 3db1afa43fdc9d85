// Stand-in for Media3's DefaultAudioSink (ExoPlayer), called members only.
// An AudioTrack is flushed and released on a shared executor, not on the playback thread
// (ActionRunnable kind 1): the executor is made for the first pending release and shut down by
// whichever release finishes last, all under releaseLock. Listener is what the releasing thread's
// listeners hear once the release ran (app.event.EventTask / EventRunnable).
package app.audio;

import java.util.concurrent.ExecutorService;

public final class AudioOutput {
    public static final Object releaseLock = new Object();
    // Releases queued on releaseExecutor and not finished yet.
    public static int pendingReleaseCount;
    public static ExecutorService releaseExecutor;

    /** AudioSink.Listener's release events; as in Media3 they are defaults that do nothing. */
    public interface Listener {
        /** The AudioTrack was flushed and released. */
        default void onAudioTrackReleased() {
        }

        /** Flushing or releasing the AudioTrack threw (the release task rethrows it). */
        default void onAudioTrackReleaseFailed() {
        }
    }
}
