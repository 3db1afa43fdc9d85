/*
 * Manages optional resource components kept under the app's no-backup directory and described by a
 * JSON manifest bundled as an asset. getInstance builds one shared store from that manifest.
 * ensureComponent then picks a component directory, takes an in-process lock and a file lock, and
 * either reuses a verified file or inflates a bundled or downloaded gzip into a ".part" file,
 * verifies it and moves it into place atomically. Downloads resume from a partial file with an
 * HTTP Range request. isValid checks size and SHA-256 and caches successes per path in fileStamps,
 * so unchanged files are not hashed again.
 */
package com.jalnevia.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VoiceStore {
    /**
     * Has no methods; every use in this class casts the listener to AppHost to reach the asset
     * manager.
     */
    public interface Listener {
    }

    // Gives access to the application's bundled assets.
    static final class AppHost implements Listener {
        final Context context;

        AppHost(Context context) {
            this.context = context;
        }
    }

    /**
     * Extra bytes required beyond downloadSize plus size before writing; with downloadSize
     * 40,000,000 and size 90,000,000 the directory needs at least 146,000,000 usable bytes.
     */
    private static final long COMPONENT_FREE_SPACE_MARGIN = 16_000_000L;

    /**
     * Shared by every read loop here, 65,536 bytes per read.
     */
    private static final int DOWNLOAD_BUFFER_BYTES = 64 * 1024;

    /**
     * 10 × 60,000,000,000 ns, which is ten minutes for one whole download request, counted from
     * just before the response is requested.
     */
    private static final long DOWNLOAD_TIMEOUT_NANOS = 10L * 60_000_000_000L;

    /**
     * The constructor rejects a radioIndexSize above this, which bounds how much loadRadioIndex
     * will decompress into memory.
     */
    private static final int MAX_RADIO_GZIP_BYTES = 8_000_000;

    /**
     * The constructor checks this before it parses any entry.
     */
    private static final int MAX_RESOURCE_ENTRIES = 32;

    /**
     * Runs the per-download tasks that download schedules every 100 ms.
     */
    public static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory2(3));

    /**
     * One ReentrantLock per component directory, keyed by absolute path and shared by all
     * instances, so two threads never fill the same directory at once.
     */
    public static final ConcurrentHashMap<String, ReentrantLock> locks = new ConcurrentHashMap<>();

    /**
     * Volatile so the unsynchronized first read in getInstance sees a fully built store.
     */
    public static volatile VoiceStore instance;

    public final Listener listener;
    public final long radioIndexSize;
    public final String radioIndexSha256;
    /**
     * Real path of the storage directory; ensureComponent requires component directories to lie
     * strictly below it.
     */
    public final File root;
    /**
     * Maps each manifest id to its ResourceEntry; it is filled only by the constructor and only
     * read afterwards.
     */
    public final HashMap entriesById = new HashMap();
    // Stamps of files whose digest was already verified, keyed by absolute path.
    public final HashMap fileStamps = new HashMap();

    public VoiceStore(File file, String manifest, AppHost host) throws IOException {
        // toRealPath needs the directory to exist and resolves links, so root is an absolute path
        // free of links before the ancestor check.
        root = file.toPath().toRealPath().toFile();
        checkNoSymlinks(root);
        this.listener = host;
        try {
            JSONObject object = new JSONObject(manifest);
            // Only schema 1 is accepted; any other number fails before any entry is parsed.
            if (object.getInt("schema") != 1) {
                throw new IOException("资源清单版本无效。");
            }
            JSONArray files = object.getJSONArray("files");
            if (files.length() > MAX_RESOURCE_ENTRIES) {
                throw new IOException("资源清单过大。");
            }
            for (int i = 0; i < files.length(); i++) {
                ResourceEntry resourceEntry = new ResourceEntry(files.getJSONObject(i));
                // put returns the previous mapping, so a non-null result means two entries share
                // an id.
                if (entriesById.put(resourceEntry.id, resourceEntry) != null) {
                    throw new IOException("重复的资源。");
                }
            }
            this.radioIndexSize = object.getLong("radioIndexSize");
            this.radioIndexSha256 = object.getString("radioIndexSha256");
            // The digest must be 64 lowercase hex characters before it is compared with computed
            // digests.
            checkSha256(this.radioIndexSha256);
            // The size is the decompressed index length, so it must lie in 1..8,000,000.
            if (this.radioIndexSize < 1L || this.radioIndexSize > MAX_RADIO_GZIP_BYTES) {
                throw new IOException("广播索引无效。");
            }
        } catch (JSONException e) {
            // Missing keys or wrong types in the JSON surface as one IOException carrying the
            // cause.
            throw new IOException("资源清单无效。", e);
        }
    }

    /**
     * Returns the expected content digest of the "radio" entry; a manifest without that id makes
     * the field access throw NullPointerException.
     */
    public final String getRadioSha256() {
        return ((ResourceEntry) entriesById.get("radio")).sha256;
    }

    /**
     * Decompresses the bundled index asset and returns it only if its length and SHA-256 match the
     * manifest; any failure is rethrown unchanged and unchecked.
     */
    public final byte[] loadRadioIndex(ShouldAbortWait shouldAbortWait) {
        try {
            long expectedSize = this.radioIndexSize;
            try (InputStream gzipStream = new GZIPInputStream(((AppHost) this.listener).context.getAssets().open("radio-search.hzg"))) {
                // readBounded stops as soon as output would pass expectedSize, so oversized data
                // fails early; shorter output fails the length test below.
                byte[] index = readBounded(gzipStream, expectedSize, shouldAbortWait);
                if (index.length != expectedSize || !sha256(index).equals(this.radioIndexSha256)) {
                    throw new IOException("广播索引校验失败。");
                }
                return index;
            }
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    public static void checkCancelled(BooleanSupplier booleanSupplier) {
        // isInterrupted leaves the interrupt flag set, so callers further up still see it.
        if (Thread.currentThread().isInterrupted() || booleanSupplier.getAsBoolean()) {
            throw new CancellationException();
        }
    }

    /**
     * Allows letters, digits, '_', '-' and '.', but not as a leading dot and never "..":
     * "voice.bin" passes, ".tmp", "a..b", "a/b" and "" fail.
     */
    public static void checkName(String name) throws IOException {
        if (!name.matches("[A-Za-z0-9_-][A-Za-z0-9_.-]*") || name.contains("..")) {
            throw new IOException("资源名称无效。");
        }
    }

    public static void checkNoSymlinks(File file) throws IOException {
        // Walks from the absolute path up to the file system root; components that do not exist
        // yet are not links and pass.
        for (File absoluteFile = file.getAbsoluteFile(); absoluteFile != null; absoluteFile = absoluteFile.getParentFile()) {
            if (Files.isSymbolicLink(absoluteFile.toPath())) {
                throw new IOException("资源路径包含链接。");
            }
        }
    }

    public static void checkSha256(String digest) throws IOException {
        // Uppercase hex is rejected, so digests compare equal to toHex output as plain strings.
        if (!digest.matches("[a-f0-9]{64}")) {
            throw new IOException("资源摘要无效。");
        }
    }

    // Describes the file's current state; null if it is not a regular file of the expected size,
    // empty if the file system provides no file key.
    public static String fileStamp(File file, long expectedSize, String sha256) throws IOException {
        // NOFOLLOW_LINKS makes a link report as itself, so it fails the regular-file test.
        BasicFileAttributes basicFileAttributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        if (!basicFileAttributes.isRegularFile() || basicFileAttributes.size() != expectedSize) {
            return null;
        }
        Object fileKey = basicFileAttributes.fileKey();
        // The stamp includes size, modification time, creation time and the file key, so a
        // rewritten or replaced file normally gets a different stamp; an empty stamp is neither
        // trusted nor stored by isValid.
        return fileKey == null ? "" : ai.onnxruntime.a_2.k(sha256, ":").append(basicFileAttributes.size()).append(":").append(basicFileAttributes.lastModifiedTime()).append(":").append(basicFileAttributes.creationTime()).append(":").append(fileKey).toString();
    }

    /**
     * Writes exactly expectedSize decompressed bytes to file, truncating any earlier content. On
     * error it closes the stream and rethrows but leaves the file for the caller to delete.
     */
    public static void inflateTo(GZIPInputStream gzipStream, File file, long expectedSize, BooleanSupplier booleanSupplier) throws IOException {
        checkNoSymlinks(file);
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[DOWNLOAD_BUFFER_BYTES];
            long written = 0;
            while (true) {
                int read = gzipStream.read(buffer);
                if (read == -1) {
                    break;
                }
                checkCancelled(booleanSupplier);
                written += (long) read;
                // The count is checked before writing, so the file never grows past expectedSize.
                if (written > expectedSize) {
                    throw new IOException("资源解压长度错误。");
                }
                fileOutputStream.write(buffer, 0, read);
            }
            if (written != expectedSize) {
                throw new IOException("资源内容不完整。");
            }
            // Syncing before close makes the bytes durable before the caller moves the file into
            // place.
            fileOutputStream.getFD().sync();
            fileOutputStream.close();
        } catch (Throwable th) {
            try {
                fileOutputStream.close();
            } catch (Throwable th2) {
                // A failing close is attached to the original error instead of replacing it.
                th.addSuppressed(th2);
            }
            throw th;
        }
    }

    /**
     * Double-checked locking: the fast path reads the volatile field, and the synchronized block
     * builds the store once from the manifest asset.
     */
    public static VoiceStore getInstance(Context context) {
        try {
            VoiceStore current = instance;
            if (current != null) {
                return current;
            }
            synchronized (VoiceStore.class) {
                if (instance == null) {
                    Context applicationContext = context.getApplicationContext();
                    AppHost host = new AppHost(applicationContext);
                    try (InputStream manifestStream = applicationContext.getAssets().open("optional-assets.json")) {
                        // The manifest is read up to 65,536 bytes and decoded as UTF-8; files live
                        // in the no-backup directory.
                        instance = new VoiceStore(applicationContext.getNoBackupFilesDir(), new String(readBounded(manifestStream, 65536L, new FlagSupplier(0)), StandardCharsets.UTF_8), host);
                    }
                }
                return instance;
            }
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    /**
     * A cheap size check comes first, then the stamp cache; only on a miss is the file hashed. A
     * file that matches by digest and is unchanged while being read gets its stamp stored, so the
     * next call with the same stamp returns true without hashing.
     */
    public final boolean isValid(File file, long expectedSize, String expectedSha256, BooleanSupplier booleanSupplier) throws IOException {
        checkCancelled(booleanSupplier);
        checkNoSymlinks(file);
        if (!file.isFile() || file.length() != expectedSize) {
            return false;
        }
        String stamp = fileStamp(file, expectedSize, expectedSha256);
        String absolutePath = file.getAbsolutePath();
        if (stamp == null) {
            return false;
        }
        synchronized (this.fileStamps) {
            // A cache hit needs a non-empty stamp equal to the one stored for this path.
            if (!stamp.isEmpty() && stamp.equals(this.fileStamps.get(absolutePath))) {
                return true;
            }
        }
        try (InputStream inputStream = new FileInputStream(file)) {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[DOWNLOAD_BUFFER_BYTES];
            while (true) {
                int read = inputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                checkCancelled(booleanSupplier);
                messageDigest.update(buffer, 0, read);
            }
            checkCancelled(booleanSupplier);
            // Links are checked again because the path may have changed while hashing.
            checkNoSymlinks(file);
            if (!expectedSha256.equals(toHex(messageDigest.digest()))) {
                return false;
            }
            // A stamp that differs after hashing means the file changed while it was read, so the
            // digest cannot vouch for its current content.
            if (!stamp.equals(fileStamp(file, expectedSize, expectedSha256))) {
                return false;
            }
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        if (!stamp.isEmpty()) {
            synchronized (this.fileStamps) {
                this.fileStamps.put(absolutePath, stamp);
            }
        }
        return true;
    }

    /**
     * Unlike a plain map lookup, an unknown id becomes an IOException.
     */
    public final ResourceEntry getEntry(String id) throws IOException {
        ResourceEntry resourceEntry = (ResourceEntry) this.entriesById.get(id);
        if (resourceEntry == null) {
            throw new IOException("资源清单缺失。");
        }
        return resourceEntry;
    }

    /**
     * Checks the name and its full path before returning a file directly under root.
     */
    public final File resolveFile(String name) throws IOException {
        checkName(name);
        File file = new File(this.root, name);
        checkNoSymlinks(file);
        return file;
    }

    public static String sha256(byte[] data) throws IOException {
        try {
            return toHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads the whole stream into memory, failing once the total would exceed maxBytes: with
     * maxBytes 65,536, exactly 65,536 bytes pass and 65,537 fail on the chunk that crosses the
     * limit.
     */
    public static byte[] readBounded(InputStream inputStream, long maxBytes, BooleanSupplier booleanSupplier) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[DOWNLOAD_BUFFER_BYTES];
        while (true) {
            int read = inputStream.read(buffer);
            if (read == -1) {
                return byteArrayOutputStream.toByteArray();
            }
            checkCancelled(booleanSupplier);
            if (byteArrayOutputStream.size() + read > maxBytes) {
                throw new IOException("资源索引过大。");
            }
            byteArrayOutputStream.write(buffer, 0, read);
        }
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 255 turns the signed byte into 0..255, so byte -1 becomes "ff", not a
            // negative value.
            sb.append(String.format(Locale.ROOT, "%02x", Integer.valueOf(b & 255)));
        }
        return sb.toString();
    }

    /**
     * Returns the verified file for component id, creating it if needed. It holds the directory's
     * ReentrantLock, then a file lock on ".resources.lock", then inflates into name + ".part",
     * verifies it and atomically renames it to name. Progress goes to longConsumer in compressed
     * bytes.
     */
    public final File ensureComponent(String id, File directory, BooleanSupplier booleanSupplier, LongConsumer longConsumer) throws IOException {
        try {
            ResourceEntry resourceEntry = (ResourceEntry) this.entriesById.get(id);
            if (resourceEntry == null) {
                throw new IOException("资源清单缺失。");
            }
            String bundledPath = resourceEntry.bundledPath;
            File rootDir = this.root;
            // Without an explicit directory, each component gets its own folder named after its
            // content digest.
            File componentDir = directory == null ? new File(rootDir, "components/" + resourceEntry.sha256) : directory.getAbsoluteFile();
            checkNoSymlinks(componentDir);
            // The separator suffix rejects root itself and siblings such as "<root>x", so only
            // strict subdirectories pass.
            if (!componentDir.getCanonicalPath().startsWith(rootDir.getPath() + File.separator)) {
                throw new IOException("资源目录无效。");
            }
            String name = resourceEntry.name;
            File target = new File(componentDir, name);
            ReentrantLock dirLock = locks.computeIfAbsent(componentDir.getAbsolutePath(), new ai.onnxruntime.c_2(2));
            try {
                // Waiting in 100 ms slices lets cancellation be noticed while another thread holds
                // the directory.
                while (!dirLock.tryLock(100L, TimeUnit.MILLISECONDS)) {
                    checkCancelled(booleanSupplier);
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored before cancellation is reported.
                Thread.currentThread().interrupt();
                throw new CancellationException();
            }
            try {
                checkCancelled(booleanSupplier);
                checkNoSymlinks(componentDir);
                if (!componentDir.isDirectory() && !componentDir.mkdirs()) {
                    throw new IOException("无法创建资源目录。");
                }
                checkNoSymlinks(componentDir);
                File lockFile = new File(componentDir, ".resources.lock");
                checkNoSymlinks(lockFile);
                // The file lock also covers other processes using the same directory; the
                // in-process lock is held first.
                try (RandomAccessFile randomAccessFile = new RandomAccessFile(lockFile, "rw")) {
                    FileLock fileLock = null;
                    while (fileLock == null) {
                        checkCancelled(booleanSupplier);
                        try {
                            fileLock = randomAccessFile.getChannel().tryLock();
                        } catch (OverlappingFileLockException e) {
                            // Held through another channel of this process; retry.
                        }
                        if (fileLock == null) {
                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                                throw new CancellationException();
                            }
                        }
                    }
                    try {
                        // An already valid target is reported as fully downloaded and returned
                        // without touching the network.
                        if (isValid(target, resourceEntry.size, resourceEntry.sha256, booleanSupplier)) {
                            longConsumer.accept(resourceEntry.downloadSize);
                            return target;
                        }
                        long usableSpace = componentDir.getUsableSpace();
                        long downloadSize = resourceEntry.downloadSize;
                        long size = resourceEntry.size;
                        // Room is needed for the compressed download and the inflated file at
                        // once, plus the margin.
                        if (usableSpace < downloadSize + size + COMPONENT_FREE_SPACE_MARGIN) {
                            throw new IOException("存储空间不足，请释放空间后重试。");
                        }
                        File partFile = new File(componentDir, name + ".part");
                        checkNoSymlinks(partFile);
                        try {
                            // An empty bundledPath means the entry ships no asset, so the
                            // compressed file is downloaded instead.
                            if (!bundledPath.isEmpty()) {
                                try (GZIPInputStream gzipStream = new GZIPInputStream(((AppHost) this.listener).context.getAssets().open(bundledPath))) {
                                    inflateTo(gzipStream, partFile, size, booleanSupplier);
                                }
                            } else {
                                File downloaded = download(resourceEntry, componentDir, booleanSupplier, longConsumer);
                                try (GZIPInputStream gzipStream = new GZIPInputStream(new FileInputStream(downloaded))) {
                                    inflateTo(gzipStream, partFile, size, booleanSupplier);
                                }
                            }
                            // The inflated file's length was checked by inflateTo; this adds the
                            // content digest.
                            if (!isValid(partFile, resourceEntry.size, resourceEntry.sha256, booleanSupplier)) {
                                throw new IOException("资源校验失败，请重试。");
                            }
                            checkCancelled(booleanSupplier);
                            checkNoSymlinks(target);
                            // ATOMIC_MOVE means a reader of target sees either the old file or the
                            // complete new one.
                            Files.move(partFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                        } catch (Throwable th) {
                            // Any failure, cancellation included, removes the partial inflated
                            // file before the error goes up.
                            checkNoSymlinks(partFile);
                            Files.deleteIfExists(partFile.toPath());
                            throw th;
                        }
                        // After a successful move the part file normally no longer exists, so this
                        // delete is a no-op.
                        checkNoSymlinks(partFile);
                        Files.deleteIfExists(partFile.toPath());
                        return target;
                    } finally {
                        // Releasing here lets other processes proceed; the lock file itself stays
                        // in the directory.
                        fileLock.release();
                    }
                }
            } finally {
                dirLock.unlock();
            }
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    /**
     * Fetches the compressed component into download + ".part" inside directory, resuming from
     * existing bytes when possible, and returns it only when its size and downloadSha256 match. An
     * earlier complete and valid part is reused as is.
     */
    public final File download(ResourceEntry resourceEntry, File directory, BooleanSupplier booleanSupplier, LongConsumer longConsumer) throws IOException {
        long length;
        File partFile = new File(directory, ai.onnxruntime.a_2.h(new StringBuilder(), resourceEntry.download, ".part"));
        checkNoSymlinks(partFile);
        boolean complete = isValid(partFile, resourceEntry.downloadSize, resourceEntry.downloadSha256, booleanSupplier);
        long expectedSize = resourceEntry.downloadSize;
        if (complete) {
            longConsumer.accept(expectedSize);
            return partFile;
        }
        if (partFile.isFile()) {
            length = partFile.length();
        } else {
            length = 0;
        }
        // A part at least as long as expected failed the check above, so it cannot be resumed and
        // is restarted from zero.
        if (length >= expectedSize) {
            Files.delete(partFile.toPath());
            length = 0;
        }
        checkCancelled(booleanSupplier);
        String url = Nat64MirrorUtils.map("https://updates.example/app_update/" + resourceEntry.download);
        HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so any 3xx reply fails the status check below.
        httpURLConnection.setInstanceFollowRedirects(false);
        httpURLConnection.setConnectTimeout(15000);
        httpURLConnection.setReadTimeout(15000);
        // Identity encoding keeps Content-Length equal to the raw gzip bytes being counted.
        httpURLConnection.setRequestProperty("Accept-Encoding", "identity");
        if (length > 0) {
            httpURLConnection.setRequestProperty("Range", "bytes=" + length + "-");
        }
        long startNanos = System.nanoTime();
        long deadline = startNanos + DOWNLOAD_TIMEOUT_NANOS;
        // Scheduled every 100 ms with the cancel supplier, the deadline and the connection, and
        // cancelled in the finally block.
        Future<?> watchdog = scheduler.scheduleAtFixedRate(new DelayedAction(booleanSupplier, deadline, httpURLConnection, 3), 100L, 100L, TimeUnit.MILLISECONDS);
        try {
            int responseCode = httpURLConnection.getResponseCode();
            // A full 200 reply restarts from zero, so the file is opened without append and
            // truncated.
            if (responseCode == 200) {
                length = 0;
            } else if (responseCode != 206 || length == 0 || !("bytes " + length + "-" + (expectedSize - 1) + "/" + expectedSize).equals(httpURLConnection.getHeaderField("Content-Range"))) {
                throw new IOException("资源下载暂不可用，请稍后重试。");
            }
            // Content-Length must equal the bytes still missing, 4,000 in the example above.
            if (httpURLConnection.getContentLengthLong() != expectedSize - length) {
                throw new IOException("资源下载长度不匹配。");
            }
            try (InputStream inputStream = httpURLConnection.getInputStream();
                 FileOutputStream fileOutputStream = new FileOutputStream(partFile, length > 0)) {
                byte[] buffer = new byte[DOWNLOAD_BUFFER_BYTES];
                // Progress starts at the resumed offset, so it does not jump back to zero.
                longConsumer.accept(length);
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    checkCancelled(booleanSupplier);
                    // The deadline is checked per chunk, catching a server that trickles data
                    // without tripping the read timeout.
                    if (System.nanoTime() > deadline) {
                        throw new IOException("资源下载超时，请重试。");
                    }
                    length += (long) read;
                    if (length > expectedSize) {
                        throw new IOException("资源下载过大。");
                    }
                    fileOutputStream.write(buffer, 0, read);
                    longConsumer.accept(length);
                }
                // Synced before the length check so an interrupted body stays on disk and the next
                // call can resume from it.
                fileOutputStream.getFD().sync();
                if (length != expectedSize) {
                    throw new IOException("资源下载中断，可重试继续下载。");
                }
            }
            checkCancelled(booleanSupplier);
            if (!isValid(partFile, resourceEntry.downloadSize, resourceEntry.downloadSha256, booleanSupplier)) {
                // A complete file with the wrong digest is deleted so the next attempt starts
                // over.
                Files.delete(partFile.toPath());
                throw new IOException("资源校验失败，请重试。");
            }
            return partFile;
        } catch (IOException e) {
            // If cancellation was requested, a CancellationException replaces the I/O error.
            checkCancelled(booleanSupplier);
            throw e;
        } finally {
            // false lets a running watchdog pass finish instead of interrupting it.
            watchdog.cancel(false);
            httpURLConnection.disconnect();
        }
    }

    /**
     * Casting to the erased type parameter throws the original checked or unchecked throwable
     * without wrapping it; the return type lets callers write "throw rethrow(ex)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * One validated manifest entry: the inflated file (name, size, sha256), the compressed
     * download (download, downloadSize, downloadSha256) and an optional bundled asset.
     */
    public static final class ResourceEntry {
        public final String bundledPath;

        public final String download;

        public final String downloadSha256;

        public final long downloadSize;

        public final String id;

        public final String name;

        public final String sha256;

        public final long size;

        public ResourceEntry(JSONObject jSONObject) throws IOException, JSONException {
            this.id = jSONObject.getString("id");
            this.name = jSONObject.getString("name");
            this.sha256 = jSONObject.getString("sha256");
            this.download = jSONObject.getString("download");
            this.downloadSha256 = jSONObject.getString("downloadSha256");
            this.size = jSONObject.getLong("size");
            this.downloadSize = jSONObject.getLong("downloadSize");
            // optString gives an empty string when "bundled" is absent, which ensureComponent
            // reads as "download instead".
            this.bundledPath = jSONObject.optString("bundled");
            VoiceStore.checkName(this.id);
            VoiceStore.checkName(this.name);
            VoiceStore.checkName(this.download);
            VoiceStore.checkSha256(this.sha256);
            VoiceStore.checkSha256(this.downloadSha256);
            // Both sizes must be 1..128,000,000, and the download name is fixed by id and digest:
            // id "zh" requires "component-zh-<downloadSha256>.gz".
            if (this.size < 1 || this.size > 128000000 || this.downloadSize < 1 || this.downloadSize > 128000000 || !this.download.equals("component-" + this.id + "-" + this.downloadSha256 + ".gz")) {
                throw new IOException("资源清单无效。");
            }
            // A bundled path, when present, must be the fixed asset folder shown, followed by name
            // and ".hzg".
            if (!this.bundledPath.isEmpty() && !this.bundledPath.equals("iflytek/" + this.name + ".hzg")) {
                throw new IOException("资源路径无效。");
            }
        }
    }
}
