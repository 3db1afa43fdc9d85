/*
 * Delivers events to a set of listeners in queue order and collects a flag per event for each
 * listener. queueEvent wraps a snapshot of the current listeners into a kind-0 ActionRunnable;
 * flushTasks moves queued tasks into pendingTasks and runs them, and a nested flush only appends
 * to the loop already running. When a listenerInvoker is set, a what-1 message at the front of the
 * handler queue makes QueueMessageCallback hand each listener its collected flags. Methods that
 * call verifyThread must run on playbackThread when checkThread is true.
 */
package app.core;

import android.os.Looper;

import common.EventFlags;

import java.util.ArrayDeque;
import java.util.concurrent.CopyOnWriteArraySet;

import util.memoize.Assertions;

/**
 * 一组监听器：事件先入队，再按顺序发给每个监听器。
 */
public final class ListenerSet<T> {
  
  public final PlaybackClock clock;
  public final Thread playbackThread;
  public final CopyOnWriteArraySet<ListenerHolder<T>> listeners;
  public final ListenerInvoker<T> listenerInvoker;
  public final Object lock;
public final ArrayDeque<Runnable> pendingTasks;
public final ArrayDeque<Runnable> flushingTasks;
  public final HandlerWrapper handler;
  
  public final boolean checkThread;
  public boolean released;
  
public ListenerSet(
Thread playbackThread) {
// No looper, clock or invoker, so flags are recorded but never handed to an invoker; thread
// checking is on.
this(
new CopyOnWriteArraySet<ListenerHolder<T>>(),
/* looper= */ null,
playbackThread,
/* clock= */ null,
/* listenerInvoker= */ null,
/* checkThread= */ true);
}

/**
 * 创建一个监听器集。
 *
 * @param listeners 监听器集合。
 * @param looper 为空时不创建 handler。
 * @param playbackThread 检查线程时所要求的线程。
 * @param clock 用于创建 handler 的时钟。
 * @param listenerInvoker 把累积的标志发给监听器的调用者。
 * @param checkThread 是否检查调用线程。
 */
public ListenerSet(CopyOnWriteArraySet<ListenerHolder<T>> listeners, Looper looper, Thread playbackThread,
		PlaybackClock clock, ListenerInvoker<T> listenerInvoker, boolean checkThread) {
	this.clock = clock;
	this.playbackThread = playbackThread;
	this.listeners = listeners;
	this.listenerInvoker = listenerInvoker;
	lock = new Object();
	pendingTasks = new ArrayDeque<Runnable>();
	flushingTasks = new ArrayDeque<Runnable>();
	// A handler exists only when looper, clock and invoker are all given.
	handler =
			looper != null && clock != null && listenerInvoker != null
					? clock.createHandler(looper,new QueueMessageCallback(this)) : null;
	this.checkThread = checkThread;
}

  public final void add(T listener) {
    // getClass throws NullPointerException for a null listener before the lock is taken.
    listener.getClass();

    synchronized (lock) {
      // After release, new listeners are silently ignored.
      if (released) {
        return;
      }

      // Holders compare equal by listener, so adding the same listener twice keeps one entry.
      listeners.add(new ListenerHolder<>(listener));
    }
  }
/**
 * 把事件加入队列，下次 {@link #flushTasks()} 时发给当前的所有监听器。
 *
 * @param eventFlag 这个事件的标志，-1 表示不记录标志。
 * @param event 对每个监听器调用的事件。
 */
public final void queueEvent(int eventFlag, ListenerEvent<T> event) {
  verifyThread();
  // The snapshot fixes who gets this event: listeners added after queueing miss it.
  CopyOnWriteArraySet<ListenerHolder<T>> listenerSnapshot = new CopyOnWriteArraySet<>(listeners);
  flushingTasks.add(new ActionRunnable(listenerSnapshot, eventFlag, event, 0));
}

/**
 * 执行所有已入队的事件，除非外层已经在执行。
 */
public final void flushTasks() {
  verifyThread();
  if (flushingTasks.isEmpty()) {
    return;
  }

  if (listenerInvoker != null) {
    // 在队首放一条消息，让 handler 把累积的标志发给监听器。
    if (!handler.hasMessages(/* what= */ 1)) {
      handler.sendMessageAtFrontOfQueue(handler.obtainEmptyMessage(/* what= */ 1));
    }
  }

  // If a listener calls queueEventAndFlush during an event, pendingTasks is still non-empty, the
  // new tasks are appended, and the outer loop runs them next.
  boolean previousWorkIsPending = !pendingTasks.isEmpty();
  pendingTasks.addAll(flushingTasks);
  flushingTasks.clear();

  if (previousWorkIsPending) {
    // 外层的循环正在执行，会接着执行新加入的任务。
    return;
  }

  while (!pendingTasks.isEmpty()) {
    // Peek, run, then remove keeps the running task in pendingTasks, which is what the nested-call
    // check above relies on.
    pendingTasks.peekFirst().run();
    pendingTasks.removeFirst();
  }
}

/**
 * 入队并立即执行。
 *
 * @param eventFlag 这个事件的标志。
 * @param event 对每个监听器调用的事件。
 */
public final void queueEventAndFlush(int eventFlag, ListenerEvent<T> event) {
  queueEvent(eventFlag, event);
  flushTasks();
}

/**
 * 释放所有监听器，把尚未发出的标志发出去。
 */
public final void release() {
  verifyThread();
  synchronized (lock) {
    // Taken under the lock because add reads released under the same lock.
    released = true;
  }

  for (ListenerHolder<T> listenerHolder : listeners) {
    ListenerInvoker<T> invoker = listenerInvoker;
    listenerHolder.released = true;
    // Unsent flags go out directly here, and only when there is an invoker and something was
    // recorded.
    if (invoker != null && listenerHolder.needsFlush) {
      listenerHolder.needsFlush = false;
      EventFlags flags = listenerHolder.builder.build();
      invoker.invoke(listenerHolder.listener, flags);
    }
  }
  listeners.clear();
}

public final void verifyThread() {
  if (!checkThread) {
    return;
  }
  // Throws IllegalStateException when called off playbackThread.
  Assertions.checkState(Thread.currentThread() == playbackThread);
}

/**
 * Event that is called for each listener.
 */
public interface ListenerEvent<T> {

  /** Invokes the {@code listener}. */
  void invoke(T t);
}

/**
 * Hands the collected flags to a listener.
 */
public interface ListenerInvoker<T> {
  /**
   * @param listener The listener to notify.
   * @param flags The collected flags.
   */
  void invoke(T listener, EventFlags flags);
}

/**
 * needsFlush is set by the kind-0 ActionRunnable and cleared once the flags are handed off;
 * QueueMessageCallback replaces builder after each build.
 */
public static final class ListenerHolder<T> {

  public boolean needsFlush;
  public boolean released;
  public final T listener;
  public EventFlags.Builder builder;

  public ListenerHolder(T listener) {
    this.listener = listener;
    builder = new EventFlags.Builder();
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    return listener.equals(((ListenerHolder<?>) o).listener);
  }

  @Override
  public final int hashCode() {
    return listener.hashCode();
  }
}
  
}
