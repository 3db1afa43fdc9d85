/*
 * Audio processor that boosts PCM samples by a fixed gain of 1.05 and clips the results. It
 * accepts encodings 2 and 4 and passes the format through unchanged. Each queued buffer is
 * rewritten sample by sample into a new output buffer in native byte order.
 */
package com.jalnevia.app;

import media.SampleProcessor;
import audio.PcmFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class PcmGainProcessor extends SampleProcessor {
        private static final float GAIN = 1.05f;

        @Override public PcmFormat.Config onConfigure(PcmFormat.Config inputAudioFormat)
                throws PcmFormat.UnsupportedFormatException {
            int encoding = inputAudioFormat.encoding;
            // Rejecting other encodings at configure time means queueInput only ever sees 16-bit
            // integers or 32-bit floats.
            if (encoding != 2 && encoding != 4) {
                throw new PcmFormat.UnsupportedFormatException(inputAudioFormat);
            }
            return inputAudioFormat;
        }

        @Override public void queueInput(ByteBuffer inputBuffer) {
            int remaining = inputBuffer.remaining();
            // Encoding 4 carries 32-bit float samples, the other accepted one 16-bit integers.
            int bytesPerSample = inputFormat.encoding == 4 ? Float.BYTES : Short.BYTES;
            // A partial trailing sample would be dropped without notice, so the whole buffer is
            // refused instead.
            if (remaining % bytesPerSample != 0) {
                throw new IllegalArgumentException("Unaligned PCM sample");
            }
            ByteBuffer output = replaceOutputBuffer(remaining)
                    .order(ByteOrder.nativeOrder());
            // Reading a duplicate leaves the caller's byte order as it was. Copying the position
            // back afterwards marks the whole input as consumed.
            ByteBuffer readable = inputBuffer.duplicate().order(ByteOrder.nativeOrder());
            if (inputFormat.encoding == 4) {
                while (readable.remaining() >= Float.BYTES) {
                    float sample = readable.getFloat();
                    // NaN becomes silence and results are clamped to [-1, 1]. For example, 0.98 ×
                    // 1.05 = 1.029 is written as 1.0.
                    output.putFloat(Float.isNaN(sample) ? 0f :
                            Math.max(-1f, Math.min(1f, sample * GAIN)));
                }
            } else {
                while (readable.remaining() >= Short.BYTES) {
                    // The gained sample is rounded before clamping. For example, 32000 × 1.05 =
                    // 33600 is written as 32767, while -100 becomes -105.
                    int sample = Math.round(readable.getShort() * GAIN);
                    output.putShort((short) Math.max(Short.MIN_VALUE,
                            Math.min(Short.MAX_VALUE, sample)));
                }
            }
            inputBuffer.position(readable.position());
            // Flipping makes the written samples readable from position 0.
            output.flip();
        }
    }
