/*
 * Handles the what-1 message that ListenerSet.flushTasks posts. For each unreleased holder with
 * pending flags, it builds the flags, starts a fresh builder, clears needsFlush and calls the
 * invoker.
 */
package app.core;

import android.os.Handler;
import android.os.Message;

import common.EventFlags;

import java.util.Iterator;

/**
 * Handler callback that hands the collected flags to the listeners of a {@link ListenerSet}.
 */
public final class QueueMessageCallback implements Handler.Callback {
public final ListenerSet queue;
  	public QueueMessageCallback(ListenerSet queue){
  		this.queue = queue;
  	}
  
   @Override
   @SuppressWarnings({"unchecked", "rawtypes"})
    public final boolean handleMessage(Message msg) {
      ListenerSet.ListenerInvoker invoker = queue.listenerInvoker;
      // Throws NullPointerException if the set has no invoker.
      invoker.getClass();
      Iterator iterator = queue.listeners.iterator();

      while(iterator.hasNext()) {
        ListenerSet.ListenerHolder listenerHolder = (ListenerSet.ListenerHolder)iterator.next();
        if (!listenerHolder.released && listenerHolder.needsFlush) {
          EventFlags flags = listenerHolder.builder.build();
          listenerHolder.builder = new EventFlags.Builder();
          listenerHolder.needsFlush = false;
          invoker.invoke(listenerHolder.listener, flags);
        }

        // A new what-1 message means a listener flushed again; the loop stops and that message
        // handles the remaining holders.
        if (queue.handler.hasMessages(1)) {
          break;
        }
      }

      // Returning true marks the message as handled, so the Handler's own handleMessage is not
      // called.
      return true;
    }
}
