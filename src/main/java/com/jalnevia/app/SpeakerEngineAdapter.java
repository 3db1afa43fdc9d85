package com.jalnevia.app;

/**
 * Holds the SubtitleSpeaker it presents as a SpeechChunkReader engine.
 */
public final class SpeakerEngineAdapter implements SpeechChunkReader.SpeechEngine {
    public final SubtitleSpeaker owner;

    public SpeakerEngineAdapter(SubtitleSpeaker owner) {
        this.owner = owner;
    }
}
