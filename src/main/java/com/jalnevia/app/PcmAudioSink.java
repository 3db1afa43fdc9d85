/*
 * Plays 16 kHz mono 16-bit PCM speech through a streaming AudioTrack that is built lazily on the
 * first write. Each engine write passes through firstWrite, which builds and starts the track,
 * then through the speed processor when one exists, then into the track in non-blocking chunks.
 * finish flushes the processor's tail, pads with a buffer of silence and polls the playback head
 * until the queued speech has played. The stopped flag and the track are shared with cancel and
 * close under the object lock, which is held only per step so another thread can cancel while a
 * write or drain waits.
 */
package com.jalnevia.app;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.SystemClock;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.BooleanSupplier;

public final class PcmAudioSink implements SpeechEngine.AudioStream {

    /**
     * Polled before every step and in the drain loop; once it returns false, writes return false
     * and finish returns without touching the track.
     */
    public final BooleanSupplier activeSupplier;
    public final PcmSpeedProcessor stretcher;
    public final int speedLevel;
    public AudioTrack audioTrack;
    /**
     * Running total of bytes the track has accepted, after any speed processing; finish halves it
     * to get the frame count the playback head must reach.
     */
    public long writtenBytes;
    /**
     * Track buffer size in bytes, two per mono 16-bit frame; finish writes this many bytes of
     * silence to push the real speech out of the buffer.
     */
    public int bufferBytes;
    /**
     * Set by cancel and never cleared, so a cancelled or closed sink refuses further writes and
     * never rebuilds its track.
     */
    public boolean stopped;

    public PcmAudioSink(int speedLevel, BooleanSupplier activeSupplier) {
        this.activeSupplier = activeSupplier;
        this.speedLevel = speedLevel;
        // Levels 0 to 3 map to speeds 1.0, 1.5, 2.0 and 2.5, and any other level counts as 0; a
        // processor is made only above speed 1, so level 2 gets a 2.0 processor while level 0 or 7
        // gets none.
        int clampedSpeedLevel = speedLevel < 0 || speedLevel >= 4 ? 0 : speedLevel;
        float speed = 1f + 0.5f * clampedSpeedLevel;
        stretcher = speed > 1f ? new PcmSpeedProcessor(speed) : null;
    }

