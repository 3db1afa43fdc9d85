/*
 * Checks an audio file picked through a content URI and streams it into a multipart request body.
 * resolveSource reads the name and size the provider reports. prepareUpload then reads the whole
 * file once to enforce the size limit and compute a SHA-1 hex hash, which becomes part of the
 * transfer name. streamUpload reads the file a second time and writes the plan's header, the file
 * bytes and the trailer, checking that size and hash still match the first pass. Both passes post
 * UploadProgress values to the listener and poll an UploadCancelToken between reads; streamUpload
 * finishes the token before the trailer, and after that cancellation no longer applies.
 */
package com.jalnevia.app;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

// Audio upload flow for MP3, OGG, M4A, FLAC and WAV files: validation, hashing,
// progress reporting and cancellation.
public final class AudioUploads {

    public interface CancelHandle {
    }

    public interface ProgressListener {
    }

    public interface AudioSource {
    }

    /**
     * Unchecked, so it passes untouched through the IOException, UploadFailedException and
     * SecurityException catches in prepareUpload and streamUpload and reaches the caller as a
     * validation error.
     */
    public static final class AudioValidationException extends IllegalArgumentException {
        public AudioValidationException(String message) {
            super(message);
        }
    }

    public static class UploadFailedException extends java.io.IOException {
        public UploadFailedException(String message) {
            super(message);
        }
    }

    /**
     * Holds one of three states, guarded by its own monitor: active, cancelled or finished. In the
     * code here only the active state changes: tryFinish moves it to finished, and attach keeps a
     * handle only while the token is active.
     */
    public static final class UploadCancelToken {

        private static final int STATE_ACTIVE = 0;
        private static final int STATE_CANCELLED = 1;
        private static final int STATE_FINISHED = 2;

        /**
         * Public, but the methods here read and write it only while holding the token's monitor.
         */
        public int state = STATE_ACTIVE;
        public CancelHandle target;

        public final synchronized boolean isCancelled() {
            return state == STATE_CANCELLED;
        }

        /**
         * Succeeds only once and only from active, and clears target so the attached handle is
         * dropped; streamUpload depends on this single transition to decide whether the trailer
         * may be written.
         */
        public final synchronized boolean tryFinish() {
            if (state != STATE_ACTIVE) {
                return false;
            }
            state = STATE_FINISHED;
            target = null;
            return true;
        }

        /**
         * The state is checked and the handle stored under the monitor, but the close runs outside
         * it so a slow close does not block other token calls. A handle attached to an already
         * cancelled token is closed right away, and a finished token ignores it.
         */
        public final void attach(ConnectionHandle handle) {
            boolean cancelled;
            synchronized (UploadCancelToken.this) {
                if (state == STATE_ACTIVE) {
                    target = handle;
                    cancelled = false;
                } else {
                    cancelled = state == STATE_CANCELLED;
                }
            }
            if (cancelled) {
                cancelConnection(handle);
            }
        }

        /**
         * Closes the connection on a separate daemon thread so the caller is not held up, and
         * falls back to disconnect on the calling thread if that thread cannot be created or
         * started. A null handle is ignored, and any runtime failure, including a handle that
         * fails the ConnectionHandle cast, is swallowed.
         */
        public static void cancelConnection(CancelHandle handle) {
            if (handle == null) {
                return;
            }
            try {
                HttpURLConnection connection = ((ConnectionHandle) handle).connection;
                if (connection != null) {
                    try {
                        Thread canceller = new Thread(
                                new ConnectionCloser(connection), "vbus-upload-cancel");
                        canceller.setDaemon(true);
                        canceller.start();
                    } catch (RuntimeException unused) {
                        connection.disconnect();
                    }
                }
            } catch (RuntimeException ignored) {
                // Cancelling the connection is best effort.
            }
        }
    }

