package app.callbacks;

import app.core.ListenerSet;

/**
 * Reports a position for one keyed index to each Listener. The constructor's fourth argument is
 * not stored.
 */
public final class ProgressNotifier implements ListenerSet.ListenerEvent {
   public final Listener.Key key;
   public final int index;
   public final long position;

   public ProgressNotifier(Listener.Key key, int index, long position, long unused) {
      this.key = key;
      this.index = index;
      this.position = position;
   }

   @Override
   public final void invoke2(Object listener) {
      long current = this.position;
      ((Listener)listener).onProgress(this.key, this.index, current);
   }
}
