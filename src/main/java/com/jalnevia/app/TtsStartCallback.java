/*
 * Applies the result of a text-to-speech engine start to a speech engine, and ignores it once the
 * engine is released or a newer start has begun. On failure the engine is shut down, cleared and
 * reported. On success the waiting ready action runs. In both cases the pending action is cleared,
 * and it is acted on only if its generation is still current.
 */
package com.jalnevia.app;

public final class TtsStartCallback implements Runnable {
    public final SpeechEngine engine;
    public final int generation;
    public final int status;

    public TtsStartCallback(SpeechEngine engine, int generation, int status) {
        this.engine = engine;
        this.generation = generation;
        this.status = status;
    }

    @Override
    public final void run() {
        SpeechEngine engine = this.engine;
        if (!engine.released && generation == engine.initGeneration) {
            // TextToSpeech.SUCCESS is 0
            engine.ttsReady = status == 0;
            if (!engine.ttsReady) {
                // notify is worked out before pendingOnReady is cleared, because the check needs
                // the action that is about to be dropped.
                boolean notify = engine.pendingOnReady != null && engine.isCurrent(engine.pendingGeneration);
                engine.pendingOnReady = null;
                engine.tts.shutdown();
                engine.tts = null;
                if (notify) {
                    engine.showError(engine.pendingGeneration, "所选手机 TTS 无法启动，请更换语音引擎。");
                }
            } else {
                Runnable pending = engine.pendingOnReady;
                engine.pendingOnReady = null;
                if (pending != null && engine.isCurrent(engine.pendingGeneration)) {
                    pending.run();
                }
            }
        }
    }
}
