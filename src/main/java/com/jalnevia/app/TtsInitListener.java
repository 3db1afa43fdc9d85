/*
 * TextToSpeech init callback that passes the status code and its request id to a TtsStartCallback
 * on the owner's task executor, so the result is handled there rather than on the callback's
 * thread.
 */
package com.jalnevia.app;

import android.speech.tts.TextToSpeech;

import java.util.concurrent.RejectedExecutionException;

public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final SpeechEngine owner;
    public final int requestId;

    public TtsInitListener(SpeechEngine owner, int requestId) {
        this.owner = owner;
        this.requestId = requestId;
    }

    @Override
    public final void onInit(int i) {
        int requestId = this.requestId;
        SpeechEngine owner = this.owner;
        owner.getClass();
        try {
            // If the executor rejects the task, for example after shutdown, the init result is
            // dropped without error.
            owner.taskExecutor.execute(new TtsStartCallback(owner, requestId, i));
        } catch (RejectedExecutionException e) {
        }
    }
}