    @Override
    public synchronized void cancel() {
        stopped = true;
        if (audioTrack != null) {
            try {
                // Pausing and flushing before stop discards queued audio so speech halts at once
                // rather than playing out; exceptions from the track's state are swallowed so
                // cancel does not throw.
                audioTrack.pause();
                audioTrack.flush();
                audioTrack.stop();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public synchronized void close() {
        // Cancelling first sets stopped, so once the track is released and nulled, firstWrite
        // cannot build a new one.
        cancel();
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
    }

    /**
     * Returns false when the sink is stopped or inactive and true when a track exists; on the
     * first successful call it builds, configures and starts the track that writePcm and finish
     * then use.
     */
    public synchronized boolean firstWrite() {
        if (stopped || !activeSupplier.getAsBoolean()) {
            return false;
        }
        if (audioTrack != null) {
            return true;
        }
        int sampleRateHz = 16000;
        int channel = AudioFormat.CHANNEL_OUT_MONO;
        int encoding = AudioFormat.ENCODING_PCM_16BIT;
        int minimum = AudioTrack.getMinBufferSize(sampleRateHz, channel, encoding);
        audioTrack = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setSampleRate(sampleRateHz)
                        .setChannelMask(channel)
                        .setEncoding(encoding)
                        .build())
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(Math.max(4096, minimum))
                .build();
        bufferBytes = audioTrack.getBufferSizeInFrames() * 2;
        // When the stretcher already speeds up the PCM, the track plays at normal speed.
        int level = stretcher == null ? speedLevel : 0;
        audioTrack.setPlaybackParams(new PlaybackParams()
                .allowDefaults()
                .setSpeed(1f + 0.5f * (level >= 0 && level < 4 ? level : 0))
                .setPitch(1f));
        if (Build.VERSION.SDK_INT >= 31) {
            // API 31 lets a streaming track start before its whole buffer is filled: start once
            // one minimum buffer of speech is queued (minimum is in bytes, two per frame).
            audioTrack.setStartThresholdInFrames(Math.max(1, Math.min(audioTrack.getBufferSizeInFrames(), minimum / 2)));
        }
        audioTrack.play();
        return true;
    }

    @Override
    public void finish() {
        try {
            synchronized (this) {
                // Nothing was ever written, or the sink was cancelled or went inactive, so there
                // is no audio to drain.
                if (audioTrack == null || stopped || !activeSupplier.getAsBoolean()) {
                    return;
                }
            }
            if (stretcher != null) {
                byte[] tail;
                // ready records that end of stream was already queued to the processor, so the
                // tail is taken only once and later engine writes are rejected.
                if (stretcher.ready) {
                    tail = new byte[0];
                } else {
                    stretcher.ready = true;
                    stretcher.processor.queueEndOfStream();
                    ByteBuffer output = stretcher.processor.getOutput();
                    tail = new byte[output.remaining()];
                    output.get(tail);
                }
                // The tail is written with validateInput false so it bypasses the processor.
                if (tail.length > 0 && !writePcm(tail, false)) {
                    return;
                }
            }
            long targetBytes;
            synchronized (this) {
                if (stopped || audioTrack == null) {
                    return;
                }
                // Frames the head must reach (two bytes each), taken before the silence padding so
                // the drain does not wait for the padding itself.
                targetBytes = writtenBytes / 2;
            }
            // A full buffer of silence pushes the last real frames through the track's buffer and
            // past the start threshold.
            if (!writePcm(new byte[bufferBytes], false)) {
                return;
            }
            long pendingFrames;
            synchronized (this) {
                if (stopped || audioTrack == null) {
                    return;
                }
                pendingFrames = Math.max(0, targetBytes - Integer.toUnsignedLong(audioTrack.getPlaybackHeadPosition()));
            }
            // The deadline is the play time of the pending frames plus two seconds, e.g. 8000
            // pending frames at 16000 Hz gives 500 ms + 2000 ms.
            long timeoutAt = SystemClock.elapsedRealtime() + (long) (1000.0 * pendingFrames / 16000) + 2000;
            while (activeSupplier.getAsBoolean()) {
                synchronized (this) {
                    if (stopped || audioTrack == null) {
                        return;
                    }
                    // The head position is read as unsigned so the count stays correct past the
                    // int sign bit.
                    if (Integer.toUnsignedLong(audioTrack.getPlaybackHeadPosition()) >= targetBytes) {
                        return;
                    }
                }
                if (SystemClock.elapsedRealtime() > timeoutAt) {
                    throw new IllegalStateException("Audio drain stalled");
                }
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            // The interrupt is rethrown unchecked since finish declares no checked exceptions.
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns false when the sink is stopped or inactive and true once every byte is queued; empty
     * or odd-length input throws. With validateInput set and a processor present, the input is
     * sped up first, and a call that yields no processed output returns true without writing.
     */
    public boolean writePcm(byte[] pcmBytes, boolean validateInput) {
        try {
            if (!firstWrite()) {
                return false;
            }
            if (pcmBytes == null || pcmBytes.length == 0 || (pcmBytes.length & 1) != 0) {
                throw new IllegalArgumentException("Invalid speech PCM");
            }
            if (validateInput && stretcher != null) {
                if (stretcher.ready) {
                    throw new IllegalStateException("Speech PCM already finished");
                }
                if (pcmBytes.length == 0 || (pcmBytes.length & 1) != 0) {
                    throw new IllegalArgumentException("Invalid speech PCM");
                }
                // The processor receives a little-endian direct buffer, filled and then flipped
                // for reading.
                ByteBuffer input = ByteBuffer.allocateDirect(pcmBytes.length).order(ByteOrder.LITTLE_ENDIAN);
                ((Buffer) input.put(pcmBytes)).flip();
                stretcher.processor.queueInput(input);
                ByteBuffer output = stretcher.processor.getOutput();
                int remaining = output.remaining();
                byte[] processed = new byte[remaining];
                output.get(processed);
                if (remaining == 0) {
                    return true;
                }
                pcmBytes = processed;
            }
            long progressAt = SystemClock.elapsedRealtime();
            for (int offset = 0; offset < pcmBytes.length; ) {
                int written;
                synchronized (this) {
                    if (stopped || !activeSupplier.getAsBoolean()) {
                        return false;
                    }
                    // Writes at most 2048 bytes per pass without blocking, holding the lock only
                    // for this call so cancel can get in between chunks.
                    written = audioTrack.write(
                            pcmBytes, offset, Math.min(2048, pcmBytes.length - offset), AudioTrack.WRITE_NON_BLOCKING);
                    if (written < 0) {
                        throw new IllegalStateException("Audio output failed: " + written);
                    }
                    writtenBytes += written;
                }
                if (written > 0) {
                    offset += written;
                    progressAt = SystemClock.elapsedRealtime();
                } else {
                    // The two-second stall limit restarts on every chunk that makes progress, so
                    // it fires only when the track accepts nothing for that long.
                    if (SystemClock.elapsedRealtime() - progressAt > 2000) {
                        throw new IllegalStateException("Audio output stalled");
                    }
                    Thread.sleep(5);
                }
            }
            return true;
        } catch (InterruptedException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public boolean write(byte[] pcmBytes) {
        // Engine writes always validate, so when a processor exists they are sped up and rejected
        // after finish has ended its stream.
        return writePcm(pcmBytes, true);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
