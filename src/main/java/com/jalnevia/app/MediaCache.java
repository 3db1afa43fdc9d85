/*
 * Holds one process-wide media CacheStore, created lazily under a lock in the app cache directory.
 * It builds cache-backed data source factories on top of that store. The file helpers delete or
 * measure a directory tree recursively, and TimeWindow holds bounds that are never negative.
 */
package com.jalnevia.app;

import android.content.Context;

import cache.CacheFactory;
import cache.CacheStore;
import cache.EvictionPolicy;
import database.CacheDatabase;
import source.Upstream;

import java.io.File;
import java.util.UUID;

public final class MediaCache {
    public static final Object lock = new Object();
    public static CacheStore sharedCache;

    /**
     * Returns true only if the node no longer exists at the end; a null or missing node counts as
     * already deleted. Children go first because a directory must be empty before it can be
     * deleted.
     */
    public static boolean deleteRecursively(File node) {
        if (node == null || !node.exists()) return true;
        boolean ok = true;
        if (node.isDirectory()) {
            File[] children = node.listFiles();
            if (children != null) {
                // The recursive call comes before ok, so every child is still attempted after an
                // earlier failure.
                for (File child : children) ok = deleteRecursively(child) && ok;
            }
        }
        return node.delete() && ok;
    }

    /**
     * Sums the file lengths under node. Missing nodes, and directories whose listFiles returns
     * null, add 0.
     */
    public static long sizeOf(File node) {
        if (node == null || !node.exists()) return 0L;
        if (node.isFile()) return Math.max(0L, node.length());
        File[] children = node.listFiles();
        if (children == null) return 0L;
        long total = 0L;
        for (File child : children) total += sizeOf(child);
        return Math.max(0L, total);
    }

    public static final class TimeWindow {
        public final long start;
        public final long end;
        public final boolean active;

        public TimeWindow(long start, long end, boolean active) {
            // Negative bounds are clamped, so a start of -5 is stored as 0.
            this.start = Math.max(0L, start);
            this.end = Math.max(0L, end);
            this.active = active;
        }
    }

    public static CacheStore getSharedCache(Context context) {
        synchronized (lock) {
            if (sharedCache == null) {
                // The application context is used so that the shared cache does not keep the
                // caller's context.
                Context app = context.getApplicationContext();
                sharedCache = new CacheStore(
                        new File(app.getCacheDir(), "media_cache"),
                        new EvictionPolicy(),
                        new CacheDatabase(app));
            }
            return sharedCache;
        }
    }

    public static ProviderSelector createLiveFactory(
            Context context,
            Upstream.DataSourceFactory upstream) {
        // Each call gets a fresh random prefix, and a key factory is built from that prefix.
        String prefix = "live:" + UUID.randomUUID() + ':';
        CacheFactory.Builder builder = new CacheFactory.Builder();
        builder.cache = getSharedCache(context);
        builder.upstream = upstream;
        builder.keyFactory = new SaveTextTask(prefix);
        builder.flags = 2;
        return new ProviderSelector(builder, upstream);
    }
}
