/*
 * Wraps a SpeechEngine as a SpeechChunkReader.SpeechEngine; it only stores the owner.
 */
package com.jalnevia.app;

public final class SpeakerEngineAdapter implements SpeechChunkReader.SpeechEngine {
    public final SpeechEngine owner;

    public SpeakerEngineAdapter(SpeechEngine owner) {
        this.owner = owner;
    }
}
