// Stand-in for Media3's DefaultExtractorInput: the ExtractorInput over a stream of bytes (Media3
// reads a DataSource; here any InputStream). Peeked bytes are kept in a buffer and handed out
// again by the next reads, so sniffing never loses data.
package o0;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Bytes pass through one peek buffer: peekBufferLength counts the bytes read ahead from the
 * stream, peekBufferPosition how far the current peek has gone into them, and position counts the
 * bytes consumed. When bytes are buffered, read and skip return only those (read of 10 with 4
 * buffered gives 4), while readFully and skipFully go on to the stream for the rest. Taking
 * buffered bytes moves the remainder to the front and sets the peek position back to 0. Peeks add
 * to the buffer from the stream, growing it through ensureSpaceForPeek.
 */
public final class StreamExtractorInput implements p_2 {
    public static final int PEEK_MIN_FREE_SPACE_AFTER_RESIZE = 64 * 1024;
    public static final int PEEK_MAX_FREE_SPACE = 512 * 1024;
    public static final int SCRATCH_SPACE_SIZE = 4096;

    public final InputStream in;
    public final long streamLength;
    public final byte[] scratchSpace = new byte[SCRATCH_SPACE_SIZE];
    public long position;
    public byte[] peekBuffer = new byte[PEEK_MIN_FREE_SPACE_AFTER_RESIZE];
    public int peekBufferPosition;
    public int peekBufferLength;

    /** position is where in the whole media the stream starts; length is -1 when unknown. */
    public StreamExtractorInput(InputStream in, long position, long length) {
        this.in = in;
        this.position = position;
        this.streamLength = length;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int bytesRead = readFromPeekBuffer(buffer, offset, length);
        if (bytesRead == 0) bytesRead = readFromUpstream(buffer, offset, length, 0, true);
        commitBytesRead(bytesRead);
        return bytesRead;
    }

    @Override
    public boolean readFully(byte[] target, int offset, int length, boolean allowEndOfInput) throws IOException {
        int bytesRead = readFromPeekBuffer(target, offset, length);
        while (bytesRead < length && bytesRead != -1) {
            bytesRead = readFromUpstream(target, offset, length, bytesRead, allowEndOfInput);
        }
        commitBytesRead(bytesRead);
        return bytesRead != -1;
    }

    @Override
    public void readFully(byte[] target, int offset, int length) throws IOException {
        readFully(target, offset, length, false);
    }

    @Override
    public int skip(int length) throws IOException {
        int bytesSkipped = skipFromPeekBuffer(length);
        if (bytesSkipped == 0) {
            bytesSkipped = readFromUpstream(scratchSpace, 0, Math.min(length, scratchSpace.length), 0, true);
        }
        commitBytesRead(bytesSkipped);
        return bytesSkipped;
    }

    @Override
    public boolean skipFully(int length, boolean allowEndOfInput) throws IOException {
        int bytesSkipped = skipFromPeekBuffer(length);
        while (bytesSkipped < length && bytesSkipped != -1) {
            int chunk = Math.min(length, bytesSkipped + scratchSpace.length);
            bytesSkipped = readFromUpstream(scratchSpace, -bytesSkipped, chunk, bytesSkipped, allowEndOfInput);
        }
        commitBytesRead(bytesSkipped);
        return bytesSkipped != -1;
    }

    @Override
    public void skipFully(int length) throws IOException {
        skipFully(length, false);
    }

    @Override
    public int peek(byte[] target, int offset, int length) throws IOException {
        ensureSpaceForPeek(length);
        int peekBufferRemaining = peekBufferLength - peekBufferPosition;
        int bytesPeeked;
        if (peekBufferRemaining == 0) {
            bytesPeeked = readFromUpstream(peekBuffer, peekBufferPosition, length, 0, true);
            if (bytesPeeked == -1) return -1;
            peekBufferLength += bytesPeeked;
        } else {
            bytesPeeked = Math.min(length, peekBufferRemaining);
        }
        System.arraycopy(peekBuffer, peekBufferPosition, target, offset, bytesPeeked);
        peekBufferPosition += bytesPeeked;
        return bytesPeeked;
    }

