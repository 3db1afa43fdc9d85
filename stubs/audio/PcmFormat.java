// Stand-in for Media3's AudioProcessor (androidx.media3.common.audio.AudioProcessor), under the
// name the call sites use: Config is its AudioFormat, UnsupportedFormatException its
// UnhandledAudioFormatException, Mode its StreamMetadata, applyMode its flush(StreamMetadata).
package audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public interface PcmFormat {
    ByteBuffer EMPTY_BUFFER = ByteBuffer.allocateDirect(0).order(ByteOrder.nativeOrder());

    /** PCM layout: rate in Hz, channels, and the encoding (2 = 16-bit, 4 = float, as Media3's C). */
    final class Config {
        public static final Config NOT_SET = new Config(-1, -1, -1);

        public final int sampleRate;
        public final int channelCount;
        public final int encoding;
        public final int bytesPerFrame;

        public Config(int sampleRate, int channelCount, int encoding) {
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
            this.encoding = encoding;
            int bytesPerSample = encoding == 2 ? 2 : encoding == 4 ? 4 : encoding == 3 ? 1 : encoding == 0x20000000 ? 3
                    : encoding == 0x30000000 ? 4 : -1;
            bytesPerFrame = bytesPerSample > 0 && channelCount > 0 ? bytesPerSample * channelCount : -1;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Config)) return false;
            Config other = (Config) o;
            return sampleRate == other.sampleRate && channelCount == other.channelCount && encoding == other.encoding;
        }

        @Override
        public int hashCode() {
            return (sampleRate * 31 + channelCount) * 31 + encoding;
        }

        @Override
        public String toString() {
            return "AudioFormat[sampleRate=" + sampleRate + ", channelCount=" + channelCount + ", encoding=" + encoding + "]";
        }
    }

    final class UnsupportedFormatException extends Exception {
        public final Config inputAudioFormat;

        public UnsupportedFormatException(Config inputAudioFormat) {
            super("Unhandled input format: " + inputAudioFormat);
            this.inputAudioFormat = inputAudioFormat;
        }
    }

    /** What a flush starts: the position the new stream begins at. */
    final class Mode {
        public static final Mode DEFAULT = new Mode(0L);

        public final long positionOffsetUs;

        public Mode(long positionOffsetUs) {
            this.positionOffsetUs = positionOffsetUs;
        }
    }

    Config configure(Config inputAudioFormat) throws UnsupportedFormatException;

    boolean isActive();

    void queueInput(ByteBuffer inputBuffer);

    void queueEndOfStream();

    ByteBuffer getOutput();

    boolean isEnded();

    /** Drops pending data and applies the last configuration (Media3's flush(StreamMetadata)). */
    void applyMode(Mode mode);

    void reset();
}
