// Stand-in for Media3's DefaultHttpDataSource: reads an http(s) address with the request's headers
// and a Range header for a partial read; a status outside 2xx is an http.HttpException.
// DataSourceFactory is its DefaultHttpDataSource.Factory.
package source;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import http.HttpException;

public final class Upstream implements Source {
    public final String userAgent;
    public final Map<String, String> defaultHeaders;
    public final int connectTimeoutMs;
    public final int readTimeoutMs;
    public HttpURLConnection connection;
    public InputStream in;
    public Uri uri;
    public long bytesRemaining = -1L;

    public Upstream(String userAgent, Map<String, String> defaultHeaders, int connectTimeoutMs, int readTimeoutMs) {
        this.userAgent = userAgent;
        this.defaultHeaders = defaultHeaders;
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
    }

    @Override
    public long open(s.j_2 dataSpec) throws IOException {
        uri = dataSpec.a;
        HttpURLConnection http = (HttpURLConnection) new URL(dataSpec.a.toString()).openConnection();
        http.setConnectTimeout(connectTimeoutMs);
        http.setReadTimeout(readTimeoutMs);
        http.setInstanceFollowRedirects(true);
        for (Map.Entry<String, String> header : defaultHeaders.entrySet()) http.setRequestProperty(header.getKey(), header.getValue());
        for (Map.Entry<String, String> header : dataSpec.httpRequestHeaders.entrySet()) http.setRequestProperty(header.getKey(), header.getValue());
        // Unlike Media3's DefaultHttpDataSource, which also sends an Accept-Encoding header
        // (identity unless gzip is allowed), this stub adds no Accept-Encoding header.
        if (userAgent != null) http.setRequestProperty("User-Agent", userAgent);
        if (dataSpec.position != 0L || dataSpec.length != -1L) {
            String range = "bytes=" + dataSpec.position + "-" + (dataSpec.length == -1L ? "" : String.valueOf(dataSpec.position + dataSpec.length - 1));
            http.setRequestProperty("Range", range);
        }
        connection = http;
        int code = http.getResponseCode();
        // A 416 reply throws here even when the position equals the document size, whereas
        // Media3's DefaultHttpDataSource opens such a request as already at its end.
        if (code < 200 || code > 299) {
            String message = http.getResponseMessage();
            close();
            throw new HttpException(code, message, dataSpec.a.toString());
        }
        in = http.getInputStream();
        // A server that ignored the Range header sends the whole body: skip to the position.
        if (code == 200 && dataSpec.position > 0L) {
            long toSkip = dataSpec.position;
            while (toSkip > 0) {
                long skipped = in.skip(toSkip);
                if (skipped <= 0) throw new java.io.EOFException();
                toSkip -= skipped;
            }
        }
        // Only Content-Length is read here, whereas Media3 also works out the length from a
        // Content-Range header.
        long contentLength = http.getContentLengthLong();
        if (dataSpec.length != -1L) bytesRemaining = dataSpec.length;
        else bytesRemaining = contentLength < 0 ? -1L : code == 200 ? contentLength - dataSpec.position : contentLength;
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) return 0;
        if (bytesRemaining == 0L) return RESULT_END_OF_INPUT;
        int toRead = bytesRemaining == -1L ? length : (int) Math.min(length, bytesRemaining);
        int read = in.read(buffer, offset, toRead);
        if (read == -1) return RESULT_END_OF_INPUT;
        if (bytesRemaining != -1L) bytesRemaining -= read;
        return read;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        try {
            if (in != null) in.close();
        } finally {
            in = null;
            if (connection != null) connection.disconnect();
            connection = null;
        }
    }

    public static final class DataSourceFactory implements Source.Factory {
        public String userAgent;
        public final Map<String, String> defaultHeaders = new HashMap<>();
        public int connectTimeoutMs = 8_000;
        public int readTimeoutMs = 8_000;

        @Override
        public Source create() {
            return new Upstream(userAgent, new HashMap<>(defaultHeaders), connectTimeoutMs, readTimeoutMs);
        }
    }
}
