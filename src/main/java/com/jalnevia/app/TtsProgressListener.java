/*
 * Relays Android TTS callbacks for one generation of a SpeechEngine. Only the utterance whose id
 * is "subtitle-" followed by that generation is handled. Range starts and completion are posted to
 * the engine's main handler, and errors go to showError along with the generation.
 */
package com.jalnevia.app;

import android.speech.tts.UtteranceProgressListener;

public final class TtsProgressListener extends UtteranceProgressListener {
    public final SpeechEngine owner;
    public final int utteranceId;

    public TtsProgressListener(SpeechEngine owner, int utteranceId) {
        this.owner = owner;
        this.utteranceId = utteranceId;
    }

    @Override
    public void onStart(String utteranceId) {
    }

    @Override
    public void onRangeStart(String utteranceId, int start, int end, int frame) {
        int generation = this.utteranceId;
        if (utteranceId.equals("subtitle-" + generation)) {
            // Only start is passed as the offset; end and frame are ignored. DispatchTask checks
            // the generation again before it reports progress.
            owner.mainHandler.post(new DispatchTask(generation, start, 1, this));
        }
    }

    @Override
    public void onDone(String utteranceId) {
        int generation = this.utteranceId;
        if (utteranceId.equals("subtitle-" + generation)) {
            SpeechEngine engine = owner;
            // The completion is handed to the main handler with the generation, so the engine
            // handles it there rather than on the callback's thread.
            engine.mainHandler.post(new SpeechTask(engine, generation, 2));
        }
    }

    @Override
    public void onError(String utteranceId) {
        int generation = this.utteranceId;
        if (utteranceId.equals("subtitle-" + generation)) {
            owner.showError(generation, "手机 TTS 朗读失败，请检查语音设置。");
        }
    }
}
