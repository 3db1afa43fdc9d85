package app.core;

import android.os.Looper;

/**
 * An interface to wrap an Android {@link android.os.Handler}.
 */
public interface HandlerWrapper {
  
  /** Returns the {@link Looper} that the underlying handler is associated with. */
  Looper getLooper();
  
  /** Returns an empty message with the given {@code what}. */
  DefaultHandlerWrapper.DefaultMessage obtainEmptyMessage(int what);
  
  /** Returns a message with the given {@code what} and arguments. */
  DefaultHandlerWrapper.DefaultMessage obtainMessage(int what, int arg1, int arg2);
  
  /** Returns a message with the given {@code what} and object. */
  DefaultHandlerWrapper.DefaultMessage obtainMessage(int what, Object obj);
  
  DefaultHandlerWrapper.DefaultMessage obtainTargetedMessage(int what, Object obj);
  
  /** Submits a message to the front of the queue of the underlying {@link Looper}. */
  boolean sendMessageAtFrontOfQueue(Message message);
  
  /** Checks whether a message with the {@code what} flag exists in the queue. */
  boolean hasMessages(int what);
  
  /** Submits an {@code emptyMessage} to be handled by the underlying {@link Looper}. */
  boolean sendEmptyMessage(int what);
  
  /**
   * The delay is an int number of milliseconds, so the longest possible delay is 2147483647 ms,
   * about 24.8 days.
   */
  boolean sendEmptyMessageDelayed(int what, int delayMillis);
  
  /**
   * Takes a time on the uptime clock, SystemClock.uptimeMillis, which pauses in deep sleep, and
   * takes no what value.
   */
  boolean sendEmptyMessageAtTime(long uptimeMillis);
  
  /** Removes the messages with the given {@code what}. */
  void removeMessages(int what);
  
  /**
   * Unlike removeMessages(int), this takes no what value to filter by.
   */
  void removeAllMessages();
  
  /** Posts a {@link Runnable} to be run by the underlying {@link Looper}. */
  boolean post(Runnable runnable);
  
  /** Posts a {@link Runnable} to be run by the underlying {@link Looper}. */
  boolean postAtTime(Runnable runnable, long uptimeMillis);
  
  /** A message that can be sent through this wrapper. */
  interface Message {}
  
}
