// Stand-in for Media3's Extractor (androidx.media3.extractor.Extractor), under its R8 name o0.o_2:
// b init(output), c seek(position, timeUs), e sniff(input), f read(input, seekPosition), release.
package o0;

import java.io.IOException;

public interface o_2 {
    // read() results: more to read, or the input is done.
    int RESULT_CONTINUE = 0;
    int RESULT_SEEK = 1;
    int RESULT_END_OF_INPUT = -1;

    void b(q_2 output);

    void c(long position, long timeUs);

    boolean e(p_2 input) throws IOException;

    int f(p_2 input, f0_2 seekPosition) throws IOException;

    void release();
}
