// Stand-in for Media3's SonicAudioProcessor (androidx.media3.common.audio.SonicAudioProcessor) and
// the Sonic algorithm it runs: changes the speed of 16-bit PCM without changing its pitch, by
// finding the pitch period (AMDF) and dropping or repeating whole periods with overlap-add; a
// pitch other than 1 is applied by resampling afterwards.
package audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

/**
 * Calls keep Media3's order: configure only records the pending formats and sets pendingChange,
 * and applyMode commits them and builds a new Sonic or flushes the old one. Until a Sonic has been
 * built, a non-empty queueInput throws IllegalStateException here, where Media3's null check
 * throws NullPointerException. speed and pitch are plain public fields in this stub, with no
 * setters.
 */
public final class SpeedProcessor implements PcmFormat {
    public static final int SAMPLE_RATE_NO_CHANGE = -1;

    /**
     * Media3's setSpeed and setPitch set the rebuild flag whenever the value changes; assigning
     * this field or pitch does not. isActive reads the new value at once, but Sonic keeps the old
     * speed and pitch until a later configure sets pendingChange and applyMode runs.
     */
    public float speed = 1f;
    public float pitch = 1f;
    // Set when speed or pitch change: the next applyMode builds a new Sonic.
    public boolean pendingChange;
    public int pendingOutputSampleRate = SAMPLE_RATE_NO_CHANGE;
    public Config pendingInputFormat = Config.NOT_SET;
    public Config pendingOutputFormat = Config.NOT_SET;
    public Config inputFormat = Config.NOT_SET;
    public Config outputFormat = Config.NOT_SET;
    public Sonic sonic;
    public ByteBuffer buffer = EMPTY_BUFFER;
    public ShortBuffer shortBuffer = buffer.asShortBuffer();
    public ByteBuffer outputBuffer = EMPTY_BUFFER;
    public long inputBytes;
    public long outputBytes;
    public boolean inputEnded;

    @Override
    public Config configure(Config input) throws UnsupportedFormatException {
        if (input.encoding != 2) throw new UnsupportedFormatException(input);
        int outputRate = pendingOutputSampleRate == SAMPLE_RATE_NO_CHANGE ? input.sampleRate : pendingOutputSampleRate;
        pendingInputFormat = input;
        pendingOutputFormat = new Config(outputRate, input.channelCount, 2);
        pendingChange = true;
        return pendingOutputFormat;
    }

    @Override
    public boolean isActive() {
        return pendingOutputFormat.sampleRate != -1
                && (Math.abs(speed - 1f) >= 1e-4f || Math.abs(pitch - 1f) >= 1e-4f
                || pendingOutputFormat.sampleRate != pendingInputFormat.sampleRate);
    }

    @Override
    public void queueInput(ByteBuffer inputBuffer) {
        if (!inputBuffer.hasRemaining()) return;
        if (sonic == null) throw new IllegalStateException("Not flushed after configure");
        ShortBuffer samples = inputBuffer.asShortBuffer();
        int size = inputBuffer.remaining();
        inputBytes += size;
        sonic.queueInput(samples);
        inputBuffer.position(inputBuffer.position() + size);
    }

    @Override
    public void queueEndOfStream() {
        if (sonic != null) sonic.queueEndOfStream();
        inputEnded = true;
    }

    @Override
    public ByteBuffer getOutput() {
        if (sonic != null) {
            int size = sonic.getOutputSize();
            if (size > 0) {
                if (buffer.capacity() < size) {
                    buffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
                    shortBuffer = buffer.asShortBuffer();
                } else {
                    buffer.clear();
                    shortBuffer.clear();
                }
                sonic.getOutput(shortBuffer);
                outputBytes += size;
                buffer.limit(size);
                outputBuffer = buffer;
            }
        }
        ByteBuffer output = outputBuffer;
        outputBuffer = EMPTY_BUFFER;
        return output;
    }

    @Override
    public boolean isEnded() {
        return inputEnded && (sonic == null || sonic.getOutputSize() == 0);
    }

    @Override
    public void applyMode(Mode mode) {
        if (isActive()) {
            inputFormat = pendingInputFormat;
            outputFormat = pendingOutputFormat;
            if (pendingChange) {
                sonic = new Sonic(inputFormat.sampleRate, inputFormat.channelCount, speed, pitch, outputFormat.sampleRate);
            } else if (sonic != null) {
                sonic.flush();
            }
            pendingChange = false;
        }
        outputBuffer = EMPTY_BUFFER;
        inputBytes = 0;
        outputBytes = 0;
        inputEnded = false;
    }