    /**
     * Pairs the resolver and content URI with the name and size from resolveSource; size is -1
     * when the provider gave no usable value.
     */
    public static final class SafAudioSource implements AudioSource {
        public final String name;
        public final long size;
        public final android.content.ContentResolver resolver;
        public final Uri uri;

        public SafAudioSource(android.content.ContentResolver resolver, Uri uri, String name, long size) {
            this.resolver = resolver;
            this.uri = uri;
            this.name = name;
            this.size = size;
        }

        /**
         * Explicit redaction: accidental string conversion must never expose the
         * selected file's provider URI or display name.
         */
        @Override public final String toString() {
            return "SafAudioSource{<redacted>}";
        }
    }

    /**
     * Result of prepareUpload. displayName receives the SHA-1 hex of the content, not the
     * provider's name, and streamUpload compares a fresh hash against it; size is the number of
     * bytes actually read, not the reported size.
     */
    public static final class PreparedUpload {
        public final AudioSource source;
        public final String extension;
        public final String mimeType;
        public final long size;
        public final String displayName;
        public final String remoteName;

        public PreparedUpload(
                SafAudioSource source,
                String extension,
                String mimeType,
                long size,
                String displayName,
                String remoteName) {
            this.source = source;
            this.extension = extension;
            this.mimeType = mimeType;
            this.size = size;
            this.displayName = displayName;
            this.remoteName = remoteName;
        }

        /* Keep the local source and the transfer name out of accidental text
           conversion. */
        @Override public final String toString() {
            return "PreparedUpload{type=" + extension + ", size=" + size
                    + ", local=<redacted>, transfer=<redacted>}";
        }
    }

    /**
     * Upper limit in bytes, checked once against the reported size and again against the running
     * count of bytes read.
     */
    private static final long MAX_AUDIO_SIZE = 102400000L;
    /**
     * Chunk size of 32768 bytes, used by both the hashing pass and the upload pass.
     */
    private static final int BUFFER_SIZE = 32 * 1024;

    public static final class UploadProgress {
        public final String stage, stageLabel;
        public final long bytesDone, totalBytes;
        public final int percent;
        public final boolean indeterminate;

        /**
         * A negative done is clamped to 0 and any negative total becomes -1, meaning unknown.
         * Percent is 100 for complete and 0 for cancelled; otherwise it is done*100/total capped
         * at 100, so 50 of 200 bytes gives 25. It is -1 when the total is 0 or unknown, which also
         * sets indeterminate. Any stage other than the four named ones gets the cancelled label.
         */
        public UploadProgress(long done, long total, String stage) {
            this.stage = stage;
            stageLabel = "validating".equals(stage) ? "文件校验"
                    : "uploading".equals(stage) ? "正在上传"
                    : "confirming".equals(stage) ? "正在确认上传结果"
                    : "complete".equals(stage) ? "上传完成" : "上传已取消";
            bytesDone = Math.max(0L, done);
            totalBytes = total < 0L ? -1L : total;
            indeterminate = totalBytes <= 0L && !"complete".equals(stage)
                    && !"cancelled".equals(stage);
            percent = "complete".equals(stage) ? 100
                    : "cancelled".equals(stage) ? 0
                    : totalBytes > 0L
                    ? (int) Math.min(100L, bytesDone * 100L / totalBytes) : -1;
        }

        /**
         * Builds the user-facing text from the label, then the percent or an undetermined note
         * when percent is -1, then the bytes done with a verb that differs only for validating,
         * and the total only when it is 0 or more.
         */
        public final String describe() {
            StringBuilder text = new StringBuilder(stageLabel);
            if (percent >= 0) {
                text.append("，").append(percent).append('%');
            } else {
                text.append("，进度待确定");
            }
            String action = "validating".equals(stage) ? "已校验" : "已上传";
            text.append("，").append(action).append(' ').append(bytesDone).append(" 字节");
            if (totalBytes >= 0L) {
                text.append("，共 ").append(totalBytes).append(" 字节");
            }
            return text.toString();
        }

