// Stand-in for Media3's DataSpec, under its R8 name s.j_2: what to read (a the Uri, from position,
// length bytes or to the end when -1), with the request headers and an optional cache key (h).
package s;

import android.net.Uri;

import java.util.Collections;
import java.util.Map;

public final class j_2 {
    public final Uri a;
    public final long position;
    public final long length;
    public final String h;
    public final Map<String, String> httpRequestHeaders;

    public j_2(Uri uri, long position, long length, String key, Map<String, String> httpRequestHeaders) {
        this.a = uri;
        this.position = position;
        this.length = length;
        this.h = key;
        this.httpRequestHeaders = httpRequestHeaders == null ? Collections.emptyMap() : httpRequestHeaders;
    }

    public j_2(Uri uri) {
        this(uri, 0L, -1L, null, null);
    }
}