    @Override
    public void reset() {
        speed = 1f;
        pitch = 1f;
        pendingInputFormat = Config.NOT_SET;
        pendingOutputFormat = Config.NOT_SET;
        inputFormat = Config.NOT_SET;
        outputFormat = Config.NOT_SET;
        buffer = EMPTY_BUFFER;
        shortBuffer = buffer.asShortBuffer();
        outputBuffer = EMPTY_BUFFER;
        pendingOutputSampleRate = SAMPLE_RATE_NO_CHANGE;
        pendingChange = false;
        sonic = null;
        inputBytes = 0;
        outputBytes = 0;
        inputEnded = false;
    }

    /** The time-stretcher: interleaved 16-bit frames in, stretched frames out. */
    public static final class Sonic {
        public static final int MINIMUM_PITCH = 65;
        public static final int MAXIMUM_PITCH = 400;
        public static final int AMDF_FREQUENCY = 4000;

        public final int inputSampleRateHz;
        public final int channelCount;
        public final float speed;
        public final float pitch;
        public final float rate;
        public final int minPeriod;
        public final int maxPeriod;
        public final int maxRequiredFrameCount;
        public final short[] downSampleBuffer;

        public short[] inputBuffer;
        public int inputFrameCount;
        public short[] outputBuffer;
        public int outputFrameCount;
        public short[] pitchBuffer;
        public int pitchFrameCount;
        public int oldRatePosition;
        public int newRatePosition;
        public int remainingInputToCopyFrameCount;
        public int prevPeriod;
        public int prevMinDiff;
        public int minDiff;
        public int maxDiff;

        public Sonic(int inputSampleRateHz, int channelCount, float speed, float pitch, int outputSampleRateHz) {
            this.inputSampleRateHz = inputSampleRateHz;
            this.channelCount = channelCount;
            this.speed = speed;
            this.pitch = pitch;
            rate = (float) inputSampleRateHz / outputSampleRateHz;
            minPeriod = inputSampleRateHz / MAXIMUM_PITCH;
            maxPeriod = inputSampleRateHz / MINIMUM_PITCH;
            maxRequiredFrameCount = 2 * maxPeriod;
            downSampleBuffer = new short[maxRequiredFrameCount];
            inputBuffer = new short[maxRequiredFrameCount * channelCount];
            outputBuffer = new short[maxRequiredFrameCount * channelCount];
            pitchBuffer = new short[maxRequiredFrameCount * channelCount];
        }

        public void queueInput(ShortBuffer buffer) {
            int frames = buffer.remaining() / channelCount;
            inputBuffer = ensureSpace(inputBuffer, inputFrameCount, frames);
            buffer.get(inputBuffer, inputFrameCount * channelCount, frames * channelCount);
            inputFrameCount += frames;
            processStreamInput();
        }

        public void getOutput(ShortBuffer buffer) {
            int frames = Math.min(buffer.remaining() / channelCount, outputFrameCount);
            buffer.put(outputBuffer, 0, frames * channelCount);
            outputFrameCount -= frames;
            System.arraycopy(outputBuffer, frames * channelCount, outputBuffer, 0, outputFrameCount * channelCount);
        }

        /** Pushes out what is still buffered by feeding silence, then trims to the expected length. */
        public void queueEndOfStream() {
            int remaining = inputFrameCount;
            float s = speed / pitch;
            float r = rate * pitch;
            int expected = outputFrameCount + (int) ((remaining / s + pitchFrameCount) / r + 0.5f);
            inputBuffer = ensureSpace(inputBuffer, inputFrameCount, remaining + 2 * maxRequiredFrameCount);
            Arrays.fill(inputBuffer, remaining * channelCount, (remaining + 2 * maxRequiredFrameCount) * channelCount, (short) 0);
            inputFrameCount += 2 * maxRequiredFrameCount;
            processStreamInput();
            if (outputFrameCount > expected) outputFrameCount = Math.max(0, expected);
            inputFrameCount = 0;
            remainingInputToCopyFrameCount = 0;
            pitchFrameCount = 0;
        }

        public void flush() {
            inputFrameCount = 0;
            outputFrameCount = 0;
            pitchFrameCount = 0;
            oldRatePosition = 0;
            newRatePosition = 0;
            remainingInputToCopyFrameCount = 0;
            prevPeriod = 0;
            prevMinDiff = 0;
            minDiff = 0;
            maxDiff = 0;
        }

        public int getOutputSize() {
            return outputFrameCount * channelCount * 2;
        }

        public short[] ensureSpace(short[] buffer, int frameCount, int additional) {
            int capacity = buffer.length / channelCount;
            if (frameCount + additional <= capacity) return buffer;
            return Arrays.copyOf(buffer, (3 * capacity / 2 + additional) * channelCount);
        }

