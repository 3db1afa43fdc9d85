/*
 * Runs after a reading-record save step during read-aloud, rechecking whether the chapter reader
 * is still on the same generation, play generation and chapter, not loading a chapter, active and
 * playing. With saveOnly set it acts as the failure path: if still current it resets playback and
 * tells the user to stop reading aloud and retry. Otherwise it queues a reading-record save for
 * non-local sources when the activity is alive and the user and session are unchanged, then
 * continues playback only if still current.
 */
package com.jalnevia.app;

public final class SaveRecordRunnable implements Runnable {
    public final NovelSearchPanel.ChapterReader state;
    public final int visibleStart;
    public final int visibleEnd;
    public final int currentPage;
    public final boolean saveOnly;
    public final Runnable onDone;
    public SaveRecordRunnable(NovelSearchPanel.ChapterReader state, int visibleStart, int visibleEnd, int currentPage, boolean saveOnly, Runnable onDone) {
        this.state = state; this.visibleStart = visibleStart; this.visibleEnd = visibleEnd; this.currentPage = currentPage; this.saveOnly = saveOnly; this.onDone = onDone;
    }
    @Override
    public final void run() {
        NovelSearchPanel.ChapterReader revalidate = this.state;
        // visibleStart, visibleEnd and currentPage carry the generation, play generation and
        // chapter captured when the runnable was built.
        int requestGeneration = visibleStart, requestPlayGeneration = visibleEnd, requestChapter = currentPage;
        boolean finish = saveOnly;
        Runnable continuePlayback = onDone;
        // currentPage must equal both chapterIndex and requestedChapter for the reader to count as
        // current.
        boolean current = requestGeneration == revalidate.generation
                && requestPlayGeneration == revalidate.playGeneration
                && requestChapter == revalidate.chapterIndex
                && requestChapter == revalidate.requestedChapter
                && !revalidate.chapterLoading && revalidate.owner.isActive() && revalidate.isPlaying();
        if (finish) {
            if (current) { revalidate.resetPlayback(); TextSetter.setTextIfChanged(revalidate.statusLabel, "阅读记录保存失败，请点击停止朗读重试。"); }
        } else {
            if (!"local".equals(revalidate.sourceKey) && !revalidate.owner.activity.isFinishing()
                    && !revalidate.owner.activity.isDestroyed()
                    && revalidate.ownerKey.equals(ReadProgressStore.currentUserId(revalidate.owner.activity))
                    && revalidate.sessionGeneration == SessionManager.generation) {
                // The save is queued regardless of current, since it depends only on the source,
                // activity, user and session checks.
                ReadingRecordSaver.enqueue(revalidate.owner.activity, null, false, true);
            }
            // Playback continues only when nothing changed since the runnable was built; otherwise
            // it stays stopped.
            if (current) continuePlayback.run();
        }
    }
}
