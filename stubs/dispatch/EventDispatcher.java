// Stand-in for Media3's EventDispatcher (ExoPlayer), called members only.
// Only its receiver type is named (in CallbackDispatcher's implements list). Nothing in the tree
// dispatches through it, so the receiver declares no method.
package dispatch;

public final class EventDispatcher {
    private EventDispatcher() {
    }

    public interface Receiver {
    }
}