        public void removeProcessedInputFrames(int position) {
            int remaining = inputFrameCount - position;
            System.arraycopy(inputBuffer, position * channelCount, inputBuffer, 0, remaining * channelCount);
            inputFrameCount = remaining;
        }

        public void copyToOutput(short[] samples, int position, int frames) {
            outputBuffer = ensureSpace(outputBuffer, outputFrameCount, frames);
            System.arraycopy(samples, position * channelCount, outputBuffer, outputFrameCount * channelCount, frames * channelCount);
            outputFrameCount += frames;
        }

        public int copyInputToOutput(int position) {
            int frames = Math.min(maxRequiredFrameCount, remainingInputToCopyFrameCount);
            copyToOutput(inputBuffer, position, frames);
            remainingInputToCopyFrameCount -= frames;
            return frames;
        }

        // Averages skip frames (and all channels) into one value, so the period search runs on
        // about 4 kHz mono.
        public void downSampleInput(short[] samples, int position, int skip) {
            int frames = maxRequiredFrameCount / skip;
            int perValue = channelCount * skip;
            position *= channelCount;
            for (int i = 0; i < frames; i++) {
                int value = 0;
                for (int j = 0; j < perValue; j++) value += samples[position + i * perValue + j];
                downSampleBuffer[i] = (short) (value / perValue);
            }
        }

        // Average magnitude difference: the period whose shifted copy differs least.
        public int findPitchPeriodInRange(short[] samples, int position, int minP, int maxP) {
            int bestPeriod = 0;
            int worstPeriod = 255;
            int bestDiff = 1;
            int worstDiff = 0;
            position *= channelCount;
            for (int period = minP; period <= maxP; period++) {
                int diff = 0;
                for (int i = 0; i < period; i++) diff += Math.abs(samples[position + i] - samples[position + period + i]);
                if (diff * bestPeriod < bestDiff * period) {
                    bestDiff = diff;
                    bestPeriod = period;
                }
                if (diff * worstPeriod > worstDiff * period) {
                    worstDiff = diff;
                    worstPeriod = period;
                }
            }
            minDiff = bestDiff / bestPeriod;
            maxDiff = worstDiff / worstPeriod;
            return bestPeriod;
        }

        public boolean previousPeriodBetter(int min, int max) {
            if (min == 0 || prevPeriod == 0) return false;
            if (max > min * 3) return false;
            return min * 2 > prevMinDiff * 3;
        }

        public int findPitchPeriod(short[] samples, int position) {
            int period;
            int skip = inputSampleRateHz > AMDF_FREQUENCY ? inputSampleRateHz / AMDF_FREQUENCY : 1;
            if (channelCount == 1 && skip == 1) {
                period = findPitchPeriodInRange(samples, position, minPeriod, maxPeriod);
            } else {
                downSampleInput(samples, position, skip);
                period = findPitchPeriodInRange(downSampleBuffer, 0, minPeriod / skip, maxPeriod / skip);
                if (skip != 1) {
                    period *= skip;
                    int minP = Math.max(minPeriod, period - skip * 4);
                    int maxP = Math.min(maxPeriod, period + skip * 4);
                    if (channelCount == 1) {
                        period = findPitchPeriodInRange(samples, position, minP, maxP);
                    } else {
                        downSampleInput(samples, position, 1);
                        period = findPitchPeriodInRange(downSampleBuffer, 0, minP, maxP);
                    }
                }
            }
            int result = previousPeriodBetter(minDiff, maxDiff) ? prevPeriod : period;
            prevMinDiff = minDiff;
            prevPeriod = period;
            return result;
        }

        public void moveNewSamplesToPitchBuffer(int originalOutputFrameCount) {
            int frames = outputFrameCount - originalOutputFrameCount;
            pitchBuffer = ensureSpace(pitchBuffer, pitchFrameCount, frames);
            System.arraycopy(outputBuffer, originalOutputFrameCount * channelCount, pitchBuffer, pitchFrameCount * channelCount, frames * channelCount);
            outputFrameCount = originalOutputFrameCount;
            pitchFrameCount += frames;
        }

        public void removePitchFrames(int frames) {
            if (frames == 0) return;
            System.arraycopy(pitchBuffer, frames * channelCount, pitchBuffer, 0, (pitchFrameCount - frames) * channelCount);
            pitchFrameCount -= frames;
        }

        public short interpolate(short[] in, int inPos, int oldSampleRate, int newSampleRate) {
            short left = in[inPos];
            short right = in[inPos + channelCount];
            int position = newRatePosition * oldSampleRate;
            int leftPosition = oldRatePosition * newSampleRate;
            int rightPosition = (oldRatePosition + 1) * newSampleRate;
            int ratio = rightPosition - position;
            int width = rightPosition - leftPosition;
            return (short) ((ratio * left + (width - ratio) * right) / width);
        }

