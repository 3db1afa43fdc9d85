// Stand-in for Media3's ForwardingExtractorInput, under its R8 name o0.x_2: an ExtractorInput that
// hands every call to another, for subclasses that change some of them.
package o0;

import java.io.IOException;

/**
 * Each method passes its arguments unchanged to the wrapped input and returns its answer, so the
 * read and peek positions live only in that input; a subclass overrides just the calls it changes.
 */
public class x_2 implements p_2 {
    public final p_2 input;

    public x_2(p_2 input) {
        this.input = input;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return input.read(buffer, offset, length);
    }

    @Override
    public boolean readFully(byte[] target, int offset, int length, boolean allowEndOfInput) throws IOException {
        return input.readFully(target, offset, length, allowEndOfInput);
    }

    @Override
    public void readFully(byte[] target, int offset, int length) throws IOException {
        input.readFully(target, offset, length);
    }

    @Override
    public int skip(int length) throws IOException {
        return input.skip(length);
    }

    @Override
    public boolean skipFully(int length, boolean allowEndOfInput) throws IOException {
        return input.skipFully(length, allowEndOfInput);
    }

    @Override
    public void skipFully(int length) throws IOException {
        input.skipFully(length);
    }

    @Override
    public int peek(byte[] target, int offset, int length) throws IOException {
        return input.peek(target, offset, length);
    }

    @Override
    public boolean k(byte[] target, int offset, int length, boolean allowEndOfInput) throws IOException {
        return input.k(target, offset, length, allowEndOfInput);
    }

    @Override
    public void n(byte[] target, int offset, int length) throws IOException {
        input.n(target, offset, length);
    }

    @Override
    public boolean advancePeekPosition(int length, boolean allowEndOfInput) throws IOException {
        return input.advancePeekPosition(length, allowEndOfInput);
    }

    @Override
    public void o(int length) throws IOException {
        input.o(length);
    }

    @Override
    public void g() {
        input.g();
    }

    @Override
    public long getPeekPosition() {
        return input.getPeekPosition();
    }

    @Override
    public long getPosition() {
        return input.getPosition();
    }

    @Override
    public long getLength() {
        return input.getLength();
    }
}