    @Override
    public boolean k(byte[] target, int offset, int length, boolean allowEndOfInput) throws IOException {
        if (!advancePeekPosition(length, allowEndOfInput)) return false;
        System.arraycopy(peekBuffer, peekBufferPosition - length, target, offset, length);
        return true;
    }

    @Override
    public void n(byte[] target, int offset, int length) throws IOException {
        k(target, offset, length, false);
    }

    @Override
    public boolean advancePeekPosition(int length, boolean allowEndOfInput) throws IOException {
        ensureSpaceForPeek(length);
        int bytesPeeked = peekBufferLength - peekBufferPosition;
        while (bytesPeeked < length) {
            bytesPeeked = readFromUpstream(peekBuffer, peekBufferPosition, length, bytesPeeked, allowEndOfInput);
            if (bytesPeeked == -1) return false;
            peekBufferLength = peekBufferPosition + bytesPeeked;
        }
        peekBufferPosition += length;
        return true;
    }

    @Override
    public void o(int length) throws IOException {
        advancePeekPosition(length, false);
    }

    @Override
    public void g() {
        peekBufferPosition = 0;
    }

    @Override
    public long getPeekPosition() {
        return position + peekBufferPosition;
    }

    @Override
    public long getPosition() {
        return position;
    }

    @Override
    public long getLength() {
        return streamLength;
    }

    // Grows the peek buffer to twice its size, but to at least 64 KiB and at most 512 KiB beyond
    // what is needed.
    public void ensureSpaceForPeek(int length) {
        int requiredLength = peekBufferPosition + length;
        if (requiredLength > peekBuffer.length) {
            int newPeekCapacity = Math.max(requiredLength + PEEK_MIN_FREE_SPACE_AFTER_RESIZE,
                    Math.min(peekBuffer.length * 2, requiredLength + PEEK_MAX_FREE_SPACE));
            peekBuffer = Arrays.copyOf(peekBuffer, newPeekCapacity);
        }
    }

    public int skipFromPeekBuffer(int length) {
        int bytesSkipped = Math.min(peekBufferLength, length);
        updatePeekBuffer(bytesSkipped);
        return bytesSkipped;
    }

    public int readFromPeekBuffer(byte[] target, int offset, int length) {
        if (peekBufferLength == 0) return 0;
        int peekBytes = Math.min(peekBufferLength, length);
        System.arraycopy(peekBuffer, 0, target, offset, peekBytes);
        updatePeekBuffer(peekBytes);
        return peekBytes;
    }

    // Drops consumed bytes from the front of the peek buffer; the peek position goes back to 0.
    public void updatePeekBuffer(int bytesConsumed) {
        peekBufferLength -= bytesConsumed;
        peekBufferPosition = 0;
        byte[] newPeekBuffer = peekBuffer;
        if (peekBufferLength < peekBuffer.length - PEEK_MAX_FREE_SPACE) {
            newPeekBuffer = new byte[peekBufferLength + PEEK_MIN_FREE_SPACE_AFTER_RESIZE];
        }
        System.arraycopy(peekBuffer, bytesConsumed, newPeekBuffer, 0, peekBufferLength);
        peekBuffer = newPeekBuffer;
    }

    /**
     * Reads into target[offset + bytesAlreadyRead ..] until length bytes are there. Returns the new
     * total, or -1 if the stream ended before any byte and allowEndOfInput is set; an end after
     * some bytes is an EOFException.
     */
    public int readFromUpstream(byte[] target, int offset, int length, int bytesAlreadyRead, boolean allowEndOfInput)
            throws IOException {
        if (Thread.interrupted()) throw new java.io.InterruptedIOException();
        int bytesRead = in.read(target, offset + bytesAlreadyRead, length - bytesAlreadyRead);
        if (bytesRead == -1) {
            if (bytesAlreadyRead == 0 && allowEndOfInput) return -1;
            throw new EOFException();
        }
        return bytesAlreadyRead + bytesRead;
    }

    public void commitBytesRead(int bytesRead) {
        if (bytesRead != -1) position += bytesRead;
    }
}