        // Resamples the frames made since originalOutputFrameCount by rate (linear interpolation).
        public void adjustRate(float r, int originalOutputFrameCount) {
            if (outputFrameCount == originalOutputFrameCount) return;
            int newSampleRate = (int) (inputSampleRateHz / r);
            int oldSampleRate = inputSampleRateHz;
            while (newSampleRate > (1 << 14) || oldSampleRate > (1 << 14)) {
                newSampleRate /= 2;
                oldSampleRate /= 2;
            }
            moveNewSamplesToPitchBuffer(originalOutputFrameCount);
            for (int position = 0; position < pitchFrameCount - 1; position++) {
                while ((oldRatePosition + 1) * newSampleRate > newRatePosition * oldSampleRate) {
                    outputBuffer = ensureSpace(outputBuffer, outputFrameCount, 1);
                    for (int i = 0; i < channelCount; i++) {
                        outputBuffer[outputFrameCount * channelCount + i] =
                                interpolate(pitchBuffer, position * channelCount + i, oldSampleRate, newSampleRate);
                    }
                    newRatePosition++;
                    outputFrameCount++;
                }
                oldRatePosition++;
                if (oldRatePosition == oldSampleRate) {
                    oldRatePosition = 0;
                    newRatePosition = 0;
                }
            }
            removePitchFrames(pitchFrameCount - 1);
        }

        // Faster: one period is merged into the next (overlap-add) and left out.
        public int skipPitchPeriod(short[] samples, int position, float s, int period) {
            int frames;
            if (s >= 2.0f) {
                frames = (int) (period / (s - 1.0f));
            } else {
                frames = period;
                remainingInputToCopyFrameCount = (int) (period * (2.0f - s) / (s - 1.0f));
            }
            outputBuffer = ensureSpace(outputBuffer, outputFrameCount, frames);
            overlapAdd(frames, channelCount, outputBuffer, outputFrameCount, samples, position, samples, position + period);
            outputFrameCount += frames;
            return frames;
        }

        // Slower: one period is played, then blended into a repeat of itself.
        public int insertPitchPeriod(short[] samples, int position, float s, int period) {
            int frames;
            if (s < 0.5f) {
                frames = (int) (period * s / (1.0f - s));
            } else {
                frames = period;
                remainingInputToCopyFrameCount = (int) (period * (2.0f * s - 1.0f) / (1.0f - s));
            }
            outputBuffer = ensureSpace(outputBuffer, outputFrameCount, period + frames);
            System.arraycopy(samples, position * channelCount, outputBuffer, outputFrameCount * channelCount, period * channelCount);
            overlapAdd(frames, channelCount, outputBuffer, outputFrameCount + period, samples, position + period, samples, position);
            outputFrameCount += period + frames;
            return frames;
        }

        public void changeSpeed(float s) {
            if (inputFrameCount < maxRequiredFrameCount) return;
            int frameCount = inputFrameCount;
            int position = 0;
            do {
                if (remainingInputToCopyFrameCount > 0) {
                    position += copyInputToOutput(position);
                } else {
                    int period = findPitchPeriod(inputBuffer, position);
                    if (s > 1.0) {
                        position += period + skipPitchPeriod(inputBuffer, position, s, period);
                    } else {
                        position += insertPitchPeriod(inputBuffer, position, s, period);
                    }
                }
            } while (position + maxRequiredFrameCount <= frameCount);
            removeProcessedInputFrames(position);
        }

        public void processStreamInput() {
            int originalOutputFrameCount = outputFrameCount;
            float s = speed / pitch;
            float r = rate * pitch;
            if (s > 1.00001f || s < 0.99999f) {
                changeSpeed(s);
            } else {
                copyToOutput(inputBuffer, 0, inputFrameCount);
                inputFrameCount = 0;
            }
            if (r != 1.0f) adjustRate(r, originalOutputFrameCount);
        }

        public static void overlapAdd(int frames, int channels, short[] out, int outPosition,
                                      short[] rampDown, int rampDownPosition, short[] rampUp, int rampUpPosition) {
            for (int i = 0; i < channels; i++) {
                int o = outPosition * channels + i;
                int u = rampUpPosition * channels + i;
                int d = rampDownPosition * channels + i;
                for (int t = 0; t < frames; t++) {
                    out[o] = (short) ((rampDown[d] * (frames - t) + rampUp[u] * t) / frames);
                    o += channels;
                    d += channels;
                    u += channels;
                }
            }
        }
    }
}
