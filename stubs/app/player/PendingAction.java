// Stand-in for Media3's PendingAction (ExoPlayer), called members only.
// (PendingAction is the tree's name; the Media3 class behind it cannot be told from the one call.)
// An action a player component queued for later; TaskRunnable kind 2 performs it. The work is
// the queuing component's, so the stand-in is the interface it implements.
package app.player;

public interface PendingAction {
    void perform();
}
