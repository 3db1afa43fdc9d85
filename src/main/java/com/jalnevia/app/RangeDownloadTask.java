/*
 * Downloads one inclusive byte range of a remote file into a local file, as one of possibly
 * several tasks that share a ConnectionCanceller, a progress counter and the original connection.
 * Before connecting and before every read it checks the shared cancelled flag under the state's
 * monitor. It then rejects any response whose status, Content-Range, ETag, final URL, length or
 * encoding differ from what was expected. Bytes go straight to their offset through
 * RandomAccessFile. Only read failures get one retry, resuming where the first attempt stopped.
 * Any other failure marks the shared state finished and disconnects everything.
 */
package com.jalnevia.app;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicLong;

public final class RangeDownloadTask implements Runnable {
    public final long offset;
    public final ConnectionCanceller state;
    public final HttpDownloader.RangeClient client;
    public final long end;
    public final String identity;
    public final long total;
    public final HttpURLConnection connection;
    public final File file;
    public final AtomicLong bytesDone;

    public RangeDownloadTask(long offset, ConnectionCanceller state, HttpDownloader.RangeClient client, long end, String identity, long total, HttpURLConnection connection, File file, AtomicLong bytesDone) {
        this.offset = offset;
        this.state = state;
        this.client = client;
        this.end = end;
        this.identity = identity;
        this.total = total;
        this.connection = connection;
        this.file = file;
        this.bytesDone = bytesDone;
    }

    @Override
    public void run() {
        // Advanced as bytes are written, so a retry resumes where the failed attempt stopped.
        long position = offset;
        // At most two attempts; the second is reached only through the continue in the
        // WrappedIoException handler.
        for (int attempt = 0; attempt < 2; attempt++) {
            HttpURLConnection conn = null;
            try {
                boolean active;
                synchronized (state) {
                    active = !state.cancelled;
                }
                if (!active || Thread.currentThread().isInterrupted()) {
                    throw new CancellationException();
                }
                conn = ((HttpDownloader.RangeClient) client).openRangeConnection(position, end, identity, new TaskResultConsumer2(4, state));
                // For example, position 100, end 199 and total 1000 expect exactly "bytes
                // 100-199/1000", so a retry from 150 expects "bytes 150-199/1000".
                String expectedRange = "bytes " + position + "-" + end + "/" + total;
                String contentEncoding = conn.getContentEncoding();
                long contentLengthLong = conn.getContentLengthLong();
                int responseCode = conn.getResponseCode();
                // A mismatch throws a plain IOException, which the generic handler catches, so it
                // is never retried. A declared length of -1 (unknown) is accepted, but for 100-199
                // any other value than 100 is not.
                if (responseCode != 206
                        || !expectedRange.equals(conn.getHeaderField("Content-Range"))
                        || !identity.equals(conn.getHeaderField("ETag"))
                        || !connection.getURL().equals(conn.getURL())
                        || (contentLengthLong >= 0 && contentLengthLong != (end - position) + 1)
                        || (contentEncoding != null && !contentEncoding.isEmpty() && !"identity".equalsIgnoreCase(contentEncoding))) {
                    throw new IOException("Range identity or boundaries changed");
                }
                try (InputStream stream = conn.getInputStream();
                     RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                    raf.seek(position);
                    byte[] buffer = new byte[65536];
                    // The end is inclusive, hence the +1.
                    long remaining = (end - position) + 1;
                    while (remaining > 0) {
                        synchronized (state) {
                            active = !state.cancelled;
                        }
                        if (!active || Thread.currentThread().isInterrupted()) {
                            throw new CancellationException();
                        }
                        int read;
                        try {
                            // The cast is within int range because the minimum never exceeds
                            // 65536.
                            read = stream.read(buffer, 0, (int) Math.min(65536L, remaining));
                            if (read < 0) {
                                throw new EOFException("Incomplete range");
                            }
                        } catch (IOException e6) {
                            // Only stream read errors are wrapped, so a failed file write goes to
                            // the generic handler and stops the download instead of retrying.
                            throw new WrappedIoException(e6);
                        }
                        raf.write(buffer, 0, read);
                        remaining -= read;
                        position += read;
                        // Counted chunk by chunk, so a retry from the advanced position never
                        // counts the same bytes twice.
                        bytesDone.addAndGet(read);
                    }
                    // Any byte after the expected range means the server sent more than was asked
                    // for.
                    if (stream.read() != -1) {
                        throw new IOException("Oversized range");
                    }
                }
                return;
            } catch (WrappedIoException e) {
                // A read failure is retried once unless the download was cancelled meanwhile.
                if (attempt == 0) {
                    boolean active;
                    synchronized (state) {
                        active = !state.cancelled;
                    }
                    if (active && !Thread.currentThread().isInterrupted()) {
                        continue;
                    }
                }
                // Setting finished and calling disconnectAll under the same lock signals the
                // failure to everything else that uses this state.
                synchronized (state) {
                    state.finished = true;
                    state.disconnectAll();
                }
                return;
            } catch (Exception e) {
                synchronized (state) {
                    state.finished = true;
                    state.disconnectAll();
                }
                return;
            } finally {
                if (conn != null) {
                    // Runs on return and on continue alike, so each attempt's connection is
                    // removed from the shared list before it is disconnected.
                    synchronized (state) {
                        state.connections.remove(conn);
                    }
                    conn.disconnect();
                }
            }
        }
    }
}
