    // ---- H17 (J16): the range download of one large file (RangeDownloadTask, HttpDownloader).

    /** Each range is at least this long, so only a file of two such parts is split. */
    static final long RANGE_PART_MIN = 128L * 1024L;
    /** At most this many connections at once for one file. */
    static final int RANGE_CONNECTIONS = 4;

    /**
     * Reads the file that first (a 200 whose body is not read yet) describes in several byte
     * ranges at once into part, when the server offers them: "Accept-Ranges: bytes", a
     * Content-Length of at least two parts and a strong ETag (If-Range and RangeDownloadTask
     * match every range on it). Returns the bytes written, or 0 when ranges are not offered and
     * the caller reads first over its one connection.
     */
    public static long rangeDownload(String url, HttpURLConnection first, java.io.File part, long total,
            ApiClient.ProgressListener listener, long started) throws IOException {
        String identity = first.getHeaderField("ETag");
        String acceptRanges = first.getHeaderField("Accept-Ranges");
        if (acceptRanges == null || !"bytes".equalsIgnoreCase(acceptRanges.trim()) || total < 2 * RANGE_PART_MIN
                || identity == null || identity.trim().isEmpty() || identity.startsWith("W/")) {
            return 0L;
        }
        int parts = (int) Math.min(RANGE_CONNECTIONS, total / RANGE_PART_MIN);
        long size = (total + parts - 1) / parts;
        try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(part, "rw")) {
            raf.setLength(total);
        }
        // The first answer's body is never read: every range, the first too, has its own connection.
        first.disconnect();
        ConnectionCanceller state = new ConnectionCanceller();
        java.util.concurrent.atomic.AtomicLong done = new java.util.concurrent.atomic.AtomicLong();
        // As a RangeClient the TaskWrapper holds the address, Referer and User-Agent (none here:
        // the one-connection download sends neither); its kind is not read on that path.
        HttpDownloader.RangeClient client = new app.callbacks.TaskWrapper(url, null, null, 1);
        java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newFixedThreadPool(parts);
        try {
            for (long offset = 0; offset < total; offset += size) {
                pool.execute(new RangeDownloadTask(offset, state, client, Math.min(total, offset + size) - 1,
                        identity, total, first, part, done));
            }
            pool.shutdown();
            while (!pool.awaitTermination(250L, java.util.concurrent.TimeUnit.MILLISECONDS)) {
                long now = done.get();
                ApiClient.dispatchProgress(listener, (int) Math.min(100L, now * 100L / total), now, total, started);
            }
        } catch (InterruptedException e) {
            // A cancelled download interrupts this thread: every range connection is dropped.
            state.disconnectAll();
            Thread.currentThread().interrupt();
            throw new java.io.InterruptedIOException("下载已取消");
        } finally {
            pool.shutdownNow();
        }
        synchronized (state) {
            // A range that failed twice, answered another ETag or another length marks it finished.
            if (state.finished || state.cancelled) throw new IOException("分段下载失败，文件在服务器上可能已变化");
        }
        if (done.get() != total || part.length() != total) throw new IOException("下载的文件不完整");
        return total;
    }
