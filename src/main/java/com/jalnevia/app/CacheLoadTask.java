/*
 * Runs a payload computation as a FutureTask and, when it completes, moves the result from the
 * ResultCache's in-flight map into its cache under the task's key. Both maps are touched here only
 * while holding the cache's monitor.
 */
package com.jalnevia.app;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public final class CacheLoadTask extends FutureTask<MainActivity.Payload> {
    public final ResultCache cache;
    public final String key;

    public CacheLoadTask(ResultCache cache, Callable<MainActivity.Payload> callable, String key) {
        super(callable);
        this.cache = cache;
        this.key = key;
    }

    // Stores the result only while this task is still the one registered for its key.
    @Override
    public final void done() {
        synchronized (cache) {
            // A newer task registered for the same key wins, and this one leaves both maps
            // untouched.
            if (cache.inFlight.get(key) != this) return;
            cache.inFlight.remove(key);
            if (isCancelled()) return;
            try {
                MainActivity.Payload value = get();
                // Null payloads, null values and blank values are not cached, and a failed
                // computation is swallowed by the catch, so the next request for the key computes
                // again.
                if (value != null && value.value != null && !value.value.trim().isEmpty()) {
                    cache.cache.put(key, new MainActivity.CacheEntry(ResultCache.copyOf(value), System.currentTimeMillis()));
                }
            } catch (Exception ignored) {}
        }
    }
}
