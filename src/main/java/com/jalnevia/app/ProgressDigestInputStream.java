/*
 * Wraps a download stream so that every read checks cancellation, counts bytes, feeds a
 * MessageDigest and posts throttled progress. The byte counter and last-report time live in
 * one-element arrays shared with the caller, so the totals stay visible outside the stream.
 * Progress is reported as baseOffset plus bytes read against totalLength.
 */
package com.jalnevia.app;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public final class ProgressDigestInputStream
        extends FilterInputStream {
    public final OcrModelManager.CancelToken cancelToken;
    public final long[] bytesRead;
    public final OcrModelManager.OcrAsset asset;
    public final MessageDigest digest;
    public final long[] lastProgressAt;
    public final OcrModelManager.ProgressSink progressListener;
    public final long baseOffset;
    public final long totalLength;
    public ProgressDigestInputStream(InputStream inputStream, OcrModelManager.CancelToken cancelToken, long[] longArray, OcrModelManager.OcrAsset ocrAsset, MessageDigest messageDigest, long[] longArray2, ProgressPoster progressPoster, long offset, long length) {
        super(inputStream);

        this.cancelToken = cancelToken;
        bytesRead = longArray;
        asset = ocrAsset;
        digest = messageDigest;
        lastProgressAt = longArray2;
        progressListener = progressPoster;
        baseOffset = offset;
        totalLength = length;
    }

    @Override
    public int read() throws IOException {
        // The single-byte read goes through the array path to get the same checks, and maps the
        // byte to 0–255 so it cannot be mistaken for -1 at end of stream.
        byte[] oneByte = new byte[1];
        int read = read(oneByte, 0, 1);
        return read < 0
                ? -1
                : Byte.toUnsignedInt(oneByte[0]);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        cancelToken.throwIfCancelled();
        int read = super.read(buffer, offset, length);
        if (read > 0) {
            bytesRead[0] += read;
            // Passing asset.downloadSize fails the stream before those bytes are hashed or
            // reported.
            if (bytesRead[0] > asset.downloadSize) {
                throw new IOException("Oversized download");
            }
            digest.update(buffer, offset, read);
            long nanoTime = System.nanoTime();
            // Report progress at most every 150 ms
            if (nanoTime - lastProgressAt[0] > 150000000L) {
                lastProgressAt[0] = nanoTime;
                ((ProgressPoster) progressListener).onProgress(baseOffset + bytesRead[0], totalLength, "正在下载");
            }
        }
        return read;
    }
}
