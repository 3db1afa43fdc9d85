/*
 * Hands strings to a consumer one at a time, taking queued values before the single current value.
 * reset bumps gen, clears all state and runs done.
 */
package com.jalnevia.app;

import java.util.ArrayDeque;
import java.util.function.BiConsumer;

public final class DelayedStopTask { public final BiConsumer<String, Runnable> consumer; public final Runnable done; public long gen; public boolean enabled, busy, hasQueued; public String current; public final ArrayDeque<String> pending = new ArrayDeque<>();
    public DelayedStopTask(BiConsumer<String, Runnable> c, Runnable r) { consumer = c; done = r; }
    /**
     * Each dispatch gets a fresh gen number, which goes with this object to the ActionRunnable.
     */
    public final void dispatchNext() { if (!enabled || busy) return; String next = (hasQueued = !pending.isEmpty()) ? pending.removeFirst() : current; if (!hasQueued) current = null; if (next == null) return; busy = true; long run = ++gen; consumer.accept(next, new ActionRunnable(4, run, this)); }
    public final void reset() { gen++; pending.clear(); current = null; hasQueued = busy = false; done.run(); }
}
