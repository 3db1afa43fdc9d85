/*
 * Delayed speech request: it acts only if its sequence still equals the activity's pending
 * sequence, then takes and clears the pending text and flags and speaks them if speech is ready.
 */
package com.jalnevia.app;

public final class PendingSpeechRunnable implements Runnable {
    public final MainActivity activity;
    public final int sequence;

    public PendingSpeechRunnable(MainActivity activity, int sequence) {
        this.activity = activity;
        this.sequence = sequence;
    }

    @Override
    public final void run() {
        // A mismatch means this runnable is stale, so it returns without clearing anything and
        // leaves the pending request to the runnable whose sequence matches.
        if (this.sequence != this.activity.pendingSpeechSequence) {
            return;
        }
        String text = this.activity.pendingSpeechText;
        int flags = this.activity.pendingSpeechFlags;
        // The pending fields are cleared even when the checks below skip speaking, so a request
        // skipped here is not retried later.
        this.activity.pendingSpeechRunnable = null;
        this.activity.pendingSpeechText = "";
        this.activity.pendingSpeechFlags = 0;
        if ((text.length() != 0) && this.activity.isSpeechReady()
                && (this.activity.speechState == 3) && !this.activity.speechSettingsOpen) {
            this.activity.speakText(flags, text);
        }
    }
}
