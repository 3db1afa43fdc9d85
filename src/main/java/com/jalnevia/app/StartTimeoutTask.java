package com.jalnevia.app;

/**
 * Posted 10 s after a reader asked NovelPlaybackService to start reading. If the service never
 * took the queued start for that request (its generation is unchanged and the start is still
 * waiting), the start is dropped and the reader says so, instead of staying in 正在朗读 silently.
 */
public final class StartTimeoutTask implements Runnable {
    public final long serviceGeneration;
    public final NovelSearchPanel.ChapterReader reader;

    public StartTimeoutTask(long serviceGeneration, NovelSearchPanel.ChapterReader reader) {
        this.serviceGeneration = serviceGeneration;
        this.reader = reader;
    }

    @Override
    public final void run() {
        if (NovelPlaybackService.generation != serviceGeneration || NovelPlaybackService.pendingAction == null
                || NovelPlaybackService.controller.get() != reader) {
            return;
        }
        NovelPlaybackService.pendingAction = null;
        NovelPlaybackService.releaseController(reader);
        reader.showError("后台朗读没有启动，请检查通知和后台运行权限后重试。");
    }
}
