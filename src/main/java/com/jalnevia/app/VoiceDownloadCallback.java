package com.jalnevia.app;

import java.util.function.LongConsumer;

/**
 * Progress callback that discards every value it receives.
 */
public final class VoiceDownloadCallback implements LongConsumer {
    @Override
    public void accept(long value) {
        // Only reads the shared tracker; the value itself is ignored.
        VoiceStore instance = VoiceStore.instance;
    }
}
