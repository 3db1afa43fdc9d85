// Stand-in for Media3's TrackOutput, under its R8 name o0.n0_2: receives one track's format, its
// sample bytes and, per sample, its time and flags.
package o0;

import java.io.IOException;

public interface n0_2 {
    // C.BUFFER_FLAG_KEY_FRAME
    int FLAG_KEY_FRAME = 1;

    void format(m.k_2 format);

    /** Takes up to length bytes from input; -1 when input ended and allowEndOfInput is set. */
    int sampleData(p_2 input, int length, boolean allowEndOfInput) throws IOException;

    /** Ends a sample: its time, flags, size, and how many of the last written bytes follow it. */
    void sampleMetadata(long timeUs, int flags, int size, int offset);
}
