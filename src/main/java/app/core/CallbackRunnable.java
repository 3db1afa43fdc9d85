package app.core;

/**
 * Passes two flags to the listener of a {@link StateChangeNotifier}.
 */
public final class CallbackRunnable implements Runnable {
  public final StateChangeNotifier target;
  public final boolean enabled;
  public final boolean notify;
  public CallbackRunnable(StateChangeNotifier target, boolean enabled, boolean notify) {
    this.target = target;
    this.enabled=enabled;
    this.notify=notify;
  }

  
  @Override
  public final void run() {
    // The listener is read at run time, and both flags are passed through unchanged.
    target.listener.onStateChanged(enabled,notify);
  }

}
