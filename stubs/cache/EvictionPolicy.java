// Stand-in for Media3's cache evictors: with no bound (the no-argument form, Media3's
// NoOpCacheEvictor) the cache keeps everything and the app empties its folder itself
// (StartupMaintenanceTask); with a bound it frees least recently used entries
// (LeastRecentlyUsedCacheEvictor).
package cache;

public final class EvictionPolicy {
    public final long maxBytes;

    public EvictionPolicy() {
        this(Long.MAX_VALUE);
    }

    public EvictionPolicy(long maxBytes) {
        this.maxBytes = maxBytes;
    }

    /** Bytes to free before adding addedBytes to a cache that holds cacheBytes. */
    public long bytesToEvict(long cacheBytes, long addedBytes) {
        long total = cacheBytes + addedBytes;
        return total < 0 || total <= maxBytes ? 0L : total - maxBytes;
    }
}
