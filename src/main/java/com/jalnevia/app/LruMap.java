/*
 * Map of CacheEntry by string key that keeps at most 32 entries.
 */
package com.jalnevia.app;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LruMap extends LinkedHashMap<String, MainActivity.CacheEntry> {
    private static final int MAX_CACHE_SIZE = 32;

    public LruMap() {
        // The true access-order flag makes get move an entry to the end, so the eldest entry is
        // the least recently used one.
        super(MAX_CACHE_SIZE, 0.75f, true);
    }

    @Override public boolean removeEldestEntry(Map.Entry<String, MainActivity.CacheEntry> eldest) {
        return size() > MAX_CACHE_SIZE;
    }
}
