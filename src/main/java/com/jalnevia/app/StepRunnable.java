/*
 * Runs one chapter-reader step. Action 0 moves back one chapter when it is not already at chapter
 * 0 and restarts from offset 0; every other action reloads the requested chapter. Both paths stop
 * the current reading before loadChapter and pass the state of the owner's auto-read checkbox.
 */
package com.jalnevia.app;

public final class StepRunnable implements Runnable {
    public final int action;
    public final NovelSearchPanel.ChapterReader holder;

    public StepRunnable(NovelSearchPanel.ChapterReader holder, int action) { this.holder = holder; this.action = action; }

    @Override
    public void run() {
        switch (action) {
            case 0:
                if (holder.requestedChapter > 0) {
                    holder.stopReading(); holder.requestedChapter--; holder.startOffset = 0;
                    holder.loadChapter(false, holder.owner.autoReadCheck.isChecked());
                }
                break;
            default:
                // The player offset is kept only when requestedChapter equals chapterIndex, and it
                // is read before stopReading is called.
                holder.startOffset = holder.requestedChapter == holder.chapterIndex ? holder.player.readPosition : 0;
                holder.stopReading();
                holder.loadChapter(false, holder.owner.autoReadCheck.isChecked());
                break;
        }
    }
}
