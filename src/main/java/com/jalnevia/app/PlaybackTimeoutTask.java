package com.jalnevia.app;

/**
 * Ends a queue start that cannot go on. Kind 0: the queue has no entry to move to (its end without
 * loop); kind 1: resolving the entry's address failed. Either way the start stops resolving and the
 * service shows the reason and leaves the playing state.
 */
public final class PlaybackTimeoutTask implements Runnable {
    public final PlaybackKeepAliveService service;
    public final int startId;
    public final int kind;

    public PlaybackTimeoutTask(PlaybackKeepAliveService service, int startId, int kind) {
        this.service = service;
        this.startId = startId;
        this.kind = kind;
    }

    @Override
    public final void run() {
        PlaybackKeepAliveService s = service;
        // Kind 1 is posted straight to the handler (not through postIfCurrent): a start replaced
        // meanwhile must not stop the newer one.
        if (!s.isCurrentStart(startId)) return;
        s.resolving = false;
        s.pausePending = false;
        if (kind == 0) {
            // 播放 again starts from the beginning of the item, as after a normal end.
            s.lastPosition = 0;
            s.logEvent("audio_queue_end", "request=" + startId);
            s.showStatus("已经没有可以播放的下一项。");
        } else {
            s.logEvent("audio_resolve_failed", "request=" + startId);
            s.showStatus("播放地址获取失败，请稍后重试。");
        }
        s.setPlayingState(false);
    }
}
