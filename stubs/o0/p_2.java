// Stand-in for Media3's ExtractorInput (androidx.media3.extractor.ExtractorInput), under its R8
// name o0.p_2. Reads move the read position; peeks look ahead of it without consuming, until
// g (resetPeekPosition). The members the tree calls by their R8 names: g resetPeekPosition,
// k peekFully(..., allowEndOfInput), n peekFully, o advancePeekPosition.
package o0;

import java.io.IOException;

public interface p_2 {
    int read(byte[] buffer, int offset, int length) throws IOException;

    /** False only when the input ends before the first byte and allowEndOfInput is set. */
    boolean readFully(byte[] target, int offset, int length, boolean allowEndOfInput) throws IOException;

    void readFully(byte[] target, int offset, int length) throws IOException;

    int skip(int length) throws IOException;

    boolean skipFully(int length, boolean allowEndOfInput) throws IOException;

    void skipFully(int length) throws IOException;

    int peek(byte[] target, int offset, int length) throws IOException;

    // peekFully(target, offset, length, allowEndOfInput)
    boolean k(byte[] target, int offset, int length, boolean allowEndOfInput) throws IOException;

    // peekFully(target, offset, length)
    void n(byte[] target, int offset, int length) throws IOException;

    boolean advancePeekPosition(int length, boolean allowEndOfInput) throws IOException;

    // advancePeekPosition(length)
    void o(int length) throws IOException;

    // resetPeekPosition()
    void g();

    long getPeekPosition();

    long getPosition();

    /** The input's length, or -1 when unknown. */
    long getLength();
}
