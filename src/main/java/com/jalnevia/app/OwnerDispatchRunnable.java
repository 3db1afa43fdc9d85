/*
 * Runnable that calls ChapterPrefetcher.runPrefetch on its owner; kind picks a branch, but case 0
 * and default make the same call.
 */
package com.jalnevia.app;

public final class OwnerDispatchRunnable implements Runnable {
    public final int kind;
    public final ChapterPrefetcher owner;

    public OwnerDispatchRunnable(ChapterPrefetcher owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ChapterPrefetcher.runPrefetch(this.owner);
                break;
            default:
                ChapterPrefetcher.runPrefetch(this.owner);
        }
    }
}
