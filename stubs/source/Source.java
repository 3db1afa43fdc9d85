// Stand-in for Media3's DataSource (androidx.media3.datasource.DataSource): reads the bytes a
// DataSpec names. Factory is its DataSource.Factory.
package source;

import android.net.Uri;

import java.io.IOException;

public interface Source {
    // C.RESULT_END_OF_INPUT
    int RESULT_END_OF_INPUT = -1;

    /** Opens the spec; returns the number of bytes that can be read, or -1 when unknown. */
    long open(s.j_2 dataSpec) throws IOException;

    int read(byte[] buffer, int offset, int length) throws IOException;

    Uri getUri();

    void close() throws IOException;

    interface Factory {
        Source create();
    }
}
