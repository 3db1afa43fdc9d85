/*
 * Delivers one progress update of key, index and position to a listener when invoked; the
 * constructor's fourth long argument is not stored.
 */
package app.callbacks;

import app.core.ListenerSet;

public final class ProgressNotifier implements ListenerSet.ListenerEvent {
   public final b_2.a_2 key;
   public final int index;
   public final long position;

   public ProgressNotifier(b_2.a_2 key, int index, long position, long unused) {
      this.key = key;
      this.index = index;
      this.position = position;
   }

   @Override
   public final void invoke(Object listener) {
      long current = this.position;
      ((b_2)listener).onProgress(this.key, this.index, current);
   }
}
