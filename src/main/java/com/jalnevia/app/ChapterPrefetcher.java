/*
 * Caches chapter JSON by index and deduplicates concurrent loads, while a background pass
 * prefetches the chapters just ahead of windowStart. loadChapter serves the cache, or joins or
 * creates a PendingLoad whose future every caller for that index shares, and it polls that future
 * so each caller can cancel. runPrefetch walks the window and calls loadChapter one index at a
 * time on its own ReaderHost; on exit it submits a new task if the window still holds unrequested
 * chapters. Maps, flags and windowStart are used under this object's monitor, and close cancels
 * outstanding loads and empties every map.
 */
package com.jalnevia.app;

import app.audio.DelayedTask;
import app.audio.TaskRunnable;
import work.IndexedTask;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public final class ChapterPrefetcher implements AutoCloseable {
    /**
     * The window is inclusive at both ends, so it spans up to eleven indices: windowStart 0 with
     * count 100 covers 0 through 10, while windowStart 5 with count 9 stops at 8.
     */
    private static final int PREFETCH_WINDOW = 10;
    /**
     * Static pools of two threads each, shared by every instance; prefetch tasks and chapter loads
     * run on separate pools.
     */
    public static final ExecutorService prefetchPool = Executors.newFixedThreadPool(2);
    public static final ExecutorService loadPool = Executors.newFixedThreadPool(2);
    public int windowStart;
    public boolean closed;
    public boolean prefetching;
    public final HashMap<Integer, JSONObject> cache = new HashMap<>();
    public final HashMap<Integer, PendingLoad> pending = new HashMap<>();
    /**
     * Indices the prefetch pass has claimed. An index stays here after a failed load, so prefetch
     * does not try it again until close clears the set.
     */
    public final HashSet<Integer> requested = new HashSet<>();
    public final int count;
    public final ChapterSource source;

    public ChapterPrefetcher(int count, ChapterSource source) {
        this.count = count;
        this.source = source;
    }

    // 依次读取窗口内尚未缓存的章节；结束后若窗口内仍有未请求的章节，则重新调度
    public static void runPrefetch(ChapterPrefetcher prefetcher) {
        closedExit:
        {
            doneExit:
            {
                try {
                    while (true) {
                        int idx;
                        synchronized (prefetcher) {
                            if (prefetcher.closed) {
                                break closedExit;
                            }
                            idx = prefetcher.windowStart;
                            while (true) {
                                if (idx < prefetcher.count && idx <= prefetcher.windowStart + PREFETCH_WINDOW) {
                                    // requested.add returns false for an index already claimed, so
                                    // the prefetcher hands each index to loadChapter at most once;
                                    // the claim is made under the lock before the load starts.
                                    if (prefetcher.cache.containsKey(idx) || !prefetcher.requested.add(idx)) {
                                        idx++;
                                        continue;
                                    }
                                } else {
                                    idx = -1;
                                }
                                if (idx < 0) {
                                    break doneExit;
                                }
                                break;
                            }
                        }
                        try {
                            // The load runs outside the lock, so loadChapter and close are not
                            // blocked while it waits.
                            prefetcher.loadChapter(idx, new MainActivity.ReaderHost());
                        } catch (Exception exception) {
                            // 预取失败时忽略，需要时会重新读取
                        }
                    }
                } catch (Throwable e) {
                    synchronized (prefetcher) {
                        prefetcher.prefetching = false;
                        if (!prefetcher.closed) {
                            for (int i2 = prefetcher.windowStart; i2 < prefetcher.count && i2 <= prefetcher.windowStart + PREFETCH_WINDOW; i2++) {
                                if (!prefetcher.cache.containsKey(i2) && !prefetcher.requested.contains(i2)) {
                                    prefetcher.prefetching = true;
                                    prefetchPool.execute(new DelayedTask(23, prefetcher));
                                    break;
                                }
                            }
                        }
                    }
                    throw e;
                }
            }
            synchronized (prefetcher) {
                prefetcher.prefetching = false;
                if (!prefetcher.closed) {
                    // windowStart can move while a load runs, so the window is scanned again.
                    // prefetching is set true before submitting, so the flag stays raised across
                    // the handoff.
                    for (int i2 = prefetcher.windowStart; i2 < prefetcher.count && i2 <= prefetcher.windowStart + PREFETCH_WINDOW; i2++) {
                        if (!prefetcher.cache.containsKey(i2) && !prefetcher.requested.contains(i2)) {
                            prefetcher.prefetching = true;
                            prefetchPool.execute(new TaskRunnable(18, prefetcher));
                            return;
                        }
                    }
                }
                return;
            }
        }
        synchronized (prefetcher) {
            prefetcher.prefetching = false;
            if (!prefetcher.closed) {
                for (int i2 = prefetcher.windowStart; i2 < prefetcher.count && i2 <= prefetcher.windowStart + PREFETCH_WINDOW; i2++) {
                    if (!prefetcher.cache.containsKey(i2) && !prefetcher.requested.contains(i2)) {
                        prefetcher.prefetching = true;
                        prefetchPool.execute(new TaskRunnable(18, prefetcher));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public final synchronized void close() {
        // Waiters polling in loadChapter see the future fail. The ExecutionException's cause is a
        // CancellationException, which is an Exception and so is rethrown as is.
        this.closed = true;
        for (PendingLoad pendingLoad : this.pending.values()) {
            pendingLoad.progress.cancel();
            pendingLoad.future.completeExceptionally(new CancellationException());
        }
        this.pending.clear();
        this.cache.clear();
        this.requested.clear();
    }

    public final JSONObject loadChapter(int idx, MainActivity.ReaderHost progress) throws Exception {
        progress.checkCancelled();
        PendingLoad pending;
        boolean start;
        synchronized (this) {
            // Out-of-range indices and a closed prefetcher both surface as CancellationException,
            // which the catch in runPrefetch swallows.
            if (this.closed || idx < 0 || idx >= this.count) {
                throw new CancellationException();
            }
            JSONObject object = this.cache.get(idx);
            if (object != null) {
                progress.checkCancelled();
                return object;
            }
            pending = this.pending.get(idx);
            // Only the caller that creates the PendingLoad submits the load, after leaving the
            // lock; later callers for the same index just wait on its future.
            start = pending == null;
            if (start) {
                pending = new PendingLoad();
                this.pending.put(idx, pending);
            }
        }
        if (start) {
            loadPool.execute(new IndexedTask(this, idx, pending, 7));
        }
        // 轮询等待，以便及时响应取消
        do {
            progress.checkCancelled();
            try {
                JSONObject object = pending.future.get(100L, TimeUnit.MILLISECONDS);
                progress.checkCancelled();
                return object;
            } catch (TimeoutException e) {
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                // A failing Exception is rethrown unchanged; an Error or other non-Exception cause
                // is wrapped in an IOException.
                if (cause instanceof Exception) throw (Exception) cause;
                throw new IOException("章节读取失败，请重试", cause);
            }
        } while (true);
    }

    public final boolean isInWindow(int idx) {
        return idx >= this.windowStart && idx < this.count && idx <= this.windowStart + PREFETCH_WINDOW;
    }

    public interface ChapterSource {
        JSONObject fetchChapter(int index, MainActivity.ReaderHost client) throws IOException, org.json.JSONException;
    }

    public static final class PendingLoad {
        /**
         * Owns its own ReaderHost, separate from any caller's, and close cancels it.
         */
        public final MainActivity.ReaderHost progress = new MainActivity.ReaderHost();
        public final CompletableFuture<JSONObject> future = new CompletableFuture<>();
    }
}
