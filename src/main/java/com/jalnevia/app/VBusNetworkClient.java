/*
 * Talks to the vbus.cc API over HttpURLConnection, keeping the session in one shared
 * CookieManager. Login empties that store and refills it from the server's reply, and
 * restoreCookies rebuilds it from saved JSON. Each request then sends the stored cookies through
 * applyCookies, and readResponse stores any cookies the reply sets. Caller-supplied endpoints must
 * pass parseUrl, which admits only https vbus.cc /api/v1/ addresses with no token-like query keys,
 * so the session token goes in a header or form field instead. The methods that open connections
 * synchronize on lock, and failures come out as VBusNetworkException or as the AudioUploads cancel
 * and fail exceptions.
 */
package com.jalnevia.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VBusNetworkClient {
    /**
     * A null store gives the default in-memory cookie store, and ACCEPT_ORIGINAL_SERVER keeps only
     * cookies whose domain matches the host that sent them.
     */
    public final CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    public final String baseUrl;
    /**
     * Monitor for the cookie store and for every connection opened here, so requests from one
     * client run one at a time.
     */
    public final Object lock = new Object();

    public VBusNetworkClient() {
        if (!"https://vbus.cc/api/v1/".equals("https://vbus.cc/api/v1/")) {
            throw new VBusNetworkException("声音巴士网络地址不可用");
        }
        baseUrl = "https://vbus.cc/api/v1/";
    }

    /**
     * Old cookies are dropped first, so a failed login leaves no earlier session behind.
     */
    public final VBusAccountHelper.AccountSession login(String username, String password) {
        synchronized (lock) {
            cookieManager.getCookieStore().removeAll();
            VBusAccountHelper.LoginRequest prepared = VBusAccountHelper.buildLoginRequest(username, password);
            HttpURLConnection connection = null;
            byte[] body = new byte[0];
            try {
                URL url = new URL(baseUrl + "user/login");
                connection = openConnection(url, 30000);
                prepared.configureConnection(connection);
                applyCookies(connection, url);
                // The clone is what gets written and zero-filled in finally, and prepared.close()
                // runs on every exit path after it.
                body = (byte[]) prepared.bytes.clone();
                // A fixed length sends Content-Length and streams without buffering the whole
                // body.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream output = connection.getOutputStream();
                try {
                    output.write(body);
                    output.flush();
                } finally {
                    output.close();
                }
                // readResponse also stores the reply's Set-Cookie headers, and login relies on
                // this to capture the session cookie.
                VBusNetworkResponse response = readResponse(connection, url);
                if (!response.isSuccess()) {
                    throw new VBusNetworkException("声音巴士登录失败，请稍后重试");
                }
                return VBusAccountHelper.parseLoginResponse(response.body, username);
            } catch (VBusAccountHelper.AccountException e) {
                throw e;
            } catch (VBusNetworkException e) {
                throw e;
            } catch (Exception e) {
                throw new VBusNetworkException("声音巴士登录失败，请稍后重试");
            } finally {
                Arrays.fill(body, (byte) 0);
                prepared.close();
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Returns true only if at least one cookie survives checks and the store then reports a live
     * session; any bad entry rejects the whole JSON.
     */
    public final boolean restoreCookies(String cookieJson) {
        synchronized (lock) {
            // Cleared before any check, so every false return leaves the store empty rather than
            // partly restored.
            cookieManager.getCookieStore().removeAll();
            String text = cookieJson == null ? "" : cookieJson.trim();
            // Input over 32768 characters is refused before parsing, which bounds the work done on
            // stored text.
            if (text.length() == 0 || text.length() > 32768) {
                return false;
            }
            try {
                JSONObject root = new JSONObject(text);
                // Only schema 1 is accepted; a missing schema reads as 0 and fails.
                if (root.optInt("schema", 0) != 1) {
                    return false;
                }
                JSONArray cookies = root.optJSONArray("cookies");
                // Between 1 and 16 cookies are allowed.
                if (cookies == null || cookies.length() == 0 || cookies.length() > 16) {
                    return false;
                }
                URI uri = new URI(baseUrl);
                // Every restored cookie is bound to the API host, whatever domain the JSON held,
                // so saved data cannot aim cookies at another host.
                String domain = (uri.getHost() == null ? "" : uri.getHost()).toLowerCase(Locale.US);
                if (domain.length() == 0) {
                    return false;
                }
                ArrayList<HttpCookie> restored = new ArrayList<HttpCookie>();
                long now = System.currentTimeMillis();
                for (int index = 0; index < cookies.length(); index++) {
                    JSONObject item = cookies.optJSONObject(index);
                    if (item == null) return false;
                    String name = item.optString("name", "");
                    if (name == null) name = "";
                    String value = item.optString("value", "");
                    if (value == null) value = "";
                    String path = sanitizePath(item.optString("path", "/"));
                    // Names are limited to 1 to 128 token characters; a failing name or value
                    // aborts the restore instead of skipping that cookie.
                    if (!name.matches("[!#$%&'*+.^_`|~0-9A-Za-z-]{1,128}")
                            || !isValidCookieValue(value)) {
                        return false;
                    }
                    // 0 or a missing field means a session cookie with no expiry; a past time
                    // drops only that cookie.
                    long expiresAt = item.optLong("expires_at_ms", 0);
                    if (expiresAt > 0 && expiresAt <= now) {
                        continue;
                    }
                    HttpCookie cookie = new HttpCookie(name, value);
                    cookie.setVersion(0);
                    cookie.setDomain(domain);
                    cookie.setPath(path);
                    cookie.setSecure(true);
                    if (expiresAt > 0) {
                        // Milliseconds left are rounded up to whole seconds with a floor of 1:
                        // 1500 ms left gives (1500 + 999) / 1000 = 2 s, and 1 ms left gives 1 s.
                        long remainingSeconds = Math.max(1, (Math.max(1L, expiresAt - now) + 999L) / 1000L);
                        cookie.setMaxAge(remainingSeconds);
                    }
                    restored.add(cookie);
                }
                if (restored.size() == 0) {
                    return false;
                }
                for (HttpCookie cookie : restored) {
                    cookieManager.getCookieStore().add(uri, cookie);
                }
                // hasValidSession takes lock again on the same thread, which Java monitors allow.
                return hasValidSession();
            } catch (Exception ignored) {
                cookieManager.getCookieStore().removeAll();
                return false;
            }
        }
    }

    /**
     * Accepts 1 to 4096 printable ASCII characters (0x21 to 0x7e) except ';', so spaces, controls
     * and anything that would split a Cookie header are rejected.
     */
    public static boolean isValidCookieValue(String value) {
        String cookie = value == null ? "" : value;
        if (cookie.length() == 0 || cookie.length() > 4096) return false;
        for (int index = 0; index < cookie.length(); index++) {
            char current = cookie.charAt(index);
            if (current < 0x21 || current > 0x7e || current == ';') {
                return false;
            }
        }
        return true;
    }

    /**
     * Any doubtful path falls back to "/" rather than failing the cookie.
     */
    public static String sanitizePath(String path) {
        String value = path == null ? "" : path.trim();
        // Paths must be absolute and at most 256 characters.
        if (!value.startsWith("/") || value.length() > 256) return "/";
        for (int index = 0; index < value.length(); index++) {
            char current = value.charAt(index);
            if (Character.isISOControl(current) || current == ';') return "/";
        }
        return value;
    }

    /**
     * True if any stored cookie is unexpired; it cannot tell whether the server still honors it.
     */
    public final boolean hasValidSession() {
        synchronized (lock) {
            List<HttpCookie> cookies = cookieManager.getCookieStore().getCookies();
            for (HttpCookie cookie : cookies) {
                if (cookie != null && !cookie.hasExpired()) {
                    return true;
                }
            }
            return false;
        }
    }

    public final String getPlayUrl(String slug, String token) {
        try (NetworkUtils.DeadlineScope scope = NetworkUtils.open(30000L)) {
            // Runs inside a 30 second deadline scope, and every exception from the bounded call
            // becomes the same play-address error.
            return (String) NetworkUtils.runBounded(new RequestCallable3(this, slug, token, 2));
        } catch (Exception ignored) {
            throw new VBusNetworkException("未获取到声音巴士播放地址");
        }
    }

    /**
     * Requires a usable session and sends the token as a header on a GET; a non-2xx status raises
     * the descriptor's own message.
     */
    public final String getPersonalContent(PersonalContent.RequestDescriptor descriptor, VBusAccountHelper.AccountSession session) {
        if (descriptor == null) throw new VBusNetworkException("声音巴士个人内容请求不可用");
        requireLogin(session);
        VBusNetworkResponse response = sendGet(30000, descriptor.url, session.token);
        if (!response.isSuccess()) {
            throw new VBusNetworkException(descriptor.errorMessage);
        }
        return response.body;
    }

    /**
     * Local uploads are refused here because they must go through uploadAudio with a file body.
     */
    public final String executeRequest(AudioService.RequestDescriptor descriptor, VBusAccountHelper.AccountSession session) {
        if (descriptor == null || descriptor.localUpload) throw new VBusNetworkException("声音巴士操作请求不可用");
        VBusNetworkResponse response;
        // Only an exact "GET" takes the query path; every other method is sent as a form POST,
        // where postForm checks the login itself.
        if ("GET".equals(descriptor.method)) {
            requireLogin(session);
            response = sendGet(30000, descriptor.url, session.token);
        } else {
            response = postForm(descriptor.url, descriptor.params, session);
        }
        if (!response.isSuccess()) {
            throw new VBusNetworkException(descriptor.failureMessage);
        }
        return response.body;
    }

    /**
     * Returns the server's response even when its status is not 2xx; only cancellation, stream
     * failures and connection errors raise exceptions.
     */
    public final VBusNetworkResponse uploadAudio(
            AudioService.RequestDescriptor descriptor,
            VBusAccountHelper.AccountSession session,
            AudioUploads.PreparedUpload upload,
            AudioUploads.UploadCancelToken cancelToken,
            AudioUploads.ProgressListener progressListener) throws AudioUploads.UploadFailedException {
        requireLogin(session);
        if (descriptor == null || !descriptor.localUpload) {
            throw new VBusNetworkException("音频上传信息不完整");
        }
        // Cancellation is checked before building, after connecting and again before streaming, so
        // a cancel at any point stops before more work starts.
        if (cancelToken != null && cancelToken.isCancelled()) {
            throw notifyCancelled(progressListener, upload.size);
        }
        URL url = parseUrl(descriptor.url);
        // The prefix plus 32 hex digits gives a 44 character boundary, within the 70 allowed by
        // validateBoundary.
        String boundary = "JalneViaVBus" + UUID.randomUUID().toString().replace("-", "");
        // Copies the descriptor's fields so adding file_hash and token never changes the caller's
        // map, and insertion order fixes the part order.
        LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>(descriptor.params);
        fields.put("file_hash", upload.displayName);
        fields.put("token", session.token);
        // Built outside the lock, so a bad field name or length fails without holding other
        // requests up.
        AudioUploads.MultipartPlan plan = buildMultipartPlan(boundary, fields, "upload_file", upload);
        synchronized (lock) {
            HttpURLConnection connection = null;
            try {
                if (cancelToken != null && cancelToken.isCancelled()) {
                    throw notifyCancelled(progressListener, upload.size);
                }
                // 1800000 ms is a 30 minute connect and read timeout, sized for large files.
                connection = openConnection(url, 1800000);
                // Attaching the handle lets a cancel from another thread reach this connection
                // while streaming blocks.
                if (cancelToken != null) {
                    cancelToken.attach(new ConnectionHandle(connection));
                }
                configurePost(connection, "multipart/form-data; boundary=" + boundary, 1800000);
                // plan.length must equal the prefix, file and suffix bytes exactly, or the
                // connection rejects the write.
                connection.setFixedLengthStreamingMode(plan.length);
                applyCookies(connection, url);
                if (cancelToken != null && cancelToken.isCancelled()) {
                    throw notifyCancelled(progressListener, upload.size);
                }
                OutputStream output = connection.getOutputStream();
                try {
                    // The listener gets progress updates while bytes are copied.
                    AudioUploads.streamUpload(output, plan, upload, cancelToken, progressListener);
                    output.flush();
                } finally {
                    try { output.close(); } catch (Exception ignored) {}
                }
                // The final "complete" report is posted only after the reply is read, so it
                // reflects the server answer rather than just the last byte sent.
                VBusNetworkResponse response = readResponse(connection, url);
                if (progressListener != null) {
                    AudioUploads.UploadProgress progress =
                            new AudioUploads.UploadProgress(upload.size, upload.size, "complete");
                    ListenerBinding relay = (ListenerBinding) progressListener;
                    relay.activity.runOnUiThread(new ProgressUpdateRunnable(relay, progress));
                }
                return response;
            } catch (AudioUploads.UploadCancelledException e) {
                throw e;
            } catch (AudioUploads.UploadFailedException e) {
                throw e;
            } catch (Exception e) {
                // A failure caused by cancelling, such as a closed connection, is reported as a
                // cancel and not as an upload failure.
                if (cancelToken != null && cancelToken.isCancelled()) {
                    throw notifyCancelled(progressListener, upload.size);
                }
                throw new VBusNetworkException(descriptor.failureMessage);
            } finally {
                // Detaching under the token's monitor stops a later cancel from touching a
                // connection already disconnected.
                if (cancelToken != null) {
                    synchronized (cancelToken) {
                        cancelToken.target = null;
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Lays out each text field as its own part, then the file part header, as a prefix; the file
     * bytes are streamed between prefix and suffix.
     */
    private static AudioUploads.MultipartPlan buildMultipartPlan(
            String boundary,
            LinkedHashMap<String, String> fields,
            String fileField,
            AudioUploads.PreparedUpload upload) {
        validateBoundary(boundary);
        String fileFieldName = AudioUploads.validateFieldName(fileField);
        ByteArrayOutputStream prefix = new ByteArrayOutputStream();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            String name = AudioUploads.validateFieldName(field.getKey());
            AudioUploads.writeUtf8(prefix, "--" + boundary + "\r\n");
            AudioUploads.writeUtf8(prefix, "Content-Disposition: form-data; name=\"" + name + "\"\r\n");
            AudioUploads.writeUtf8(prefix, "Content-Type: text/plain; charset=UTF-8\r\n\r\n");
            AudioUploads.writeUtf8(prefix, field.getValue() == null ? "" : field.getValue());
            AudioUploads.writeUtf8(prefix, "\r\n");
        }
        // Field values are written as is, while field names, the file field name and the boundary
        // are validated first.
        AudioUploads.writeUtf8(prefix, "--" + boundary + "\r\n");
        AudioUploads.writeUtf8(prefix, ai.onnxruntime.a_2.h(new StringBuilder("Content-Disposition: form-data; name=\"")
                .append(AudioUploads.validateFieldName(fileFieldName))
                .append("\"; filename=\""), upload.remoteName, "\"") + "\r\n");
        AudioUploads.writeUtf8(prefix, "Content-Type: " + upload.mimeType + "\r\n\r\n");
        // The closing delimiter ends with "--", which marks the last part.
        byte[] suffix = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII);
        long length = prefix.size();
        // Checks the total fits in a long before adding: with a 1000 byte prefix, a file size of
        // Long.MAX_VALUE - 500 fails the second test, since Long.MAX_VALUE - 1000 is smaller.
        if (length < 0 || upload.size < 0 || suffix.length < 0
                || Long.MAX_VALUE - length < upload.size
                || Long.MAX_VALUE - length - upload.size < suffix.length) {
            throw new AudioUploads.AudioValidationException("音频上传长度不可用");
        }
        length += upload.size;
        length += suffix.length;
        return new AudioUploads.MultipartPlan("multipart/form-data; boundary=" + validateBoundary(boundary),
                upload.mimeType, upload.remoteName, upload.size, prefix.toByteArray(), suffix, length);
    }

    /**
     * Allows 1 to 70 characters from letters, digits, '.', '_' and '-', inside the multipart
     * boundary length limit and free of quotes or spaces.
     */
    private static String validateBoundary(String value) {
        String boundary = value == null ? "" : value;
        if (!boundary.matches("[A-Za-z0-9._-]{1,70}")) {
            throw new AudioUploads.AudioValidationException("上传边界标识不可用");
        }
        return boundary;
    }

    /**
     * Throws the login-required error for a null session or one that reports itself unusable.
     */
    public static void requireLogin(VBusAccountHelper.AccountSession session) {
        if (session == null || !session.isUsable()) {
            throw new VBusNetworkException("请先登录声音巴士账号");
        }
    }

    /**
     * Sends a url-encoded POST with the session token appended as the last field, and returns the
     * response for any status.
     */
    public final VBusNetworkResponse postForm(String endpoint, Map<String, String> source, VBusAccountHelper.AccountSession session) {
        requireLogin(session);
        URL url = parseUrl(endpoint);
        LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
        if (source != null) {
            values.putAll(source);
        }
        // A caller-supplied token is refused so the session token is never replaced or sent twice.
        if (values.containsKey("token")) {
            throw new VBusNetworkException("声音巴士请求参数不可用");
        }
        values.put("token", session.token);
        byte[] body;
        try {
            StringBuilder encoded = new StringBuilder();
            for (Map.Entry<String, String> entry : values.entrySet()) {
                String key = entry.getKey() == null ? "" : entry.getKey();
                // Keys are limited to 1 to 64 characters from letters, digits, '_', '.' and '-';
                // values may hold anything and are URL-encoded.
                if (!key.matches("[A-Za-z0-9_.-]{1,64}")) {
                    throw new VBusNetworkException("声音巴士请求参数不可用");
                }
                if (encoded.length() > 0) {
                    encoded.append('&');
                }
                encoded.append(URLEncoder.encode(key, "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
            // Encoding happens before the lock is taken, so a bad key fails without blocking other
            // requests.
            body = encoded.toString().getBytes(StandardCharsets.UTF_8);
        } catch (VBusNetworkException e) {
            throw e;
        } catch (Exception e) {
            throw new VBusNetworkException("声音巴士请求暂时无法准备");
        }
        synchronized (lock) {
            HttpURLConnection connection = null;
            try {
                connection = openConnection(url, 30000);
                configurePost(connection, "application/x-www-form-urlencoded; charset=UTF-8", 30000);
                connection.setFixedLengthStreamingMode(body.length);
                applyCookies(connection, url);
                OutputStream output = connection.getOutputStream();
                try {
                    output.write(body);
                    output.flush();
                } finally {
                    output.close();
                }
                return readResponse(connection, url);
            } catch (VBusNetworkException e) {
                throw e;
            } catch (Exception e) {
                throw new VBusNetworkException("声音巴士连接失败，请检查网络后重试");
            } finally {
                // The encoded body, which holds the token, is zero-filled whether the send
                // succeeds or fails.
                Arrays.fill(body, (byte) 0);
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Returns the response for any status; callers decide on success.
     */
    public final VBusNetworkResponse sendGet(int readTimeoutMs, String endpoint, String token) {
        // The route is read once, before the lock, so the same host gets the begin, track and
        // release calls even if the active route changes meanwhile.
        MainActivity.ReaderHost routeSnapshot = MainActivity.ApiClient.activeRoute.get();
        URL url = parseUrl(endpoint);
        synchronized (lock) {
            HttpURLConnection connection = null;
            try {
                // beginRequest runs first, and releaseConnection runs in finally with the
                // connection, which is null if opening failed.
                if (routeSnapshot != null) routeSnapshot.beginRequest();
                connection = openConnection(url, readTimeoutMs);
                if (routeSnapshot != null) routeSnapshot.trackConnection(connection);
                connection.setRequestMethod("GET");
                String safeToken = token == null ? "" : token;
                // An empty or null token sends no header, so the request relies on cookies alone.
                if (safeToken.length() > 0) {
                    connection.setRequestProperty("X-VBus-Token", safeToken);
                }
                applyCookies(connection, url);
                return readResponse(connection, url);
            } catch (Exception e) {
                throw new VBusNetworkException("声音巴士连接失败，请检查网络后重试");
            } finally {
                if (routeSnapshot != null) routeSnapshot.releaseConnection(connection);
                if (connection != null) connection.disconnect();
            }
        }
    }

    /**
     * Cookies from the reply are stored before the body is read, so Set-Cookie from an error reply
     * is kept as well.
     */
    public final VBusNetworkResponse readResponse(HttpURLConnection connection, URL url) {
        InputStream input = null;
        try {
            int status = connection.getResponseCode();
            Map<String, List<String>> headers = connection.getHeaderFields();
            try {
                // A cookie that cannot be stored is ignored and the body is still returned.
                cookieManager.put(url.toURI(), headers == null ? Collections.<String, List<String>>emptyMap() : headers);
            } catch (Exception ignored) {
            }
            // Error statuses read the error stream, which can be null; readBody turns null into an
            // empty body.
            input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new VBusNetworkResponse(status, readBody(input));
        } catch (IOException e) {
            throw sneakyThrow(e);
        } finally {
            if (input != null) {
                try { input.close(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Reads the whole stream as UTF-8 in 8192 byte chunks and stops at 2 MiB (2097152 bytes).
     */
    public static String readBody(InputStream input) throws IOException {
        if (input == null) return "";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        while (true) {
            // NetworkUtils.checkCurrent is called on both sides of each blocking read.
            NetworkUtils.checkCurrent();
            read = input.read(chunk);
            NetworkUtils.checkCurrent();
            if (read < 0) break;
            // A zero-byte read loops again instead of being treated as end of stream.
            if (read == 0) continue;
            // Comparing against 2097152 - read avoids overflow: with 2093056 bytes held and 8192
            // just read, 2093056 > 2088960, so the read that would pass the cap throws before
            // writing.
            if (body.size() > 2097152 - read) {
                throw new VBusNetworkException("声音巴士返回的数据过大");
            }
            body.write(chunk, 0, read);
        }
        return body.toString("UTF-8");
    }

    public static HttpURLConnection openConnection(URL url, int readTimeoutMs) {
        try {
            // vbus.cc goes where the jalnevia.server setting points (unset: vbus.cc itself).
            HttpURLConnection connection = (HttpURLConnection) new URL(Nat64MirrorUtils.map(url.toString())).openConnection();
            // Timeouts under one second are raised to 1000 ms; the same value serves as connect
            // and read timeout.
            int timeout = Math.max(1000, readTimeoutMs);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            // A 3xx reply comes back as is and fails isSuccess instead of being followed to
            // another host.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("User-Agent", "JalneVia-Android-VBus");
            connection.setRequestProperty("Accept", "application/json,text/plain,*/*");
            connection.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9");
            // Each request uses a fresh connection, which callers also disconnect in finally.
            connection.setRequestProperty("Connection", "close");
            return connection;
        } catch (RuntimeException rethrow) {
            throw rethrow;
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public final String toString() {
        return "VBusNetworkClient{authenticatedSession=<redacted>}";
    }

    /**
     * Maps every invalid or disallowed endpoint, including null, to the same request-address
     * error.
     */
    public final URL parseUrl(String endpoint) {
        try {
            URI uri = new URI(endpoint == null ? "" : endpoint);
            if (!isAllowedApiUri(uri)) {
                throw new VBusNetworkException("声音巴士请求地址不可用");
            }
            return uri.toURL();
        } catch (VBusNetworkException e) {
            throw e;
        } catch (Exception ignored) {
            throw new VBusNetworkException("声音巴士请求地址不可用");
        }
    }

    /**
     * Accepts only https to vbus.cc on the default port, without user info or fragment, under
     * /api/v1/, and with no token-like query key.
     */
    public static boolean isAllowedApiUri(URI uri) {
        String scheme = uri.getScheme() == null ? "" : uri.getScheme();
        String host = uri.getHost() == null ? "" : uri.getHost();
        String path = uri.getPath() == null ? "" : uri.getPath();
        String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
        if (!"https".equalsIgnoreCase(scheme) || !"vbus.cc".equalsIgnoreCase(host)
                || (uri.getPort() != -1 && uri.getPort() != 443)
                || (uri.getUserInfo() != null && uri.getUserInfo().length() > 0)
                || (uri.getRawFragment() != null && uri.getRawFragment().length() > 0)) {
            return false;
        }
        if (!path.startsWith("/api/v1/")) {
            return false;
        }
        if (query.length() == 0) return true;
        // Keys are URL-decoded and compared ignoring case, so "%74oken=x" and "TOKEN=x" are
        // rejected as well as "token=x"; a key that cannot be decoded is checked raw.
        for (String piece : query.split("&")) {
            int equals = piece.indexOf('=');
            String rawKey = equals >= 0 ? piece.substring(0, equals) : piece;
            try {
                rawKey = URLDecoder.decode(rawKey, "UTF-8");
            } catch (Exception ignored) {
            }
            if ("token".equalsIgnoreCase(rawKey)
                    || "user_token".equalsIgnoreCase(rawKey)
                    || "usertoken".equalsIgnoreCase(rawKey)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The CookieManager returns header names with cookie lists, and each list is joined with "; "
     * into a single request header.
     */
    public final void applyCookies(HttpURLConnection connection, URL url) {
        try {
            Map<String, List<String>> headers = cookieManager.get(url.toURI(), Collections.<String, List<String>>emptyMap());
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                if (header.getKey() == null || header.getValue() == null) {
                    continue;
                }
                StringBuilder cookies = new StringBuilder();
                for (String cookie : header.getValue()) {
                    if (cookie == null || cookie.length() == 0) {
                        continue;
                    }
                    if (cookies.length() > 0) {
                        cookies.append("; ");
                    }
                    cookies.append(cookie);
                }
                if (cookies.length() > 0) {
                    // Setting rather than adding the property replaces any earlier value under the
                    // same header name.
                    connection.setRequestProperty(header.getKey(), cookies.toString());
                }
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Leaves the client logged out locally; only the cookie store is touched.
     */
    public final void clearCookies() {
        synchronized (lock) {
            cookieManager.getCookieStore().removeAll();
        }
    }

    /**
     * Sets both timeouts again with the same one second floor used by openConnection.
     */
    public static void configurePost(HttpURLConnection connection, String contentType, int readTimeoutMs) {
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(Math.max(1000, readTimeoutMs));
            connection.setReadTimeout(Math.max(1000, readTimeoutMs));
            connection.setRequestProperty("Content-Type", contentType);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns rather than throws the exception so callers can write "throw notifyCancelled(...)",
     * which ends their flow; progress reports 0 of byteSize as "cancelled".
     */
    public static AudioUploads.UploadCancelledException notifyCancelled(AudioUploads.ProgressListener listener, long byteSize) {
        if (listener != null) {
            AudioUploads.UploadProgress progress = new AudioUploads.UploadProgress(0L, byteSize, "cancelled");
            ListenerBinding relay = (ListenerBinding) listener;
            relay.activity.runOnUiThread(new ProgressUpdateRunnable(relay, progress));
        }
        return new AudioUploads.UploadCancelledException();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased at runtime, so the cast does nothing and the original exception is thrown
        // unchanged; the RuntimeException return type lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }

    /**
     * Holds one reply's status and body; toString leaves the body out.
     */
    public static final class VBusNetworkResponse {
        public final int statusCode;
        public final String body;

        public VBusNetworkResponse(int statusCode, String body) {
            // A negative status, as getResponseCode gives for an invalid HTTP reply, becomes 0 and
            // so never counts as success.
            this.statusCode = Math.max(0, statusCode);
            this.body = body == null ? "" : body;
        }

        /**
         * Only 200 to 299 counts as success, so redirects and errors fail.
         */
        public final boolean isSuccess() {
            return statusCode >= 200 && statusCode <= 299;
        }

        @Override
        public final String toString() {
            return "VBusNetworkResponse{status=" + statusCode + ", body=<redacted>}";
        }
    }

    public static final class VBusNetworkException extends RuntimeException {
        public VBusNetworkException(String message) {
            // A null message falls back to a generic network-unavailable text, so every instance
            // has a message to show.
            super(message == null ? "声音巴士网络暂时不可用" : message);
        }
    }
}
