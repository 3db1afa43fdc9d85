// Stand-in for Media3's SampleStream: where a renderer reads a track's samples from.
package source;

import java.io.IOException;

public interface SampleStream {
    // readData results (C.RESULT_*): nothing yet, a buffer was filled, a format was read.
    int RESULT_NOTHING_READ = -3;
    int RESULT_BUFFER_READ = -4;
    int RESULT_FORMAT_READ = -5;

    boolean isReady();

    void maybeThrowError() throws IOException;

    int readData(app.callback.FormatHolder formatHolder, decoder.DecoderInputBuffer buffer, int readFlags);

    int skipData(long positionUs);
}
