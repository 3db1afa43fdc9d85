package work;

import com.jalnevia.app.ChapterPrefetcher;

import org.json.JSONObject;

/**
 * Kind 7 is the one fetch of a chapter that ChapterPrefetcher.loadChapter shares between all its
 * callers for that index: it reads the chapter through the prefetcher's source, caches it unless
 * the prefetcher was closed meanwhile, and completes the shared future, so every waiting caller
 * gets the same chapter or the same failure.
 */
public final class IndexedTask implements Runnable {
    public final ChapterPrefetcher prefetcher;
    public final int index;
    public final ChapterPrefetcher.PendingLoad pending;
    public final int kind;

    public IndexedTask(ChapterPrefetcher prefetcher, int index, ChapterPrefetcher.PendingLoad pending, int kind) {
        if (kind != 7) throw new IllegalArgumentException("IndexedTask kind " + kind);
        this.prefetcher = prefetcher;
        this.index = index;
        this.pending = pending;
        this.kind = kind;
    }

    @Override
    public final void run() {
        JSONObject chapter = null;
        Throwable failure = null;
        try {
            chapter = prefetcher.source.fetchChapter(index, pending.progress);
        } catch (Throwable t) {
            failure = t;
        }
        synchronized (prefetcher) {
            // close() has already failed and dropped this load; a late chapter is not cached.
            if (prefetcher.pending.get(index) == pending) {
                prefetcher.pending.remove(index);
                if (failure == null && !prefetcher.closed) prefetcher.cache.put(index, chapter);
            }
        }
        if (failure == null) pending.future.complete(chapter);
        else pending.future.completeExceptionally(failure);
    }
}
