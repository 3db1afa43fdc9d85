// Stand-in for Media3's TrackWorker (ExoPlayer), called members only.
// (TrackWorker is the tree's name; the Media3 class behind it cannot be told from the one call.)
// TaskRunnable kind 9 executes one of its queued Tasks; the task's work is its own, so Task is
// the interface it implements.
package app.tracks;

public final class TrackWorker {
    public interface Task {
        void execute();
    }
}
