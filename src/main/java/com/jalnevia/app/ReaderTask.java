package com.jalnevia.app;

import android.view.View;

/**
 * The chapter reader's own steps, by kind: 0 runs when the speech of the shown text comes to its
 * end, 1 is the 朗读/停止 button, and any other kind handles a chapter that failed to load.
 */
public final class ReaderTask implements Runnable {
    public final NovelSearchPanel.ChapterReader reader;
    public final int kind;

    public ReaderTask(NovelSearchPanel.ChapterReader reader, int kind) {
        this.reader = reader;
        this.kind = kind;
    }

    @Override
    public final void run() {
        NovelSearchPanel.ChapterReader reader = this.reader;
        // A reader whose dialog was closed, or whose user or session changed, is left alone.
        if (!reader.isAvailable()) return;
        switch (kind) {
            case 0:
                // The speech stopped by itself, so the button goes back to 朗读.
                reader.updateButtons();
                return;
            case 1:
                // The button reads 停止 while speaking or while a chapter loads to be read.
                if (reader.isPlaying()) {
                    reader.stopReading();
                } else {
                    reader.play();
                }
                return;
            default:
                // LoadCompletionRunnable has shown why; the load is over, nothing will be read, and
                // 重试 asks for the same chapter again.
                reader.chapterLoading = false;
                reader.playing = false;
                reader.retryButton.setVisibility(View.VISIBLE);
                reader.updateButtons();
        }
    }
}
