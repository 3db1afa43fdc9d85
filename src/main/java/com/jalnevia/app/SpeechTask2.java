/*
 * Runs one engine step on a worker: kind 0 speaks text through the platform TextToSpeech engine,
 * kind 1 hands text to the engine callback. The two constructors differ only in argument order,
 * and that order selects the kind. Both paths check isCurrent so a superseded request stops
 * speaking or reporting.
 */
package com.jalnevia.app;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;

public final class SpeechTask2 implements Runnable {

    public final int kind;
    public final SpeechEngine engine;
    public final int utteranceId;
    public final String text;

    /**
     * Id before text selects kind 1, the callback message.
     */
    public SpeechTask2(SpeechEngine engine, int utteranceId, String text) {
        this.kind = 1;
        this.engine = engine;
        this.utteranceId = utteranceId;
        this.text = text;
    }

    /**
     * Text before id selects kind 0, spoken output.
     */
    public SpeechTask2(SpeechEngine engine, String text, int utteranceId) {
        this.kind = 0;
        this.engine = engine;
        this.text = text;
        this.utteranceId = utteranceId;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                if (engine.tts == null || !engine.ttsReady || !engine.engineName.equals(engine.getStringSetting("engine", ""))) {
                    // Not bound to the chosen engine yet: bind it; its init result runs this step again.
                    engine.initEngine(this);
                } else if (engine.configureTts(utteranceId)) {
                    // The progress listener is given this utteranceId so its events refer to this
                    // request.
                    engine.tts.setOnUtteranceProgressListener(new TtsProgressListener(engine, utteranceId));
                    Bundle bundle = new Bundle();
                    // The volume setting is divided by 100, e.g. 80 becomes 0.8 in the speak
                    // bundle.
                    bundle.putFloat("volume", engine.getClampedSetting("volume") / 100.0F);
                    // QUEUE_FLUSH drops anything the engine was still speaking before this text.
                    if (engine.tts.speak(text, TextToSpeech.QUEUE_FLUSH, bundle,
                            ai.onnxruntime.providers.b_2.a("subtitle-", utteranceId)) == TextToSpeech.ERROR) {
                        // On a failed speak, onDone is cleared before the error is shown.
                        engine.onDone = null;
                        engine.showError(utteranceId, "\u624b\u673a TTS \u6717\u8bfb\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u8bed\u97f3\u8bbe\u7f6e\u3002");
                    }
                    // A newer request may have become current while speak was being queued;
                    // stopping here keeps this one from playing.
                    if (!engine.isCurrent(utteranceId)) {
                        engine.tts.stop();
                    }
                }
                return;
            default:
                if (engine.isCurrent(utteranceId)) {
                    engine.callback.onMessage(text);
                }
                return;
        }
    }
}
