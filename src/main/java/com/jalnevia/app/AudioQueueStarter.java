/*
 * Runs one retry of starting queued playback: it frees the service's pending-retry slot and, if
 * its queue id is still the service's current request, starts a PlaybackStartTask thread with the
 * attempt count raised by one.
 */
package com.jalnevia.app;

import android.content.Intent;

public final class AudioQueueStarter implements Runnable {
    public final PlaybackKeepAliveService service;
    public final int queueId;
    public final Intent intent;
    public final MainActivity.PlaybackCallback item;
    public final int position;
    public final PlaybackQueue callback;
    public final int attempt;

    public AudioQueueStarter(PlaybackKeepAliveService service, int queueId, Intent intent, MainActivity.PlaybackCallback item, int position, PlaybackQueue callback, int attempt) {
        this.service = service;
        this.queueId = queueId;
        this.intent = intent;
        this.item = item;
        this.position = position;
        this.callback = callback;
        this.attempt = attempt;
    }

    @Override
    public final void run() {
        int i = this.queueId;
        Intent intent = this.intent;
        MainActivity.PlaybackCallback item = this.item;
        int position = this.position;
        PlaybackQueue callback = this.callback;
        int attempt = this.attempt;
        // Cleared before the currency check, so even a stale retry frees the slot.
        this.service.pendingRetry = null;
        if (this.service.isCurrentRequest(i)) {
            // Example: a retry built with attempt 2 launches the next try as attempt 3.
            new Thread(new PlaybackStartTask(this.service, i, position, item, intent, callback, attempt + 1, true), "JalneViaAudioQueue").start();
        }
    }
}