        @Override public final String toString() {
            return "Progress{" + stage + ", " + percent + "%, bytes="
                    + bytesDone + "/" + totalBytes + "}";
        }
    }

    /**
     * Holds the framing bytes written before and after the file; streamUpload refuses the plan
     * unless its size, fileName and mimeType equal those of the PreparedUpload.
     */
    public static final class MultipartPlan {
        public final byte[] header, trailer;
        public final long length, size;
        public final String mimeType, fileName;

        public MultipartPlan(String boundary, String mimeType, String fileName,
                long size, byte[] header, byte[] trailer, long length) {
            this.mimeType = mimeType;
            this.fileName = fileName;
            this.size = size;
            this.header = header;
            this.trailer = trailer;
            this.length = length;
        }

        /* Keep the transfer file name out of accidental text conversion. */
        @Override public final String toString() {
            return "MultipartPlan{length=" + length + ", file=<redacted>}";
        }
    }

    /**
     * Starts with empty text, and with the smallest int and long values as index and position.
     */
    public static final class TransferCursor {
        public String text = "";
        public int index = Integer.MIN_VALUE;
        public long position = Long.MIN_VALUE;
    }

    /**
     * Polled before and after each chunk in both passes. On cancel it first posts a cancelled
     * progress with 0 bytes and then throws, so the listener sees the cancel even though the
     * exception carries only a fixed message. A null token never cancels.
     */
    public static void throwIfCancelled(
            UploadCancelToken token,
            ProgressListener progress,
            long totalBytes) throws UploadCancelledException {
        if (token != null && token.isCancelled()) {
            postProgress(progress, new UploadProgress(0L, totalBytes, "cancelled"));
            throw new UploadCancelledException();
        }
    }

    /**
     * A null listener is skipped; any other listener must be a ListenerBinding, and the update is
     * queued on that binding's activity UI thread rather than delivered on the reading thread.
     */
    public static void postProgress(ProgressListener progress, UploadProgress value) {
        if (progress != null) {
            ((ListenerBinding) progress).activity.runOnUiThread(
                    new ProgressUpdateRunnable((ListenerBinding) progress, value));
        }
    }

    /**
     * A subclass of UploadFailedException, so streamUpload catches it before the base type and
     * rethrows it, keeping cancellation distinct from failure.
     */
    public static final class UploadCancelledException extends UploadFailedException {
        public UploadCancelledException() {
            super("上传已取消");
        }
    }

