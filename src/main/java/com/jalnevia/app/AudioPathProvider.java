/*
 * loadManifest reads the manifest asset, and the constructor checks it and fixes the bundle's path
 * under the no-backup directory. verify and isVerifiedCached share one static map from path to
 * signature, so a file that verified once is not hashed again until its attributes change.
 * download takes a process-wide lock, resumes from a .part file through getPartialLength and
 * validateRangeResponse, then renames and verifies. Every file step first passes ensureNotLinked,
 * and a DownloadSession lets another thread stop the work between buffers.
 */
package com.jalnevia.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes the audio bundle named by the asset manifest, downloads it and checks the downloaded
 * file against its size and SHA-256. Results are cached by file attributes.
 */
public final class AudioPathProvider {
    /**
     * Static, so at most one download runs in the process, across all instances.
     */
    public static final ReentrantLock downloadLock = new ReentrantLock();
    /**
     * Cached pool on DaemonThreadFactory threads: it creates a thread when none is idle and reuses
     * idle ones.
     */
    public static final ExecutorService downloadExecutor =
            Executors.newCachedThreadPool(new DaemonThreadFactory(1));
    /**
     * Maps a bundle path to the signature it last verified with. It is accessed only while
     * synchronized on the map itself, and cleared completely once it holds 8 entries.
     */
    public static final LinkedHashMap verifiedCache = new LinkedHashMap();
    public static final AtomicBoolean verifying = new AtomicBoolean();
    public final File bundleFile;
    public final String fileName;
    public final String sha256;
    public final long size;

    public AudioPathProvider(Context context, String manifestText) throws IOException, JSONException {
        // Uses the real path of the no-backup directory, so a link in the root itself is resolved
        // before ensureNotLinked checks the rest.
        File audioRoot = context.getNoBackupFilesDir()
                .toPath().toRealPath().toFile();
        JSONObject manifest = new JSONObject(manifestText);
        fileName = manifest.getString("file");
        sha256 = manifest.getString("sha256");
        size = manifest.getLong("size");
        // The manifest must have schema 1, platform android, the exact clip count, a lowercase
        // 64-character hex hash, a file name built from that hash, and a size above 0 and at most
        // 512 MiB. An uppercase hash, for example, fails the pattern.
        if (manifest.getInt("schema") != 1
                || !manifest.getString("platform").equals("android")
                || manifest.getInt("clips") != 164
                || !sha256.matches("[0-9a-f]{64}")
                || !fileName.equals("doudizhu-audio-android-" + sha256 + ".bundle")
                || size <= 0 || size > 512L * 1024 * 1024)
            throw new IOException("Invalid audio manifest");
        // The bundle sits in a fixed subdirectory of that root, under the manifest's file name.
        bundleFile = new File(new File(audioRoot.getAbsoluteFile(), "doudizhu-audio"), fileName);
        ensureNotLinked(bundleFile);
    }

