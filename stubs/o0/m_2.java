// Stand-in for Media3's DiscardingTrackOutput, under its R8 name o0.m_2: a track output for tracks
// nobody wants; sample bytes are skipped over in the input.
package o0;

import java.io.IOException;

public final class m_2 implements n0_2 {
    public m.k_2 format;

    @Override
    public void format(m.k_2 format) {
        this.format = format;
    }

    @Override
    public int sampleData(p_2 input, int length, boolean allowEndOfInput) throws IOException {
        int skipped = input.skip(length);
        if (skipped == -1) {
            if (allowEndOfInput) return -1;
            throw new java.io.EOFException();
        }
        return skipped;
    }

    @Override
    public void sampleMetadata(long timeUs, int flags, int size, int offset) {
        // Nothing was kept, so there is nothing to close off.
    }
}
