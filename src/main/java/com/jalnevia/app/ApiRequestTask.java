/*
 * Runs one live-configuration request as a Callable, on one of two paths chosen by mode. Mode 0
 * hands the request to an ActionHandler and, for GET only, tries a second time after 500 ms on
 * socket, timeout, EOF or unavailable-config failures. Any other mode checks the token, opens an
 * HttpURLConnection itself, sends the optional JSON body, and reads a plain or gzip reply of up to
 * 12 MiB. It then parses that reply and requires "ok" to be true. NetworkUtils.checkCurrent is
 * called between blocking steps, and every throwable leaves call() unchanged through sneakyThrow.
 */
package com.jalnevia.app;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All fields are final and set only by the constructor; mode 0 selects the ActionHandler path and
 * every other value selects the direct HTTP path.
 */
public final class ApiRequestTask implements Callable {
        public final int mode;
        public final String method;
        public final String url;
        public final JSONObject body;
        public final String token;

        public ApiRequestTask(String method, String url, JSONObject body, String token, int mode) {
            this.mode = mode;
            this.method = method;
            this.url = url;
            this.body = body;
            this.token = token;
        }

        /**
         * Returns whatever requestLiveAccess returns in mode 0, or the parsed JSONObject from the
         * direct path.
         */
        @Override
        public Object call() throws IOException, InterruptedException, JSONException {
            try {
            if (mode == 0) {
            String root = url;
            String token = this.token;
            String catalogPath = LiveUrlUtils.mapCatalogPath(method, root);
            // Only GET counts as repeatable, so a failed POST or any other method is thrown on its
            // first failure.
            boolean idempotent = "GET".equals(method);
            ActionHandler request = new ActionHandler(token, method, catalogPath, body, 0);
            // Example: a GET that fails with SocketTimeoutException on attempt 0 sleeps 500 ms and
            // runs as attempt 1; a second failure finds attempt < 1 false and is thrown, so there
            // are at most two calls, both on the same ActionHandler.
            for (int attempt = 0; !Thread.currentThread().isInterrupted(); attempt++) {
                NetworkUtils.checkCurrent();
                try {
                    return request.requestLiveAccess();
                } catch (Exception error) {
                    // Checked again after the failure, so a request that is no longer current
                    // stops here instead of being retried.
                    NetworkUtils.checkCurrent();
                    // 仅 GET 请求在网络类异常时重试一次；异常链中有 SSL 或接口错误时不重试。
                    if (idempotent && attempt < 1) {
                        // The fatal scan covers the whole cause chain and runs first, so an
                        // SSLException wrapping a SocketException is still not retried.
                        boolean fatal = false;
                        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
                            if (cause instanceof SSLException
                                    || cause instanceof MainActivity.ApiClient.ApiException) {
                                fatal = true;
                                break;
                            }
                        }
                        boolean canRetry = false;
                        if (!fatal) {
                            for (Throwable cause = error; cause != null; cause = cause.getCause()) {
                                if (cause instanceof SocketException
                                        || cause instanceof SocketTimeoutException
                                        || cause instanceof EOFException
                                        || cause instanceof LiveUrlUtils.LiveConfigUnavailableException) {
                                    canRetry = true;
                                    break;
                                }
                            }
                        }
                        if (canRetry) {
                            // If the thread is interrupted while waiting, sleep throws
                            // InterruptedException and no retry happens.
                            Thread.sleep(500L);
                            continue;
                        }
                    }
                    throw error;
                }
            }
            // Reached only when the interrupt flag is seen at the loop check.
            throw new InterruptedException();
        } else {
            String path = url;
            String urlPath = ai.onnxruntime.a_2.g("/api/live", path);
            LiveUrlUtils.mapCatalogPath(method, urlPath);
            String token = this.token;
            // The token must be non-null and exactly 64 lowercase hex characters; uppercase hex or
            // any other length is rejected before a connection is opened.
            if (!token.matches("[a-f0-9]{64}")) {
                throw new IOException("直播授权无效");
            }
            NetworkUtils.checkCurrent();
            HttpURLConnection connection = (HttpURLConnection) new URL(Nat64MirrorUtils.map(
                    ai.onnxruntime.a_2.g(
                    "https://203.0.113.10/app_live",
                    path))).openConnection();
            try {
                // With redirects turned off, a 3xx reply is treated as a non-2xx status and falls
                // into the error branch below.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                NetworkUtils.configure(connection, 10_000, 20_000);
                connection.setRequestMethod(method);
                connection.setRequestProperty("Authorization", "Live " + token);
                connection.setRequestProperty("Cookie", "");
                connection.setRequestProperty("User-Agent", "Sample-Live/1");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Accept-Encoding", "gzip");
                JSONObject body = this.body;
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty(
                            "Content-Type", "application/json; charset=utf-8");
                    byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                    // The fixed length is the UTF-8 byte count, not the character count, and must
                    // be set before getOutputStream; for example, two Chinese characters count as
                    // 6 bytes.
                    connection.setFixedLengthStreamingMode(data.length);
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(data);
                    }
                }
                NetworkUtils.applyReadTimeout(connection);
                // getResponseCode sends the request if it has not been sent already, and blocks
                // until the status line arrives.
                int status = connection.getResponseCode();
                NetworkUtils.checkCurrent();
                // Gateway statuses become LiveConfigUnavailableException, one of the types the
                // mode 0 retry scan accepts; every other non-2xx status becomes a plain
                // IOException.
                if (status == 502 || status == 503 || status == 504) {
                    throw new LiveUrlUtils.LiveConfigUnavailableException(status);
                }
                if (status < 200 || status >= 300) {
                    throw new IOException("直播配置服务暂不可用（" + status + "），请重试。");
                }
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                InputStream raw = connection.getInputStream();
                String encoding = connection.getContentEncoding();
                // A null, empty or "identity" encoding is read as is; anything but gzip (trimmed,
                // case-insensitive) is rejected, and raw is closed here because the
                // try-with-resources below has not yet taken it over.
                if (encoding != null && !encoding.isEmpty()
                        && !"identity".equalsIgnoreCase(encoding)) {
                    try {
                        if (!"gzip".equalsIgnoreCase(encoding.trim())) {
                            throw new IOException("直播配置编码不支持");
                        }
                        raw = new GZIPInputStream(raw);
                    } catch (IOException error) {
                        raw.close();
                        throw error;
                    }
                }
                try (InputStream input = raw) {
                    byte[] chunk = new byte[8_192];
                    while (true) {
                        NetworkUtils.applyReadTimeout(connection);
                        int read = input.read(chunk);
                        NetworkUtils.checkCurrent();
                        if (read == -1) {
                            break;
                        }
                        // Checked before writing, so the buffer never grows past 12,582,912 bytes
                        // (12 MiB); example: 12,580,000 stored plus a read of 8,192 gives
                        // 12,588,192 and throws.
                        if (output.size() + read > 12_582_912) {
                            throw new IOException("直播配置过大");
                        }
                        output.write(chunk, 0, read);
                    }
                }
                // The whole body is decoded as UTF-8, and a body that is not a JSON object throws
                // JSONException.
                JSONObject payload = new JSONObject(
                        new String(output.toByteArray(), StandardCharsets.UTF_8));
                NetworkUtils.checkCurrent();
                // A missing "ok" key counts as false.
                if (!payload.optBoolean("ok")) {
                    throw new IOException("直播配置暂不可用");
                }
                return payload;
            } finally {
                // Runs on success and on every exception thrown after the connection was opened.
                NetworkUtils.release(connection);
            }
        }
            } catch (Throwable thrown) {
                // Anything thrown in either mode, checked or not, leaves call() as the same
                // object.
                throw sneakyThrow(thrown);
            }
        }

        // 原样抛出未在签名中声明的受检异常。
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