    public static AudioPathProvider loadManifest(Context context) throws IOException, JSONException {
        try (InputStream input = context.getAssets().open("doudizhu-audio.json");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // Caps the manifest at 16384 bytes: after 16000 bytes, a 4096-byte read gives
                // 20096 and throws before it is written.
                if (output.size() + count > 16_384) throw new IOException("Manifest too large");
                output.write(buffer, 0, count);
            }
            return new AudioPathProvider(context, output.toString("UTF-8"));
        }
    }

    public static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        // item & 255 lifts a negative byte into 0..255, so -1 prints as "ff". The lowercase output
        // matches the manifest's hash pattern.
        for (byte item : bytes) builder.append(String.format(Locale.ROOT, "%02x", item & 255));
        return builder.toString();
    }

    // Rejects paths that contain symbolic links or resolve elsewhere
    public static void ensureNotLinked(File target) throws IOException {
        // Checks every component, walking from the normalized absolute path up to the root.
        // Comparing the canonical path with that normalized path then catches any other way the
        // target resolves elsewhere.
        Path cursor = target.toPath().toAbsolutePath().normalize();
        while (cursor != null) {
            if (Files.isSymbolicLink(cursor)) throw new IOException("Linked audio path");
            cursor = cursor.getParent();
        }
        if (!target.getCanonicalFile().toPath().equals(target.toPath().toAbsolutePath().normalize()))
            throw new IOException("Aliased audio path");
    }

    // Returns the offset to resume from, or 0 for a full download
    public static long validateRangeResponse(
            long contentLength, long existingBytes, long totalBytes,
            String contentRange, int responseCode) throws IOException {
        // Example with a total of 1000 and 400 bytes on disk: a 206 with length 600 and
        // Content-Range "bytes 400-999/1000" returns 400. A 200 with length 1000 returns 0, and
        // the caller rewrites from the start. Any other combination throws.
        if (responseCode == HttpURLConnection.HTTP_OK && contentLength == totalBytes) return 0;
        if (existingBytes > 0 && responseCode == HttpURLConnection.HTTP_PARTIAL
                && contentLength == totalBytes - existingBytes
                && ("bytes " + existingBytes + "-" + (totalBytes - 1) + "/" + totalBytes)
                .equals(contentRange)) return existingBytes;
        throw new IOException("资源下载响应不完整，请重试。");
    }

    public boolean verify(DownloadSession session)
            throws IOException, NoSuchAlgorithmException {
        // Cheap checks come first: cancellation, links, then a regular file of the manifest size.
        session.throwIfCancelled();
        ensureNotLinked(bundleFile);
        if (!bundleFile.isFile() || bundleFile.length() != size) return false;
        String signature = fileSignature();
        String path = bundleFile.getAbsolutePath();
        if (signature.isEmpty()) return false;
        synchronized (verifiedCache) {
            // A path whose current signature matches the cached one is accepted without hashing.
            if (signature.equals(verifiedCache.get(path))) return true;
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(bundleFile)) {
            byte[] buffer = new byte[65_536];
            int count;
            // Hashes in 64 KiB reads and checks cancellation after each read.
            while ((count = input.read(buffer)) != -1) {
                session.throwIfCancelled();
                digest.update(buffer, 0, count);
            }
        }
        session.throwIfCancelled();
        ensureNotLinked(bundleFile);
        // The signature taken after hashing must equal the one from before, so a file replaced or
        // touched while being hashed is neither accepted nor cached.
        if (!toHex(digest.digest()).equals(sha256) || !signature.equals(fileSignature()))
            return false;
        synchronized (verifiedCache) {
            if (verifiedCache.size() >= 8) verifiedCache.clear();
            verifiedCache.put(path, signature);
        }
        return true;
    }

    /**
     * The resource dialog's work (MainActivity.openDoudizhu): a bundle that verifies stays;
     * otherwise it is fetched from the update host into its .part file, resuming what an earlier
     * try left (getPartialLength, validateRangeResponse), then moved into place and verified. One
     * download at a time; closing the dialog cancels the session and breaks its connection.
     */
    public void download(DownloadSession session, ProgressUpdater progress) throws IOException, NoSuchAlgorithmException {
        downloadLock.lock();
        try {
            if (!verify(session)) {
                File partFile = new File(bundleFile.getAbsolutePath() + ".part");
                if (!bundleFile.getParentFile().isDirectory() && !bundleFile.getParentFile().mkdirs())
                    throw new IOException("无法创建斗地主资源目录。");
                // Resume offset from the .part file; 0 means a full download.
                long done = getPartialLength();
                HttpsURLConnection connection = (HttpsURLConnection) new URL(
                        Nat64MirrorUtils.map("https://updates.example/app_update/" + fileName)).openConnection();
                // Stored before any network call, so a session cancelled from another thread can
                // reach this connection.
                session.connection = connection;
                try {
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    // An unencoded body, so Content-Length and Content-Range describe the file.
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    if (done > 0) connection.setRequestProperty("Range", "bytes=" + done + "-");
                    done = validateRangeResponse(connection.getContentLengthLong(), done, size,
                            connection.getHeaderField("Content-Range"), connection.getResponseCode());
                    try (InputStream input = connection.getInputStream();
                         FileOutputStream output = new FileOutputStream(partFile, done > 0)) {
                        byte[] buffer = new byte[65_536];
                        int count;
                        while ((count = input.read(buffer)) != -1) {
                            session.throwIfCancelled();
                            output.write(buffer, 0, count);
                            done += count;
                            // Progress stops at 99 during the transfer, and 100 is sent only after
                            // verification; 500 of 1000 bytes, for example, reports 50.
                            progress.accept((int) Math.min(99L, done * 100 / size));
                        }
                    }
                } finally {
                    connection.disconnect();
                }
                session.throwIfCancelled();
                // A short or long transfer keeps no file that could pass for the bundle.
                if (done != size) throw new IOException("资源下载中断，可重试继续下载。");
                // REPLACE_EXISTING overwrites a bundle that failed the earlier verify.
                Files.move(partFile.toPath(), bundleFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                if (!verify(session)) {
                    // The failed bundle is deleted, so the next try downloads it again.
                    Files.delete(bundleFile.toPath());
                    throw new IOException("斗地主资源校验失败，请重试。");
                }
            }
            progress.accept(100);
        } finally {
            downloadLock.unlock();
        }
    }

    /**
     * A part file already at or above size cannot be resumed with a range request, so it is
     * deleted and 0 is returned. A path that exists but is not a regular file throws.
     */
    public long getPartialLength() throws IOException {
        File partialFile = new File(bundleFile.getAbsolutePath() + ".part");
        ensureNotLinked(partialFile);
        if (!partialFile.exists()) return 0;
        if (!partialFile.isFile()) throw new IOException("Invalid audio partial path");
        long bytes = partialFile.length();
        if (bytes >= size) {
            Files.delete(partialFile.toPath());
            return 0;
        }
        return bytes;
    }

    public String fileSignature() throws IOException {
        // Attributes are read without following links. An empty result means the file is missing,
        // not regular or the wrong size, and callers treat that as unverified. Because the
        // signature combines hash, size, both times and fileKey, a change in any of them misses
        // the cache.
        BasicFileAttributes attrs = Files.readAttributes(bundleFile.toPath(), BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        return attrs.isRegularFile() && attrs.size() == size
                ? sha256 + ":" + attrs.size() + ":" + attrs.lastModifiedTime() + ":" + attrs.creationTime() + ":" + attrs.fileKey()
                : "";
    }

    /**
     * Consults the cache only, without hashing, and counts any exception as not verified.
     */
    public boolean isVerifiedCached() {
        try {
            ensureNotLinked(bundleFile);
            if (!bundleFile.isFile()) return false;
            String signature = fileSignature();
            synchronized (verifiedCache) {
                return !signature.isEmpty() && signature.equals(
                        verifiedCache.get(bundleFile.getAbsolutePath()));
            }
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Shared between the download thread and the thread that cancels it.
     */
    public static final class DownloadSession {
        public final AtomicBoolean cancelled = new AtomicBoolean();
        public volatile HttpsURLConnection connection;

        /**
         * An interrupted thread also counts as cancelled.
         */
        public void throwIfCancelled() throws IOException {
            if (cancelled.get() || Thread.currentThread().isInterrupted())
                throw new IOException("Cancelled");
        }
    }
}
