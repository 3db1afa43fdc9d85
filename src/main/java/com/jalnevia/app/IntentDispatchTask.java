package com.jalnevia.app;

import android.content.Intent;

/** Runs an intent dispatch, guarded by start ID. */
public final class IntentDispatchTask implements Runnable {
    public final PlaybackKeepAliveService service;
    public final int intentStartId;
    public final Intent intent;
    public final boolean foreground;

    public IntentDispatchTask(PlaybackKeepAliveService service, int intentStartId, Intent intent, boolean foreground) {
        this.service = service;
        this.intentStartId = intentStartId;
        this.intent = intent;
        this.foreground = foreground;
    }

    @Override
    public final void run() {
        // Only dispatch if this is still the service's current start ID.
        if (intentStartId != service.currentStartId) return;
        // A newer start replaces currentStartId, so a task queued for an earlier start drops its
        // intent without dispatching it.
        service.dispatchIntent(intent, foreground);
    }
}
