// Stand-in for Media3's BaseAudioProcessor (androidx.media3.common.audio.BaseAudioProcessor):
// keeps the formats and the output buffer, so a subclass only says which input it takes
// (onConfigure) and how it turns input into output (queueInput).
package media;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import audio.PcmFormat;

public abstract class SampleProcessor implements PcmFormat {
    public Config inputFormat = Config.NOT_SET;
    public Config outputFormat = Config.NOT_SET;
    public Config pendingInputFormat = Config.NOT_SET;
    public Config pendingOutputFormat = Config.NOT_SET;
    public ByteBuffer buffer = EMPTY_BUFFER;
    public ByteBuffer outputBuffer = EMPTY_BUFFER;
    public boolean inputEnded;

    @Override
    public final Config configure(Config input) throws UnsupportedFormatException {
        pendingInputFormat = input;
        pendingOutputFormat = onConfigure(input);
        return isActive() ? pendingOutputFormat : Config.NOT_SET;
    }

    @Override
    public boolean isActive() {
        return pendingOutputFormat != Config.NOT_SET;
    }

    @Override
    public final void queueEndOfStream() {
        inputEnded = true;
    }

    @Override
    public ByteBuffer getOutput() {
        ByteBuffer output = outputBuffer;
        outputBuffer = EMPTY_BUFFER;
        return output;
    }

    @Override
    public boolean isEnded() {
        return inputEnded && outputBuffer == EMPTY_BUFFER;
    }

    @Override
    public final void applyMode(Mode mode) {
        outputBuffer = EMPTY_BUFFER;
        inputEnded = false;
        inputFormat = pendingInputFormat;
        outputFormat = pendingOutputFormat;
    }

    @Override
    public final void reset() {
        applyMode(Mode.DEFAULT);
        buffer = EMPTY_BUFFER;
        pendingInputFormat = Config.NOT_SET;
        pendingOutputFormat = Config.NOT_SET;
        inputFormat = Config.NOT_SET;
        outputFormat = Config.NOT_SET;
    }

    /** A cleared buffer of at least size bytes that becomes the next output. */
    public final ByteBuffer replaceOutputBuffer(int size) {
        if (buffer.capacity() < size) {
            buffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
        } else {
            buffer.clear();
        }
        outputBuffer = buffer;
        return buffer;
    }

    /** The output format for this input, Config.NOT_SET when the input passes unchanged. */
    public abstract Config onConfigure(Config input) throws UnsupportedFormatException;
}
