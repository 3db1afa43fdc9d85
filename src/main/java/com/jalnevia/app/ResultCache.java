/*
 * Caches payloads by URL in a 32-entry LRU map with a 10-minute expiry. It also tracks in-flight
 * FutureTasks per key so that all of them can be dropped together. Both maps are guarded by the
 * instance lock through the synchronized methods.
 */
package com.jalnevia.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.FutureTask;

public final class ResultCache {
    private static final long CACHE_TTL_MS = 600_000L;
    public final LruMap cache = new LruMap();
    public final HashMap<String, FutureTask<MainActivity.Payload>> inFlight = new HashMap<>();

    /**
     * Gives callers a new Payload object built from the same label, value and extra references.
     */
    public static MainActivity.Payload copyOf(MainActivity.Payload payload) {
        return payload == null ? null
                : new MainActivity.Payload(payload.label, payload.value, payload.extra);
    }

    public synchronized void cancelAll() {
        cache.clear();
        // The tasks are copied and the map cleared first, and then each copied task is cancelled
        // with interruption.
        ArrayList<FutureTask<MainActivity.Payload>> active = new ArrayList<>(inFlight.values());
        inFlight.clear();
        for (FutureTask<MainActivity.Payload> task : active) {
            task.cancel(true);
        }
    }

    public synchronized MainActivity.CacheEntry getCached(String url) {
        // In the access-ordered map, this get also marks the entry as recently used.
        MainActivity.CacheEntry entry = cache.get(url);
        if (entry == null) return null;
        // An entry older than 600,000 ms (10 minutes) is removed and reported as a miss. For
        // example, one created 600,001 ms ago is dropped.
        if (System.currentTimeMillis() - entry.createdAt > CACHE_TTL_MS) {
            cache.remove(url);
            return null;
        }
        return new MainActivity.CacheEntry(copyOf(entry.payload), entry.createdAt);
    }
}
