/*
 * Runs one text-to-speech step that is ignored once its generation token is stale. Action 0 clears
 * the pending ready callback and stops speech. Action 1 reconfigures the engine for the token, and
 * other actions run the onDone callback.
 */
package com.jalnevia.app;

import android.speech.tts.TextToSpeech;

public final class SpeechTask implements Runnable {
    public final int action;
    public final SpeechEngine owner;
    public final int token;

    public SpeechTask(SpeechEngine owner, int token, int action) {
        this.action = action;
        this.owner = owner;
        this.token = token;
    }

    @Override
    public void run() {
        int kind = action;
        int generation = token;
        SpeechEngine speaker = owner;
        switch (kind) {
            case 0:
                if (speaker.generationCounter.get() == generation) {
                    speaker.pendingOnReady = null;
                    TextToSpeech tts = speaker.tts;
                    if (tts != null) {
                        try { tts.stop(); } catch (Exception ignored) { }
                    }
                }
                return;
            case 1:
                speaker.configureTts(generation);
                return;
            default:
                if (speaker.isCurrent(generation) && speaker.doneGeneration == generation) {
                    Runnable done = speaker.onDone;
                    // onDone is cleared before it runs, so a repeated post for the same generation
                    // finds null and does nothing.
                    speaker.onDone = null;
                    if (done != null) done.run();
                }
        }
    }
}
