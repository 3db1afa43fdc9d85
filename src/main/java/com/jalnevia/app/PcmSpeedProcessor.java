/*
 * Configures a SpeedProcessor for faster speech playback at construction: speed above 1, pitch
 * held at 1 and a fixed PCM format.
 */
package com.jalnevia.app;

import audio.PcmFormat;
import audio.SpeedProcessor;
import util.memoize.Assertions;

public final class PcmSpeedProcessor {
    public boolean ready;
    public final SpeedProcessor processor = new SpeedProcessor();

    public PcmSpeedProcessor(float f) {
        // Only finite speeds above 1.0 pass, so the later check for a positive value can never
        // fail.
        if (Float.isNaN(f) || Float.isInfinite(f) || f <= 1.0F) {
            throw new IllegalArgumentException("Invalid PCM speed");
        }
        Assertions.checkArgument(f > 0.0F);
        // Each setting raises pendingChange only when its value differs.
        if (this.processor.speed != f) {
            this.processor.speed = f;
            this.processor.pendingChange = true;
        }

        SpeedProcessor speedProcessor = this.processor;
        float f2 = 1.0F;

        if (speedProcessor.pitch != f2) {
            speedProcessor.pitch = f2;
            speedProcessor.pendingChange = true;
        }

        try {
            this.processor.configure(new PcmFormat.Config(16_000, 1, 2));

        } catch (PcmFormat.UnsupportedFormatException e) {
            // The checked format exception is rethrown unchecked, so callers need no handler.
            throw new IllegalStateException("Unsupported speech PCM", e);
        }

        this.processor.applyMode(PcmFormat.Mode.DEFAULT);
    }
}
