// Stand-in for Media3's DecoderInputBuffer: one sample's bytes, time and flags (4 = end of stream,
// C.BUFFER_FLAG_END_OF_STREAM) on their way to a decoder.
package decoder;

import java.nio.ByteBuffer;

public final class DecoderInputBuffer {
    public static final int FLAG_KEY_FRAME = 1;
    public static final int FLAG_END_OF_STREAM = 4;

    public int flags;
    public long timeUs;
    public ByteBuffer data;

    public boolean isEndOfStream() {
        return (flags & FLAG_END_OF_STREAM) != 0;
    }

    public void clear() {
        flags = 0;
        timeUs = 0L;
        if (data != null) data.clear();
    }
}
