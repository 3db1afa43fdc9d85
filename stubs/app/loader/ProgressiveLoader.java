// Stand-in for Media3's ProgressiveLoader (ExoPlayer), called members only.
// (ProgressiveLoader is the tree's name; the Media3 class behind it cannot be told from the one call.)
// After its loader is released, TaskRunnable kind 5 resets every sample queue with resetArgument,
// sets queuesReset and calls onQueuesReset(). The queues and what follows the reset are the
// owner's own work, so the stand-in is abstract and TrackQueue (SampleQueue) an interface.
package app.loader;

public abstract class ProgressiveLoader {
    public TrackQueue[] queues = new TrackQueue[0];
    // SampleQueue.reset's resetUpstreamFormat: also forget the format seen from upstream.
    public boolean resetArgument;
    public boolean queuesReset;

    public abstract void onQueuesReset();

    public interface TrackQueue {
        void reset(boolean resetUpstreamFormat);
    }
}
