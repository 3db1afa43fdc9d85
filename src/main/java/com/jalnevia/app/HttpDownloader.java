package com.jalnevia.app;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;

/**
 * The range download (RangeDownloadTask): one large file is read in several byte ranges at once,
 * each over its own connection, into the same positions of one local file.
 */
public final class HttpDownloader {
    /**
     * Opens the connection for one inclusive byte range (rangeStart..rangeEnd) of the file named
     * by identity. onOpened gets the connection before it is read, so a cancel of the whole
     * download can disconnect it (TaskResultConsumer2 kind 4 registers it with the canceller).
     */
    public interface RangeClient {
        HttpURLConnection openRangeConnection(long rangeStart, long rangeEnd, String identity, TaskResultConsumer2 onOpened)
                throws IOException, KeyManagementException, NoSuchAlgorithmException, CertificateEncodingException;
    }
}
