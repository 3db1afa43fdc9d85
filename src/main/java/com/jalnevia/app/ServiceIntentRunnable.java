package com.jalnevia.app;

import android.content.Intent;

/**
 * A delayed step of the playback service for one request. Kind 1 (ErrorReportTask's reconnect
 * back-off) resolves the stream's address again, unless another request or reconnect replaced
 * this one while it waited.
 */
public final class ServiceIntentRunnable implements Runnable {
    public final PlaybackKeepAliveService service;
    public final Intent intent;
    public final int id;
    public final int kind;

    public ServiceIntentRunnable(PlaybackKeepAliveService service, Intent intent, int id, int kind) {
        this.service = service;
        this.intent = intent;
        this.id = id;
        this.kind = kind;
    }

    @Override
    public final void run() {
        PlaybackKeepAliveService s = service;
        if (kind == 1 && s.isCurrentReconnect(id)) {
            s.resolveReconnect(intent, id);
        }
    }
}