    /**
     * Accepts only content-scheme URIs. Name and size come from the provider's openable columns
     * when they are present. A SecurityException becomes a validation error, while any other
     * runtime failure is ignored and leaves the name empty and the size -1.
     */
    public static SafAudioSource resolveSource(android.content.ContentResolver resolver, Uri uri) {
        if (resolver == null || uri == null) {
            throw new AudioValidationException("请选择本地音频文件");
        }
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            throw new AudioValidationException("请使用系统文件选择器选择音频文件");
        }
        String name = "";
        long size = -1L;
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[] {
                    android.provider.OpenableColumns.DISPLAY_NAME,
                    android.provider.OpenableColumns.SIZE
            }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int nameColumn = cursor.getColumnIndex(
                        android.provider.OpenableColumns.DISPLAY_NAME);
                // A missing column or a null cell leaves the name empty, so the fallback to the
                // URI path below applies.
                if (nameColumn >= 0 && !cursor.isNull(nameColumn)) {
                    name = cursor.getString(nameColumn);
                    if (name == null) {
                        name = "";
                    }
                }
                int sizeColumn = cursor.getColumnIndex(
                        android.provider.OpenableColumns.SIZE);
                if (sizeColumn >= 0 && !cursor.isNull(sizeColumn)) {
                    long reported = cursor.getLong(sizeColumn);
                    // A negative reported size is ignored, so the size stays -1 (unknown).
                    if (reported >= 0L) {
                        size = reported;
                    }
                }
            }
        } catch (SecurityException unused) {
            throw new AudioValidationException("无法读取所选音频文件，请重新选择");
        } catch (RuntimeException unused) {
            // Metadata is optional; the name falls back to the URI path below.
        } finally {
            // Closing in finally releases the cursor on every path, including when the security
            // error is thrown.
            if (cursor != null) {
                cursor.close();
            }
        }
        // Uses the last URI path segment when the provider gave no name; if that segment has no
        // supported extension, prepareUpload rejects it later.
        if (name.length() == 0) {
            String segment = uri.getLastPathSegment();
            name = segment == null ? "" : segment;
        }
        if (name.length() == 0) {
            throw new AudioValidationException("无法识别所选音频文件名");
        }
        return new SafAudioSource(resolver, uri, name, size);
    }

    /**
     * Returns the lower-cased extension only for the five supported types, else an empty string. A
     * dot before the last slash or backslash, or a trailing dot, gives an empty string: "a.b/song"
     * gives "" (dot 1 is not after separator 3), "x." gives "", and "Track.FLAC" gives "flac".
     */
    public static String extractExtension(String rawName) {
        String name = rawName == null ? "" : rawName;
        int separator = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        int dot = name.lastIndexOf('.');
        if (dot <= separator || dot >= name.length() - 1) {
            return "";
        }
        String extension = name.substring(dot + 1).toLowerCase(java.util.Locale.US);
        if ("mp3".equals(extension) || "ogg".equals(extension)
                || "m4a".equals(extension) || "flac".equals(extension)
                || "wav".equals(extension)) {
            return extension;
        }
        return "";
    }

    /**
     * Accepts 1 to 64 ASCII letters, digits, underscores, dots or hyphens; null is treated as
     * empty and rejected.
     */
    public static String validateFieldName(String name) {
        String candidate = name == null ? "" : name;
        if (!candidate.matches("[A-Za-z0-9_.-]{1,64}")) {
            throw new AudioValidationException("上传字段名不可用");
        }
        return candidate;
    }

    /**
     * First pass over the file. The extension and reported size are checked before any read. The
     * stream is then hashed chunk by chunk, and the limit is enforced on the bytes read, because
     * the reported size can be missing.
     */
    public static PreparedUpload prepareUpload(
            SafAudioSource source,
            UploadCancelToken token,
            ProgressListener progress) throws UploadFailedException {
        String displayName = source.name == null ? "" : source.name;
        String extension = extractExtension(displayName);
        if (extension.length() == 0) {
            throw new AudioValidationException("仅支持 MP3、OGG、M4A、FLAC、WAV 音频文件");
        }
        if (source.size > MAX_AUDIO_SIZE) {
            throw new AudioValidationException("音频文件不能超过 " + MAX_AUDIO_SIZE + " 字节");
        }
        // A reported size of 0 is treated like an unknown size, so validation progress stays
        // indeterminate until the final report.
        long total = source.size > 0L ? source.size : -1L;
        postProgress(progress, new UploadProgress(0L, total, "validating"));
        throwIfCancelled(token, progress, total);

        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException ignored) {
            throw new AudioValidationException("当前设备无法校验音频文件");
        }
        byte[] buffer = new byte[BUFFER_SIZE];
        long size = 0L;
        // try-with-resources closes the stream on every exit, including cancellation and the
        // size-limit error.
        try (InputStream input = source.resolver.openInputStream(source.uri)) {
            if (input == null) {
                throw new IOException("无法读取所选音频文件");
            }
            while (true) {
                throwIfCancelled(token, progress, total);
                int read = input.read(buffer);
                if (read < 0) {
                    break;
                }
                // A zero-length read goes back to the cancel check and reads again without
                // touching the digest or the count.
                if (read == 0) {
                    continue;
                }
                /* The reported length can be absent, so the limit is enforced
                   on the bytes actually read. */
                if (size > MAX_AUDIO_SIZE - read) {
                    // Reached when adding this chunk would pass the limit; comparing against
                    // MAX_AUDIO_SIZE - read means the sum is never formed, so it cannot overflow.
                    throw new AudioValidationException("音频文件不能超过 " + MAX_AUDIO_SIZE + " 字节");
                }
                digest.update(buffer, 0, read);
                size += read;
                postProgress(progress, new UploadProgress(size, total, "validating"));
                throwIfCancelled(token, progress, total);
            }
        } catch (UploadFailedException failure) {
            // Rethrown unchanged so a cancellation is not turned into the generic read error
            // below.
            throw failure;
        } catch (IOException failure) {
            throw new UploadFailedException("无法读取所选音频文件");
        } catch (SecurityException failure) {
            throw new UploadFailedException("无法读取所选音频文件，请重新选择");
        }
        // Checked after the loop because the reported size may be unknown; an empty stream fails
        // whatever the provider reported.
        if (size <= 0L) {
            throw new AudioValidationException("所选音频文件为空");
        }

        /*
         * Name the transfer file after the content hash instead of trusting the
         * provider's display name.
         */
        String contentHash = toHex(digest.digest());
        // SHA-1 gives 20 bytes, which is 40 hex characters, so the name is "jalnevia-", then 40 hex
        // digits, then for example ".flac".
        String remoteName = "jalnevia-" + contentHash + "." + extension;
        /* Accept only the expected hashed, ASCII-only transfer file name. */
        boolean safeName = false;
        if (remoteName.matches("jalnevia-[0-9a-f]{40}\\.(mp3|ogg|m4a|flac|wav)")) {
            safeName = true;
            for (int index = 0; index < remoteName.length(); index++) {
                if (remoteName.charAt(index) > '\u007f') {
                    safeName = false;
                    break;
                }
            }
        }
        if (!safeName) {
            throw new AudioValidationException("无法生成安全的音频传输文件名");
        }
        // Reports the measured size as both done and total, so every non-empty file ends
        // validation at 100 percent even when the reported size was unknown.
        postProgress(progress, new UploadProgress(size, size, "validating"));
        throwIfCancelled(token, progress, size);

        String mimeType;
        String normalizedExtension = extension.toLowerCase(java.util.Locale.US);
        if ("mp3".equals(normalizedExtension)) {
            mimeType = "audio/mpeg";
        } else if ("ogg".equals(normalizedExtension)) {
            mimeType = "audio/ogg";
        } else if ("m4a".equals(normalizedExtension)) {
            mimeType = "audio/mp4";
        } else if ("flac".equals(normalizedExtension)) {
            mimeType = "audio/flac";
        } else if ("wav".equals(normalizedExtension)) {
            mimeType = "audio/wav";
        } else {
            throw new AudioValidationException("不支持的音频文件类型");
        }
        return new PreparedUpload(
                source, extension, mimeType, size, contentHash, remoteName);
    }

    /**
     * Writes two lowercase hex digits per byte and pads values below 0x10 with a leading zero:
     * byte -1 masks to 255 and gives "ff", and byte 10 gives "0a"; a 20-byte SHA-1 gives 40
     * characters.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            int number = value & 0xff;
            if (number < 0x10) {
                builder.append('0');
            }
            builder.append(Integer.toHexString(number));
        }
        return builder.toString();
    }

    /**
     * Second pass. The plan must still describe the prepared upload; then the file is read again
     * and copied between plan.header and plan.trailer. A file that has grown, shrunk or changed
     * content since prepareUpload fails with an upload error. These checks run before the trailer,
     * so a rejected body is never completed.
     */
    public static void streamUpload(
            OutputStream output,
            MultipartPlan plan,
            PreparedUpload upload,
            UploadCancelToken token,
            ProgressListener progress) throws UploadFailedException {
        if (output == null) {
            throw new AudioValidationException("音频上传信息不完整");
        }
        if (plan.size != upload.size
                || !plan.fileName.equals(upload.remoteName)
                || !plan.mimeType.equals(upload.mimeType)) {
            throw new AudioValidationException("音频上传信息已变更，请重新校验");
        }
        postProgress(progress, new UploadProgress(0L, upload.size, "uploading"));
        throwIfCancelled(token, progress, upload.size);
        byte[] buffer = new byte[BUFFER_SIZE];
        long copied = 0L;
        MessageDigest contentDigest;
        try {
            contentDigest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException ignored) {
            throw new AudioValidationException("当前设备无法校验音频文件");
        }
        try {
            output.write(plan.header);
            // The source must be a SafAudioSource, which is the only type prepareUpload accepts.
            SafAudioSource source = (SafAudioSource) upload.source;
            try (InputStream input = source.resolver.openInputStream(source.uri)) {
                if (input == null) {
                    throw new IOException("无法读取所选音频文件");
                }
                while (true) {
                    throwIfCancelled(token, progress, upload.size);
                    int read = input.read(buffer);
                    if (read < 0) {
                        break;
                    }
                    if (read == 0) {
                        continue;
                    }
                    // More bytes than were prepared means the file has grown; this is checked
                    // before writing, so no extra byte reaches output, and the subtraction form
                    // avoids overflow.
                    if (copied > upload.size - read) {
                        throw new UploadFailedException("音频文件已发生变化，请重新选择");
                    }
                    output.write(buffer, 0, read);
                    contentDigest.update(buffer, 0, read);
                    copied += read;
                    postProgress(progress, new UploadProgress(copied, upload.size, "uploading"));
                    throwIfCancelled(token, progress, upload.size);
                }
            }
            // Fewer bytes than were prepared means the file has shrunk.
            if (copied != upload.size) {
                throw new UploadFailedException("音频文件已发生变化，请重新选择");
            }
            // The fresh SHA-1 must equal the hash stored during preparation, which is also the one
            // built into the transfer file name.
            if (!upload.displayName.equals(toHex(contentDigest.digest()))) {
                throw new UploadFailedException("音频文件已发生变化，请重新选择");
            }
            /* Cancellation is honoured only until the token is finished; after
               that the trailer completes the body. */
            if (token != null && !token.tryFinish()) {
                // tryFinish failed, so the token had already left the active state: a cancelled
                // token is reported and thrown as a cancellation, and any other state is a state
                // error.
                if (token.isCancelled()) {
                    postProgress(progress, new UploadProgress(0L, upload.size, "cancelled"));
                    throw new UploadCancelledException();
                }
                throw new UploadFailedException("上传状态已变更，请重新开始");
            }
            // Written only after the token is finished, so a cancel that arrives later cannot stop
            // a body that is already complete.
            output.write(plan.trailer);
        } catch (UploadCancelledException cancelled) {
            // Both failure types are rethrown as they are, so the IOException branch below does
            // not rewrap them.
            throw cancelled;
        } catch (UploadFailedException failure) {
            throw failure;
        } catch (IOException failure) {
            // An I/O error on a token that is already cancelled is reported as a cancellation, not
            // as an upload failure.
            if (token != null && token.isCancelled()) {
                postProgress(progress, new UploadProgress(0L, upload.size, "cancelled"));
                throw new UploadCancelledException();
            }
            throw new UploadFailedException("音频上传失败，请稍后重试");
        } catch (SecurityException failure) {
            throw new UploadFailedException("无法读取所选音频文件，请重新选择");
        }
        /* The whole body has been written; report the confirmation phase. */
        postProgress(progress,
                new UploadProgress(upload.size, upload.size, "confirming"));
    }

    /**
     * Writes the string as UTF-8; a null string writes nothing.
     */
    public static void writeUtf8(ByteArrayOutputStream output, String value) {
        // Uses the array write with explicit offset and length, which ByteArrayOutputStream
        // declares without IOException, so callers need no try block.
        byte[] bytes = (value == null ? "" : value)
                .getBytes(StandardCharsets.UTF_8);
        output.write(bytes, 0, bytes.length);
    }
}
