import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;
import android.content.Context;
import android.util.Log;
import android.widget.TextView;
import java.util.ArrayList;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import org.json.JSONArray;
import java.util.HashMap;
import java.util.Map;
import android.view.KeyEvent;

    // ---- Core shared members: the API client, its errors and the small helpers most files use.

    /** A task found its page, account or request stale and stops without a result. */
    public static class ApiException extends Exception {
        public ApiException() {
            super("请求已失效");
        }

        public ApiException(String message) {
            super(message);
        }
    }

    /**
     * The account changed while a flow ran; the flow is abandoned. It is a kind of ApiException
     * (a stale task), so code that stops on ApiException stops on it too.
     */
    public static final class RequestException extends ApiException {
        public RequestException() {
            super("账号已变化");
        }

        public RequestException(String message) {
            super(message);
        }
    }

    /**
     * A cancellable request handle: it tracks the connection a request has open so that cancel()
     * can break it from another thread, and lets long work check whether it should stop.
     */
    public static class ReaderHost {
        public final Object hostLock = new Object();
        public volatile boolean cancelled;
        public volatile long lastActive = System.currentTimeMillis();
        public int activeRequests;
        public HttpURLConnection connection;

        public void beginRequest() throws IOException {
            throwIfCancelled();
            synchronized (hostLock) {
                activeRequests++;
            }
            markActive();
        }

        public void trackConnection(HttpURLConnection conn) throws IOException {
            synchronized (hostLock) {
                connection = conn;
            }
            // A cancel that came in between begin and track still breaks the connection.
            if (cancelled) {
                if (conn != null) conn.disconnect();
                throw new IOException("请求已取消");
            }
        }

        public void releaseConnection(HttpURLConnection conn) {
            synchronized (hostLock) {
                if (connection == conn) connection = null;
                if (activeRequests > 0) activeRequests--;
            }
        }

        /** Called before each read of a response; subclasses add their own limits. */
        public void read() throws IOException {
            throwIfCancelled();
            markActive();
        }

        public void markActive() {
            lastActive = System.currentTimeMillis();
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
            pollOnce();
        }

        /** Breaks the open connection, if any, so that a blocked read returns at once. */
        public void pollOnce() {
            HttpURLConnection conn;
            synchronized (hostLock) {
                conn = connection;
                connection = null;
            }
            if (conn != null) conn.disconnect();
        }

        public void throwIfCancelled() throws IOException {
            if (cancelled) throw new IOException("请求已取消");
        }

        public void checkCancelled() throws IOException {
            throwIfCancelled();
        }

        public void ensureActive() throws IOException {
            throwIfCancelled();
        }
    }

    /** Hears the text a music-service query answered (ApiClient.fetch). */
    public interface ApiCallback {
        void onResponse(String text);
    }

    /** The client of the app's own API server. */
    public static final class ApiClient {
        public static final String TAG = "ApiClient";
        public static final String BASE_URL = "https://203.0.113.10/app_api/public/index.php";
        public static final String baseUrl = BASE_URL;
        public static final String apiBase = BASE_URL;
        /** The request handle of the current worker thread; requests made on it can be cancelled. */
        public static final ThreadLocal<ReaderHost> activeRoute = new ThreadLocal<>();

        private ApiClient() {
        }

        /** An HTTP failure, with the status the server answered. */
        public static class HttpException extends IOException {
            public final int statusCode;
            /** The wait the server asked for (Retry-After, in seconds); 0 when it gave none. */
            public long retryAfterSeconds;

            public HttpException(int statusCode, String message) {
                super(message);
                this.statusCode = statusCode;
            }
        }

        /** An error the API reported: HTTP status, its error code and its message for the user. */
        public static final class ApiException extends HttpException {
            public final int status;
            public final int httpStatus;
            public final String code;
            public final String errorCode;
            /** What the server asks the app to do about the error (e.g. sign out); "" for nothing. */
            public String action = "";
            /** How many attempts the failed call took. */
            public int attempts = 1;

            public ApiException(int status, String code, String message) {
                super(status, message);
                this.status = status;
                this.httpStatus = status;
                this.code = code == null ? "" : code;
                this.errorCode = this.code;
            }
        }

        /** A full URL for a path of the API: absolute URLs stay, "/api/x" and "x" go under the base. */
        public static String apiUrl(String path) {
            String p = path == null ? "" : path.trim();
            if (p.startsWith("http://") || p.startsWith("https://")) return p;
            if (p.startsWith("/")) return BASE_URL + p;
            return BASE_URL + "/api/" + p;
        }

        /** Calls the API and returns its JSON answer; timeout in seconds. */
        public static JSONObject request(String method, String path, JSONObject body, String token, int timeoutSeconds)
                throws IOException, JSONException {
            return call(method, apiUrl(path), body, token, timeoutSeconds * 1000, activeRoute.get());
        }

        /** The same call, on a request handle that can cancel it. */
        public static JSONObject request(int timeoutSeconds, ReaderHost owner, String method, String path, String token,
                JSONObject body) throws IOException, JSONException {
            return call(method, apiUrl(path), body, token, timeoutSeconds * 1000, owner);
        }

        public static JSONObject execute(int timeoutSeconds, ReaderHost owner, String method, String path, String token,
                JSONObject body) throws IOException, JSONException {
            return request(timeoutSeconds, owner, method, path, token, body);
        }

        /** A POST with the user's session to a path under /api/. */
        public static JSONObject request(String token, String path, JSONObject body) throws IOException, JSONException {
            return request("POST", path, body, token, 20);
        }

        public static JSONObject send(String method, String path, JSONObject body, String token, int timeoutSeconds)
                throws IOException, JSONException {
            return request(method, path, body, token, timeoutSeconds);
        }

        public static JSONObject fetchJson(String method, String path, JSONObject body, String token, int timeoutSeconds)
                throws IOException, JSONException {
            return request(method, path, body, token, timeoutSeconds);
        }

        /** A call named by its purpose; the name goes into the diagnostic line of a failure. */
        public static JSONObject requestJson(String purpose, String method, String path, JSONObject body, String token,
                int timeoutSeconds) throws IOException, JSONException {
            try {
                return request(method, path, body, token, timeoutSeconds);
            } catch (IOException e) {
                android.util.Log.w(TAG, purpose + " failed: " + e.getMessage());
                throw e;
            }
        }

        /** A POST of a JSON body to a full address; timeout in milliseconds. */
        public static JSONObject postJson(String url, JSONObject body, String token, int timeoutMs)
                throws IOException, JSONException {
            return call("POST", url, body, token, timeoutMs, activeRoute.get());
        }

        /** A POST with the user's session to a path under /api/, e.g. "vip-transfer/preview". */
        public static JSONObject postJson(String token, String path, JSONObject body) throws IOException, JSONException {
            return request("POST", path, body, token, 20);
        }

        /** A GET with the user's session to a path under /api/, with the params as query string. */
        public static JSONObject getJson(String token, String path, JSONObject params) throws IOException, JSONException {
            String url = apiUrl(path);
            if (params != null) {
                Iterator<String> keys = params.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    url = withParam(url, key, params.optString(key));
                }
            }
            return request("GET", url, null, token, 20);
        }

        /**
         * One JSON call: the URL goes through the mirror mapping, the session goes in the
         * Authorization header, and an error status or "ok": false becomes an ApiException with
         * the server's code and message.
         */
        public static JSONObject call(String method, String url, JSONObject body, String token, int timeoutMs,
                ReaderHost owner) throws IOException, JSONException {
            if (owner != null) owner.beginRequest();
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(Nat64MirrorUtils.map(url)).openConnection();
                if (owner != null) owner.trackConnection(conn);
                int timeout = Math.max(1000, timeoutMs);
                conn.setConnectTimeout(Math.min(timeout, 15000));
                conn.setReadTimeout(timeout);
                conn.setUseCaches(false);
                conn.setRequestMethod(method == null ? "GET" : method.toUpperCase(Locale.ROOT));
                conn.setRequestProperty("Accept", "application/json");
                String session = token == null ? "" : token.trim();
                if (!session.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + session);
                if (body != null) {
                    byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    // Not in streaming mode: there the JDK's HttpURLConnection drops the body of a
                    // 401, and with it the server's code and message (a wrong password, an ended session).
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(data);
                    }
                }
                int status = conn.getResponseCode();
                long retryAfter = parseRetryAfter(conn.getHeaderField("Retry-After"));
                InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
                String text = in == null ? "" : new String(readAll(in, 16 * 1024 * 1024, owner), StandardCharsets.UTF_8);
                JSONObject json;
                try {
                    json = new JSONObject(text.isEmpty() ? "{}" : text);
                } catch (JSONException e) {
                    if (status >= 400) {
                        HttpException failure = new HttpException(status, "服务器暂时不可用（HTTP " + status + "）");
                        failure.retryAfterSeconds = retryAfter;
                        throw failure;
                    }
                    throw new IOException("服务器返回格式不正确");
                }
                if (status >= 400 || (json.has("ok") && !json.optBoolean("ok"))) {
                    String code = json.optString("error", status >= 400 ? "http_" + status : "request_failed");
                    String message = json.optString("message", "");
                    if (message.isEmpty()) message = "请求失败（" + (status >= 400 ? "HTTP " + status : code) + "）";
                    ApiException failure = new ApiException(status >= 400 ? status : 400, code, message);
                    failure.retryAfterSeconds = Math.max(retryAfter, json.optLong("retryAfter", 0L));
                    failure.action = json.optString("action", "");
                    throw failure;
                }
                return json;
            } finally {
                if (owner != null) owner.releaseConnection(conn);
                if (conn != null) conn.disconnect();
            }
        }

        /** Reads a whole stream, at most maxBytes; a longer body is refused. */
        public static byte[] readAll(InputStream in, int maxBytes, ReaderHost owner) throws IOException {
            try (InputStream input = in) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int n;
                while (true) {
                    if (owner != null) owner.read();
                    n = input.read(chunk);
                    if (n < 0) break;
                    if (out.size() + n > maxBytes) throw new IOException("响应内容过大");
                    out.write(chunk, 0, n);
                }
                return out.toByteArray();
            }
        }

        /** Downloads a file of at most maxBytes; timeout in seconds. */
        public static byte[] fetchBytes(int timeoutSeconds, int maxBytes, String url) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(Nat64MirrorUtils.map(url)).openConnection();
            try {
                conn.setConnectTimeout(Math.min(timeoutSeconds * 1000, 15000));
                conn.setReadTimeout(timeoutSeconds * 1000);
                conn.setInstanceFollowRedirects(true);
                int status = conn.getResponseCode();
                if (status != 200) throw new HttpException(status, "下载失败（HTTP " + status + "）");
                return readAll(conn.getInputStream(), maxBytes, activeRoute.get());
            } finally {
                conn.disconnect();
            }
        }

        /**
         * Where a song offers the quality code resolution (ResolutionComparator): the 1-based place
         * of the first of its qualityOptions asking for that qn (the play address's "qn", as
         * PlaylistApi builds the options), so a song offering it earlier ranks first; 0 when it
         * does not offer it (or no song).
         */
        public static int matchRank(int resolution, SongInfo song) {
            if (song == null) return 0;
            String wanted = String.valueOf(resolution);
            for (int i = 0; i < song.qualityOptions.size(); i++) {
                if (wanted.equals(queryParam(song.qualityOptions.get(i).url, "qn"))) return i + 1;
            }
            return 0;
        }

        /** Reads a text resource (e.g. an m3u8 playlist), with a cookie where one is given. */
        public static String fetchText(String url, String cookie) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(Nat64MirrorUtils.map(url)).openConnection();
            try {
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(20000);
                if (cookie != null && !cookie.isEmpty()) conn.setRequestProperty("Cookie", cookie);
                int status = conn.getResponseCode();
                if (status >= 400) throw new HttpException(status, "读取失败（HTTP " + status + "）");
                return new String(readAll(conn.getInputStream(), 8 * 1024 * 1024, activeRoute.get()), StandardCharsets.UTF_8);
            } finally {
                conn.disconnect();
            }
        }

        /** The message to show for a failure: the server's own message, or the fallback. */
        public static String describeError(String fallback, Throwable error) {
            if (error instanceof ApiException) {
                String message = error.getMessage();
                if (message != null && !message.trim().isEmpty()) return message.trim();
            }
            if (error instanceof SocketTimeoutException) return "网络连接超时，请稍后重试。";
            if (error instanceof UnknownHostException || error instanceof ConnectException) {
                return "网络连接失败，请检查网络后重试。";
            }
            return fallback;
        }

        public static String errorMessage(String fallback, Throwable error) {
            return describeError(fallback, error);
        }

        public static String errorText(String fallback, Throwable error) {
            return describeError(fallback, error);
        }

        /** Copies the device and client fields into a request body; the body's own keys win. */
        public static void mergeClientInfo(JSONObject body, JSONObject info) throws JSONException {
            if (body == null || info == null) return;
            Iterator<String> keys = info.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!body.has(key)) body.put(key, info.get(key));
            }
        }

        public static void putClientInfo(JSONObject body, JSONObject info) throws JSONException {
            mergeClientInfo(body, info);
        }

        public static void appendClientInfo(JSONObject body, JSONObject info) throws JSONException {
            mergeClientInfo(body, info);
        }

        public static void putDeviceInfo(JSONObject body, JSONObject info) throws JSONException {
            mergeClientInfo(body, info);
        }

        public static void attachDeviceInfo(JSONObject body, JSONObject info) throws JSONException {
            mergeClientInfo(body, info);
        }

        /** The decoded value of a query parameter, or "" when the URL has none. */
        public static String queryParam(String url, String name) {
            String value = queryParameter(url, name);
            return value == null ? "" : value;
        }

        public static String getQueryParam(String url, String name) {
            return queryParam(url, name);
        }

        public static String getParam(String url, String name) {
            return queryParam(url, name);
        }

        /** The decoded value of a query parameter, or null when the URL has none. */
        public static String queryParameter(String url, String name) {
            if (url == null || name == null) return null;
            int q = url.indexOf('?');
            if (q < 0) return null;
            int hash = url.indexOf('#', q);
            String query = hash < 0 ? url.substring(q + 1) : url.substring(q + 1, hash);
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                if (key.equals(name)) return eq < 0 ? "" : decode(pair.substring(eq + 1));
            }
            return null;
        }

        /** The URL with the parameter set to value: an existing one is replaced, else appended. */
        public static String withParam(String url, String name, String value) {
            String base = url == null ? "" : url;
            String fragment = "";
            int hash = base.indexOf('#');
            if (hash >= 0) {
                fragment = base.substring(hash);
                base = base.substring(0, hash);
            }
            String encoded = encode(name) + "=" + encode(value == null ? "" : value);
            int q = base.indexOf('?');
            if (q < 0) return base + "?" + encoded + fragment;
            StringBuilder out = new StringBuilder(base.substring(0, q + 1));
            boolean replaced = false;
            boolean first = true;
            for (String pair : base.substring(q + 1).split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                String part = pair;
                if (key.equals(name)) {
                    if (replaced) continue;
                    part = encoded;
                    replaced = true;
                }
                if (!first) out.append('&');
                out.append(part);
                first = false;
            }
            if (!replaced) {
                if (!first) out.append('&');
                out.append(encoded);
            }
            return out.append(fragment).toString();
        }

        public static String setQueryParam(String url, String name, String value) {
            return withParam(url, name, value);
        }

        /** A relative reference (e.g. a playlist variant) resolved against the URL it came from. */
        public static String resolveUrl(String base, String relative) {
            try {
                return new URI(base).resolve(relative.trim()).toString();
            } catch (Exception e) {
                return "";
            }
        }

        /** True for an absolute http(s) URL with a host. */
        public static boolean isValidUrl(String url) {
            if (url == null) return false;
            try {
                URI uri = new URI(url.trim());
                String scheme = uri.getScheme();
                return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && uri.getHost() != null;
            } catch (Exception e) {
                return false;
            }
        }

        /** The lower-case host of a URL, or "" when it has none. */
        public static String hostOf(String url) {
            try {
                String host = new URI(url == null ? "" : url.trim()).getHost();
                return host == null ? "" : host.toLowerCase(Locale.ROOT);
            } catch (Exception e) {
                return "";
            }
        }

        /** True for the host of the app's own API (or the mirror that stands in for it). */
        public static boolean isApiHost(String host) {
            if (host == null || host.isEmpty()) return false;
            return host.equalsIgnoreCase(hostOf(BASE_URL)) || Nat64MirrorUtils.isHostBlocked(host);
        }

        /** The first value that is not blank, trimmed; "" when all are blank. */
        public static String firstNonBlank(String... values) {
            if (values == null) return "";
            for (String value : values) {
                if (value != null && !value.trim().isEmpty()) return value.trim();
            }
            return "";
        }

        public static String encode(String value) {
            try {
                return URLEncoder.encode(value == null ? "" : value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }

        public static String decode(String value) {
            try {
                return URLDecoder.decode(value == null ? "" : value, "UTF-8");
            } catch (Exception e) {
                return value == null ? "" : value;
            }
        }

        // Accounts: register, login, session refresh, password reset, profile and devices.

        /**
         * Signs in with phone and password. deviceId names this device's slot; replaceDevice lets
         * the login take a slot that another device holds. The client fields go along.
         */
        public static JSONObject login(String phone, String password, String deviceId, JSONObject clientInfo,
                boolean replaceDevice) throws IOException, JSONException {
            JSONObject body = new JSONObject()
                    .put("phone", phone == null ? "" : phone.trim())
                    .put("password", password == null ? "" : password)
                    .put("deviceId", deviceId == null ? "" : deviceId.trim())
                    .put("replaceDevice", replaceDevice);
            mergeClientInfo(body, clientInfo);
            return request("POST", "/api/login", body, "", 20);
        }

        /** Creates an account; the SMS code proves the phone. */
        public static JSONObject register(String nickname, String password, String phone, String code, String gender,
                JSONObject clientInfo) throws IOException, JSONException {
            JSONObject body = new JSONObject()
                    .put("nickname", nickname == null ? "" : nickname.trim())
                    .put("password", password == null ? "" : password)
                    .put("phone", phone == null ? "" : phone.trim())
                    .put("code", code == null ? "" : code.trim())
                    .put("gender", gender == null ? "" : gender.trim());
            mergeClientInfo(body, clientInfo);
            return request("POST", "/api/register", body, "", 20);
        }

        /**
         * Sets a new password with the SMS code sent by /api/password-reset-code/send (its caller,
         * PasswordResetTask, hands phone, code and new password in this order).
         */
        public static JSONObject resetPassword(String phone, String code, String password) throws IOException, JSONException {
            JSONObject body = new JSONObject()
                    .put("phone", phone == null ? "" : phone.trim())
                    .put("password", password == null ? "" : password)
                    .put("code", code == null ? "" : code.trim());
            return request("POST", "/api/password-reset", body, "", 20);
        }

        /** Trades the refresh token for a new session: token, refreshToken, expiresAt and user. */
        public static JSONObject refreshSession(String refreshToken, JSONObject body) throws IOException, JSONException {
            JSONObject payload = body == null ? new JSONObject() : new JSONObject(body.toString());
            payload.put("refreshToken", refreshToken == null ? "" : refreshToken.trim());
            return request("POST", "/api/token/refresh", payload, "", 20);
        }

        public static JSONObject refreshLogin(String refreshToken, JSONObject body) throws IOException, JSONException {
            return refreshSession(refreshToken, body);
        }

        /** The signed-in account with its membership state, under "user". */
        public static JSONObject fetchAccount(String token) throws IOException, JSONException {
            return request("GET", "/api/account", null, token, 20);
        }

        /** The profile form's data (nickname, gender, revision), under "user". */
        public static JSONObject fetchProfile(String token) throws IOException, JSONException {
            return request("GET", "/api/profile", null, token, 20);
        }

        /** An administrator's view of a user's secondary devices. */
        public static JSONObject fetchSubDevices(long userId, String token, String phone) throws IOException, JSONException {
            return request("POST", "/api/manager/users/secondary-devices", userLookupBody(userId, phone, true), token, 20);
        }

        /** Support chat messages after the given id. */
        public static JSONObject fetchMessages(long afterId, String token) throws IOException, JSONException {
            return request("GET", "/api/chat/messages?afterId=" + Math.max(0L, afterId), null, token, 20);
        }

        /**
         * The target of an administrator action: the user id where known, and the phone. With
         * requireUser a user id must be given; without it the phone must be a full 11-digit number.
         */
        public static JSONObject userLookupBody(long userId, String phone, boolean requireUser) throws JSONException {
            String number = phone == null ? "" : phone.trim();
            if (requireUser && userId <= 0) throw new IllegalArgumentException("目标用户无效，请重新查询。");
            if (!requireUser && !isValidPhone(number)) throw new IllegalArgumentException("请输入完整的11位手机号。");
            if (!number.isEmpty() && !isValidPhone(number)) throw new IllegalArgumentException("手机号格式不正确。");
            JSONObject body = new JSONObject();
            if (userId > 0) body.put("userId", userId);
            if (!number.isEmpty()) body.put("phone", number);
            return body;
        }

        public static JSONObject lookupPhone(long userId, String phone, boolean requireUser) throws JSONException {
            return userLookupBody(userId, phone, requireUser);
        }

        public static JSONObject accountRequest(long userId, String phone, boolean requireUser) throws JSONException {
            return userLookupBody(userId, phone, requireUser);
        }

        public static JSONObject buildUserQuery(long userId, String phone, boolean requireUser) throws JSONException {
            return userLookupBody(userId, phone, requireUser);
        }


        // Music: song identity and the play addresses of the music service.

        /** The music service of the API: "?type=<source>_url&id=..." plays, other types search and list. */
        public static final String MUSIC_API = BASE_URL + "/api/music";

        /** The address of a music-service query such as "type=fanqie_categories&tab=...". */
        public static String buildRequest(String query) {
            String q = query == null ? "" : query.trim();
            while (q.startsWith("?") || q.startsWith("&")) q = q.substring(1);
            return MUSIC_API + "?" + q;
        }

        /** The identity of a song across lists: its source and its first id. */
        public static String songKey(SongInfo song) {
            if (song == null) return "";
            return normalizeSource(song.source) + "|" + firstNonBlank(song.id, song.mid, song.hash, song.key, song.url);
        }

        /** The default play address of a song: the music service's "<source>_url" query. */
        public static String songUrl(SongInfo song) {
            if (song == null) return "";
            String source = normalizeSource(song.source);
            String url = buildRequest("type=" + encode(source + "_url") + "&id=" + encode(firstNonBlank(song.id, song.mid, song.hash)));
            if ("qq".equals(source) && !song.mid.trim().isEmpty()) url = withParam(url, "mid", song.mid.trim());
            if ("kg".equals(source) && !song.hash.trim().isEmpty()) url = withParam(url, "hash", song.hash.trim());
            return url;
        }

        /** The address quality variants are built on (qn and hash are added to it). */
        public static String baseRequestUrl(SongInfo song) {
            return songUrl(song);
        }

        /** The address to play a song at its default quality; "" when it has none. */
        public static String resolveUrl(SongInfo song) {
            if (song == null) return "";
            if (!song.url.trim().isEmpty()) return song.url.trim();
            if (firstNonBlank(song.id, song.mid, song.hash).isEmpty()) return "";
            return songUrl(song);
        }

        /** The id QQ Music plays a quality by: its media id where it has one, else the song id. */
        public static String pickQualityKey(String mediaId, String id) {
            return firstNonBlank(mediaId, id);
        }

        /** The id of an artist's or user's section (for 最新作品). */
        public static String sectionId(SongInfo item) {
            if (item == null) return "";
            if ("user".equals(item.kind)) return firstNonBlank(item.userId, item.id, item.mid);
            return firstNonBlank(item.singerId, item.singerMid, item.id, item.mid);
        }

        /** The artist id of a song, "" when the source gave none. */
        public static String artistId(SongInfo song) {
            return song == null ? "" : firstNonBlank(song.singerId, song.singerMid);
        }

        /** Sources with artist pages. */
        public static boolean hasArtistPage(String source) {
            String s = normalizeSource(source);
            return "wyy".equals(s) || "qq".equals(s) || "kg".equals(s);
        }

        /** The key skip settings are remembered under per album; "" when the item has no album. */
        public static String albumKey(String source, String albumId) {
            String id = albumId == null ? "" : albumId.trim();
            return id.isEmpty() ? "" : normalizeSource(source) + ":" + id;
        }

        /** The user a user-kind list belongs to. */
        public static String sourceParam(SongInfo song) {
            return song == null ? "" : firstNonBlank(song.userId, song.id, song.mid);
        }

        /** One page (1-based) of a list already loaded in full. */
        public static ArrayList<SongInfo> paginate(ArrayList<SongInfo> list, int page, int size) {
            ArrayList<SongInfo> out = new ArrayList<>();
            if (list == null || size <= 0) return out;
            int from = Math.max(0, (Math.max(1, page) - 1) * size);
            for (int i = from; i < list.size() && i < from + size; i++) out.add(list.get(i));
            return out;
        }

        /** The media file extension an address names in its path, with its dot (".mp3"), or "" when it names none. */
        public static String guessExtension(String url) {
            String path;
            try {
                path = new URI(url == null ? "" : url.trim()).getPath();
            } catch (Exception e) {
                path = url == null ? "" : url.replaceAll("[?#].*$", "");
            }
            if (path == null) return "";
            String lower = path.toLowerCase(Locale.US);
            int dot = lower.lastIndexOf('.');
            if (dot < 0 || dot < lower.lastIndexOf('/')) return "";
            String ext = lower.substring(dot + 1);
            return java.util.Arrays.asList("mp3", "m4a", "flac", "aac", "ogg", "opus", "wav", "ape", "mp4").contains(ext) ? "." + ext : "";
        }

        /** Lower-case hex of bytes (digests). */
        public static String bytesToHex(byte[] bytes) {
            StringBuilder out = new StringBuilder(bytes == null ? 0 : bytes.length * 2);
            if (bytes != null) for (byte b : bytes) out.append(String.format(Locale.US, "%02x", b & 0xff));
            return out.toString();
        }


        /**
         * A song or list entry from the music service's JSON: fields are read by their own names
         * (source, id, mid, name or title, singer or artist, album..., resultType), with the given
         * source and result type where the item names none. Songs, programs and episodes are
         * playable unless the item says otherwise.
         */
        public static SongInfo parseSong(JSONObject item, String source, String resultType) {
            SongInfo song = fieldsFromJson(new SongInfo(), item);
            if (song.source.trim().isEmpty()) song.source = source == null ? "" : source;
            song.source = normalizeSource(song.source);
            if (song.resultType.trim().isEmpty()) song.resultType = resultType == null ? "" : resultType;
            if (song.name.isEmpty()) song.name = song.title;
            if (song.title.isEmpty()) song.title = song.name;
            if (song.singer.isEmpty()) song.singer = song.artist;
            if (song.artist.isEmpty()) song.artist = song.singer;
            if (song.key.isEmpty()) song.key = firstNonBlank(song.id, song.mid, song.hash);
            boolean playableKind = java.util.Arrays.asList("song", "program", "episode", "audio", "track", "mv", "video")
                    .contains(song.resultType);
            song.playable = item != null && item.optBoolean("playable", playableKind);
            if (song.playable && song.url.isEmpty() && "song".equals(song.resultType)) song.url = resolveUrl(song);
            // The qualities the site lists for the song, read as a saved song list reads them back.
            if (item != null && item.optJSONArray("qualityOptions") != null && item.has("name")) {
                try {
                    song.qualityOptions.addAll(PlaylistApi.parseSong(new JSONObject(item.toString()).put("source", song.source)).qualityOptions);
                } catch (JSONException ignored) {
                    // An entry PlaylistApi cannot read leaves the song with its default quality.
                }
            }
            return song;
        }

        /** The entries of a search page ("items"), in order. */
        public static ArrayList<SongInfo> parseItems(JSONObject response) {
            ArrayList<SongInfo> out = new ArrayList<>();
            JSONArray items = response == null ? null : response.optJSONArray("items");
            if (items == null) return out;
            String source = response.optString("source", "");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) out.add(parseSong(item, source, "song"));
            }
            return out;
        }

        /**
         * The entries of a music-service list answer ("data", or "items"), one for each raw entry,
         * so callers can tell a complete page by its count.
         */
        public static ArrayList<SongInfo> parseItems(String responseText, String source, String resultType) throws JSONException {
            JSONObject response = new JSONObject(responseText == null || responseText.trim().isEmpty() ? "{}" : responseText);
            JSONArray items = response.optJSONArray("data");
            if (items == null) items = response.optJSONArray("items");
            ArrayList<SongInfo> out = new ArrayList<>();
            if (items == null) return out;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) out.add(parseSong(item, source, resultType));
            }
            return out;
        }


        /**
         * The text of a music-service query. The music lists are read inside page loaders that
         * declare no network exceptions, so a failure comes back as an unchecked exception that
         * keeps the message (and the ApiException as its cause).
         */
        public static String musicText(String url, String cookie) {
            try {
                return fetchText(url, cookie);
            } catch (IOException e) {
                throw new IllegalStateException(describeError("音乐服务暂时不可用，请稍后重试。", e), e);
            }
        }

        /**
         * One page of a music-service list: the query gets page and pagesize added; the answer
         * holds "data" (the entries) and "total" (all entries, 0 when unknown).
         */
        public static TrackListResult fetchListPage(String query, String source, String resultType, int page, int pageSize) {
            int size = pageSize > 0 ? pageSize : 30;
            int pageNo = Math.max(1, page);
            String text = musicText(buildRequest(query + "&page=" + pageNo + "&pagesize=" + size), "");
            try {
                JSONObject response = new JSONObject(text.trim().isEmpty() ? "{}" : text);
                if (response.has("ok") && !response.optBoolean("ok")) {
                    throw new IllegalStateException(response.optString("message", "列表读取失败"),
                            new ApiException(502, response.optString("error", "music_failed"), response.optString("message", "列表读取失败")));
                }
                ArrayList<SongInfo> songs = parseItems(text, source, resultType);
                int total = Math.max(0, response.optInt("total", 0));
                return new TrackListResult(songs, pageNo, total, size, total > 0 ? (total + size - 1) / size : 0, total > 0);
            } catch (JSONException e) {
                throw new IllegalStateException("列表返回格式不正确", e);
            }
        }

        /** Search results of one source: songs, or albums with type "album". */
        public static TrackListResult searchSongs(String keyword, String source, String type, int page, int pageSize) {
            String kind = type == null || type.isEmpty() ? "song" : type;
            return fetchListPage("type=search&source=" + encode(normalizeSource(source)) + "&kind=" + encode(kind)
                    + "&keyword=" + encode(keyword == null ? "" : keyword.trim()), normalizeSource(source), kind, page, pageSize);
        }

        /** Sources whose items are albums of programs (audiobooks, radio), as the favourites sort them. */
        static final java.util.List<String> ALBUM_SOURCES = java.util.Arrays.asList("lanren", "tuu", "fanqie", "qt", "xmla");

        /** Whether a source's search gives items of that kind: "album" for the program sources, "song" for the others. */
        public static boolean isSourceOf(String source, String kind) {
            String s = normalizeSource(source);
            return !s.isEmpty() && ("album".equals(kind) == ALBUM_SOURCES.contains(s));
        }

        /** An artist's (or anchor's) works, found by the artist's name. */
        public static TrackListResult searchArtistSongs(String artist, String source, String type, int page, int pageSize) {
            String kind = type == null || type.isEmpty() ? "song" : type;
            return fetchListPage("type=artist_search&source=" + encode(normalizeSource(source)) + "&kind=" + encode(kind)
                    + "&keyword=" + encode(artist == null ? "" : artist.trim()), normalizeSource(source), kind, page, pageSize);
        }

        /** The songs of a list entry (album, radio, playlist) one page at a time; size 0 takes 30. */
        public static TrackListResult loadSongPage(SongInfo list, int page, int pageSize) {
            if (list == null) return new TrackListResult(page);
            String source = normalizeSource(list.source);
            String kind = firstNonBlank(list.kind, list.resultType, "album");
            return fetchListPage("type=list&source=" + encode(source) + "&kind=" + encode(kind)
                    + "&id=" + encode(firstNonBlank(list.id, list.mid, list.albumId, list.albumMid)), source, "song", page, pageSize);
        }

        /** A list by its id and type (for example a playlist or an album) one page at a time. */
        public static TrackListResult loadTrackList(String source, String listId, String listType, int page, int pageSize) {
            String s = normalizeSource(source);
            return fetchListPage("type=list&source=" + encode(s) + "&kind=" + encode(listType == null ? "" : listType)
                    + "&id=" + encode(listId == null ? "" : listId), s, "song", page, pageSize);
        }

        /** One page of a catalog category with its filter and sort. */
        public static TrackListResult fetchCategoryPage(String categoryId, String filterKey, String sortKey, int page, int pageSize) {
            return fetchListPage("type=category&id=" + encode(categoryId == null ? "" : categoryId)
                    + "&filter=" + encode(filterKey == null ? "" : filterKey)
                    + "&sort=" + encode(sortKey == null ? "" : sortKey), "", "album", page, pageSize);
        }

        /**
         * The raw answer for a section of an artist or user (e.g. their latest songs); it echoes
         * source, kind, section, id, page and pagesize so the caller can check it.
         */
        public static String fetchSectionPage(int page, int pageSize, String kind, String section, String source, String id) {
            return musicText(buildRequest("type=section&source=" + encode(normalizeSource(source)) + "&kind=" + encode(kind == null ? "" : kind)
                    + "&section=" + encode(section == null ? "" : section) + "&id=" + encode(id == null ? "" : id)
                    + "&page=" + page + "&pagesize=" + pageSize), "");
        }

        /** Every entry behind a list address (a music-service query URL). */
        public static ArrayList<SongInfo> fetchSongList(String url, String source, String resultType) {
            try {
                return parseItems(musicText(url, ""), source, resultType);
            } catch (JSONException e) {
                throw new IllegalStateException("列表返回格式不正确", e);
            }
        }

        /** The address of a user's (or artist's) content list; results are cut into pages by the caller. */
        public static String buildUserUrl(int page, int pageSize, String kind, String section, String source, String user) {
            return buildRequest("type=" + encode(kind == null ? "" : kind) + "&source=" + encode(normalizeSource(source))
                    + "&section=" + encode(section == null ? "" : section) + "&id=" + encode(user == null ? "" : user)
                    + "&page=" + Math.max(1, page) + "&pagesize=" + Math.max(1, pageSize));
        }

        /** The lyrics of a song ("" when it has none); cookie is the source account's, if any. */
        public static String fetchLyrics(SongInfo song, String cookie, int timeoutSeconds) throws IOException, JSONException {
            if (song == null) return "";
            String url = buildRequest("type=lyric&source=" + encode(normalizeSource(song.source))
                    + "&id=" + encode(firstNonBlank(song.id, song.mid, song.hash)));
            HttpURLConnection conn = (HttpURLConnection) new URL(Nat64MirrorUtils.map(url)).openConnection();
            try {
                conn.setConnectTimeout(Math.min(timeoutSeconds * 1000, 15000));
                conn.setReadTimeout(Math.max(1000, timeoutSeconds * 1000));
                if (cookie != null && !cookie.isEmpty()) conn.setRequestProperty("Cookie", cookie);
                int status = conn.getResponseCode();
                if (status >= 400) throw new HttpException(status, "歌词读取失败（HTTP " + status + "）");
                String text = new String(readAll(conn.getInputStream(), 2 * 1024 * 1024, activeRoute.get()), StandardCharsets.UTF_8);
                return new JSONObject(text.trim().isEmpty() ? "{}" : text).optString("lyric", "");
            } finally {
                conn.disconnect();
            }
        }


        /**
         * An image or link address as given by a service: protocol-relative ("//host/x") gets
         * https, a path is taken on the music service's host, anything else is kept.
         */
        public static String resolveUrl(String url) {
            String u = url == null ? "" : url.trim();
            if (u.isEmpty() || u.startsWith("data:") || u.startsWith("http://") || u.startsWith("https://")) return u;
            if (u.startsWith("//")) return "https:" + u;
            return resolveUrl(MUSIC_API, u);
        }

        /** True for a music-service play query ("type=<source>_url"), which must be resolved first. */
        public static boolean isMusicPlayQuery(String url) {
            String type = queryParam(url, "type");
            return type.endsWith("_url") && (url.startsWith(MUSIC_API) || url.startsWith(Nat64MirrorUtils.map(MUSIC_API)));
        }

        /**
         * True for an address that is already the media itself: not a music-service play query,
         * nor the app's video play address (it answers JSON naming the stream).
         */
        public static boolean isDirectMediaUrl(String url) {
            return isValidUrl(url) && !isMusicPlayQuery(url.trim()) && !canResolveDirectly(url);
        }

        /**
         * The media address behind a song address: a music-service play query is asked for its
         * "url" (with the source account's cookie, if any); any other address is the media
         * itself. forDownload asks for a file that can be saved rather than a stream.
         */
        public static String resolveUrl(String url, String cookie, boolean forDownload) {
            String u = url == null ? "" : url.trim();
            if (!isMusicPlayQuery(u)) return u;
            String query = forDownload ? withParam(u, "download", "1") : u;
            try {
                JSONObject response = new JSONObject(musicText(query, cookie));
                if (response.has("ok") && !response.optBoolean("ok")) {
                    throw new IllegalStateException(response.optString("message", "播放地址获取失败"),
                            new ApiException(502, response.optString("error", "resolve_failed"), response.optString("message", "播放地址获取失败")));
                }
                String media = response.optString("url", "").trim();
                if (!isValidUrl(media)) throw new IllegalStateException("未获取到播放地址");
                return media;
            } catch (JSONException e) {
                throw new IllegalStateException("播放地址返回格式不正确", e);
            }
        }

        public static String resolveAudioUrl(String url, String cookie, boolean forDownload) {
            return resolveUrl(url, cookie, forDownload);
        }

        /** Retry-After in seconds (only the delta-seconds form is used); 0 when absent. */
        public static long parseRetryAfter(String header) {
            if (header == null) return 0L;
            try {
                return Math.max(0L, Long.parseLong(header.trim()));
            } catch (NumberFormatException e) {
                return 0L;
            }
        }

        /** The first HttpException in a cause chain, or null. */
        public static HttpException httpFailure(Throwable error) {
            for (Throwable t = error; t != null; t = t.getCause() == t ? null : t.getCause()) {
                if (t instanceof HttpException) return (HttpException) t;
            }
            return null;
        }

        /** How long the server asked to wait before trying again, in seconds; 0 when it did not say. */
        public static long retryAfterSeconds(Throwable error) {
            HttpException failure = httpFailure(error);
            return failure == null ? 0L : failure.retryAfterSeconds;
        }

        public static long retryDelaySeconds(Throwable error) {
            return retryAfterSeconds(error);
        }

        /** True when the server refused because of too many requests. */
        public static boolean isRateLimited(Throwable error) {
            HttpException failure = httpFailure(error);
            if (failure == null) return false;
            if (failure.statusCode == 429) return true;
            return failure instanceof ApiException && "rate_limited".equals(((ApiException) failure).code);
        }

        /** True for a refusal that a retry cannot change (a client error other than timeout or rate limit). */
        public static boolean isNonRetryable(Throwable error) {
            HttpException failure = httpFailure(error);
            if (failure == null) return false;
            int status = failure.statusCode;
            return status >= 400 && status < 500 && status != 408 && status != 429;
        }

        /** One AI conversation with its messages before beforeId (0 for the newest). */
        public static JSONObject fetchConversation(long conversationId, long beforeId, String token) throws IOException, JSONException {
            return request("GET", "/api/ai/conversations/" + conversationId + "?beforeId=" + Math.max(0L, beforeId), null,
                    token == null ? "" : token.trim(), 20);
        }

        /** Uploads the diagnostic log text to the given API path with the form's fields. */
        public static JSONObject postDiagnostic(String token, String logText, String path, JSONObject payload)
                throws IOException, JSONException {
            JSONObject body = payload == null ? new JSONObject() : new JSONObject(payload.toString());
            body.put("log", logText == null ? "" : logText);
            return request("POST", path, body, token == null ? "" : token.trim(), 30);
        }

        /** A stream of an HLS master playlist. */
        public static final class Variant {
            public final String url;
            public final long bandwidth;

            public Variant(String url, long bandwidth) {
                this.url = url;
                this.bandwidth = bandwidth;
            }
        }

        /** The variant of a master playlist with the highest bandwidth; url "" when there is none. */
        public static Variant pickVariant(String playlist) {
            Variant best = new Variant("", -1L);
            String[] lines = (playlist == null ? "" : playlist).split("\\r?\\n");
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();
                if (!line.startsWith("#EXT-X-STREAM-INF")) continue;
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?:^|[:,])BANDWIDTH=(\\d+)").matcher(line);
                long bandwidth = m.find() ? Long.parseLong(m.group(1)) : 0L;
                for (int j = i + 1; j < lines.length; j++) {
                    String uri = lines[j].trim();
                    if (uri.isEmpty() || uri.startsWith("#")) continue;
                    if (bandwidth > best.bandwidth) best = new Variant(uri, bandwidth);
                    break;
                }
            }
            return best;
        }

        /** The stream kind of a media address: the server's type when it names one, else from the address. */
        public static String resolveMediaType(String type, String url) {
            String t = type == null ? "" : type.trim().toLowerCase(Locale.US);
            if (!t.isEmpty()) return "m3u8".equals(t) ? "hls" : t;
            String lower = url == null ? "" : url.toLowerCase(Locale.US);
            if (lower.contains(".m3u8")) return "hls";
            if (lower.contains(".mpd")) return "dash";
            if (lower.startsWith("rtmp")) return "rtmp";
            if (lower.contains(".flv")) return "flv";
            return "progressive";
        }

        /** A QR code image (from its address or a data: URI) scaled to size x size pixels. */
        public static android.graphics.Bitmap createQrBitmap(String url, int size) throws IOException {
            String u = url == null ? "" : url.trim();
            byte[] bytes;
            if (u.startsWith("data:")) {
                int comma = u.indexOf(',');
                if (comma < 0 || !u.substring(0, comma).contains(";base64")) throw new IOException("二维码图片无效");
                bytes = android.util.Base64.decode(u.substring(comma + 1), android.util.Base64.DEFAULT);
            } else {
                if (!isValidUrl(u)) throw new IOException("二维码地址无效");
                bytes = fetchBytes(15, 2 * 1024 * 1024, u);
            }
            android.graphics.Bitmap image = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (image == null) throw new IOException("二维码图片无法读取");
            int side = Math.max(1, size);
            return android.graphics.Bitmap.createScaledBitmap(image, side, side, false);
        }

        /** Download progress: percent, bytes so far, total bytes (0 unknown), speed (bytes/s) and time left (ms, 0 unknown). */
        public interface ProgressListener {
            void onProgress(int percent, long current, long total, long bytesPerSecond, long etaMs);
        }

        /**
         * Reports progress of a transfer that started at startedAt (elapsedRealtime ms): the speed
         * so far and, with a known total, the time left at that speed.
         */
        public static void dispatchProgress(ProgressListener listener, int percent, long current, long total, long startedAt) {
            if (listener == null) return;
            long elapsed = android.os.SystemClock.elapsedRealtime() - startedAt;
            long speed = startedAt > 0 && elapsed > 0 ? current * 1000L / elapsed : 0L;
            long eta = speed > 0 && total > current ? (total - current) * 1000L / speed : 0L;
            listener.onProgress(percent, current, total, speed, eta);
        }

        /**
         * A network failure before any answer came: the stage it stopped in (pre_request,
         * budget_exhausted, interrupted), how many attempts were made and how long they took.
         */
        public static final class StageException extends IOException {
            public final String stage;
            public final int attempts;
            public final long elapsedMs;

            public StageException(String stage, int attempts, long elapsedMs, Throwable cause) {
                super("网络连接失败（" + stage + "）", cause);
                this.stage = stage;
                this.attempts = attempts;
                this.elapsedMs = elapsedMs;
            }
        }

        /**
         * Downloads the release package the update configuration names into dir and checks its
         * size and SHA-256 before it is handed over; a partial or wrong file is deleted.
         */
        public static java.io.File downloadUpdate(ConfigParser config, java.io.File dir, ProgressListener listener)
                throws IOException {
            if (config == null || !config.isComplete()) throw new IOException("更新配置不完整");
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("无法创建更新目录");
            java.io.File target = new java.io.File(dir, "jalnevia-" + config.versionCode + ".apk");
            java.io.File part = new java.io.File(dir, target.getName() + ".part");
            HttpURLConnection conn = (HttpURLConnection) new URL(Nat64MirrorUtils.map(config.apkUrl)).openConnection();
            try {
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(false);
                conn.setRequestProperty("Accept-Encoding", "identity");
                int status = conn.getResponseCode();
                if (status != 200) throw new HttpException(status, "更新包下载失败（HTTP " + status + "）");
                java.security.MessageDigest digest;
                try {
                    digest = java.security.MessageDigest.getInstance("SHA-256");
                } catch (java.security.NoSuchAlgorithmException e) {
                    throw new IOException(e);
                }
                long total = config.apkSize, done = 0;
                long started = android.os.SystemClock.elapsedRealtime();
                try (InputStream in = conn.getInputStream(); OutputStream out = new java.io.FileOutputStream(part)) {
                    byte[] buffer = new byte[64 * 1024];
                    int n;
                    while ((n = in.read(buffer)) >= 0) {
                        if (Thread.currentThread().isInterrupted()) throw new java.io.InterruptedIOException("下载已取消");
                        done += n;
                        if (done > total) throw new IOException("更新包大小不符");
                        out.write(buffer, 0, n);
                        digest.update(buffer, 0, n);
                        dispatchProgress(listener, (int) (done * 100L / total), done, total, started);
                    }
                }
                if (done != total) throw new IOException("更新包大小不符");
                if (!bytesToHex(digest.digest()).equals(config.sha256)) throw new IOException("更新包校验失败");
                if (target.exists() && !target.delete()) throw new IOException("无法替换旧的更新包");
                if (!part.renameTo(target)) throw new IOException("无法保存更新包");
                return target;
            } finally {
                conn.disconnect();
                if (part.exists()) part.delete();
            }
        }


        public static String buildMessage(String fallback, Throwable error) {
            return describeError(fallback, error);
        }

        public static JSONObject buildTargetRequest(long userId, String phone, boolean requireUser) throws JSONException {
            return userLookupBody(userId, phone, requireUser);
        }

        /** One AI conversation's messages before a cursor: the same call as fetchConversation. */
        public static JSONObject fetchRange(long conversationId, long beforeId, String token) throws IOException, JSONException {
            return fetchConversation(conversationId, beforeId, token);
        }

        /**
         * A page result from a list answer already parsed into songs: its "total" and "pagesize"
         * give the page count; a positive knownTotal replaces the answer's total.
         */
        public static TrackListResult toPageResult(String responseText, ArrayList<SongInfo> songs, int page, int knownTotal)
                throws JSONException {
            JSONObject response = new JSONObject(responseText == null || responseText.trim().isEmpty() ? "{}" : responseText);
            int size = Math.max(1, response.optInt("pagesize", songs == null ? 30 : Math.max(1, songs.size())));
            int total = knownTotal > 0 ? knownTotal : Math.max(0, response.optInt("total", 0));
            return new TrackListResult(songs, Math.max(1, page), total, size, total > 0 ? (total + size - 1) / size : 0, total > 0);
        }

        /** The pinned hosts of the app's own servers, whose TLS certificate the app checks itself. */
        public static boolean isTrustedHost(String host) {
            return "203.0.113.10".equals(host) || "203.0.113.20".equals(host);
        }

        /** True for a saved media address that can still be played (an absolute http(s) URL). */
        public static boolean isSupportedMedia(String url) {
            return isValidUrl(url);
        }

        /** A file name in dir that is not taken yet: "name.ext", then "name (2).ext" and so on. */
        public static java.io.File availableFile(java.io.File dir, String name, String extension) {
            java.io.File file = new java.io.File(dir, name + extension);
            for (int n = 2; file.exists(); n++) file = new java.io.File(dir, name + " (" + n + ")" + extension);
            return file;
        }

        /**
         * Moves a finished temporary file to its target (copying where a rename cannot cross
         * storage); an existing target in a user folder is kept and the next free name is used.
         */
        public static java.io.File moveToTarget(java.io.File temp, java.io.File target, boolean useAppDirectory) throws IOException {
            java.io.File out = target;
            if (!useAppDirectory && out.exists()) {
                String fileName = out.getName();
                int dot = fileName.lastIndexOf('.');
                out = availableFile(out.getParentFile(), dot > 0 ? fileName.substring(0, dot) : fileName,
                        dot > 0 ? fileName.substring(dot) : "");
            }
            if (useAppDirectory && out.exists() && !out.delete()) throw new IOException("无法替换已有文件");
            if (temp.renameTo(out)) return out;
            try (InputStream in = new java.io.FileInputStream(temp); OutputStream os = new java.io.FileOutputStream(out)) {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) >= 0) os.write(buffer, 0, n);
            } catch (IOException e) {
                out.delete();
                throw e;
            }
            temp.delete();
            return out;
        }


        /** True for a live stream address: a streaming protocol or one of the app's live lines. */
        public static boolean isLiveUrl(String url) {
            String lower = url == null ? "" : url.trim().toLowerCase(Locale.US);
            return lower.startsWith("rtmp") || lower.startsWith("rtsp") || lower.startsWith("rtp:")
                    || lower.startsWith("udp:") || lower.startsWith("mms") || lower.contains("/api/live/")
                    || lower.contains("/app_live");
        }

        // ---- Auth errors, request bodies, cookie sessions and song recognition.

        /** Who takes over an auth error (AccountSessions): the action the server asked for, the token it refused and its message. */
        public interface ErrorCallback {
            void onAuthError(String action, String usedToken, String message);
        }

        /**
         * Set by the screen that handles a refused session itself; while null, AccountSessions
         * signs the user out on its own.
         */
        public static volatile ErrorCallback errorCallback;

        /** The body of an administrator action on a user: the same target fields as userLookupBody. */
        public static JSONObject newRequestBody(long userId, String phone, boolean requireUser) throws JSONException {
            return userLookupBody(userId, phone, requireUser);
        }

        /** Reads a music-service query (or full address) and hands its text to the callback too. */
        public static String fetch(String query, ApiCallback callback) throws IOException {
            String text = requestText(query, "", null);
            if (callback != null) callback.onResponse(text);
            return text;
        }

        /**
         * The text of a music-service query ("type=...", or a full address) read with the source
         * account's cookie and a login's cookie session: the session's cookies go along with the
         * cookie header, and the cookies the answer sets are kept in the session for the next step
         * of the login.
         */
        public static String requestText(String query, String cookie, CryptoUtil.CookieSession session) throws IOException {
            String q = query == null ? "" : query.trim();
            String url = q.startsWith("http://") || q.startsWith("https://") ? q : buildRequest(q);
            HttpURLConnection conn = (HttpURLConnection) new URL(Nat64MirrorUtils.map(url)).openConnection();
            try {
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(20000);
                StringBuilder cookies = new StringBuilder(cookie == null ? "" : cookie.trim());
                if (session != null) {
                    synchronized (session) {
                        for (Map.Entry<String, String> entry : session.cookies.entrySet()) {
                            if (cookies.length() > 0) cookies.append("; ");
                            cookies.append(entry.getKey()).append('=').append(entry.getValue());
                        }
                    }
                }
                if (cookies.length() > 0) conn.setRequestProperty("Cookie", cookies.toString());
                int status = conn.getResponseCode();
                if (session != null) {
                    java.util.List<String> setCookies = conn.getHeaderFields().get("Set-Cookie");
                    if (setCookies != null) {
                        synchronized (session) {
                            for (String header : setCookies) session.parseSetCookie(header);
                        }
                    }
                }
                if (status >= 400) throw new HttpException(status, "读取失败（HTTP " + status + "）");
                return new String(readAll(conn.getInputStream(), 8 * 1024 * 1024, activeRoute.get()), StandardCharsets.UTF_8);
            } finally {
                conn.disconnect();
            }
        }

        /** One media download's request state: the cookie session its requests share. */
        public static final class RequestContext {
            public final CryptoUtil.CookieSession session;

            public RequestContext(CryptoUtil.CookieSession session) {
                this.session = session;
            }
        }

        /**
         * GETs url with the session's cookies and the given Accept header and answers the body. The
         * connection is registered with the canceller, so cancelAll() stops it mid-transfer.
         */
        public static byte[] downloadBytes(CryptoUtil.CookieSession session, String accept, String url, RequestCanceller canceller) throws IOException {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Accept", accept);
            return sendRequest(new RequestContext(session), headers, url, null, null, null, canceller);
        }

        /**
         * GETs url for a download (FetchTask2): the download's cookies (owner), its headers, the
         * source's referer / origin / agent and, when token is given, the sign-in; registered with
         * client so cancelAll() stops it mid-transfer.
         */
        public static byte[] fetchBytes(RequestContext owner, Map headers, String url, String token, Sources.Source source, RequestCanceller client) throws IOException {
            return sendRequest(owner, headers, url, token, null, source, client);
        }

        /**
         * As fetchBytes, but POSTs payload (in the source's body type) when there is one
         * (RequestCallable); a null payload makes it a GET.
         */
        public static byte[] executeRequest(RequestContext session, Map headers, String url, String payload, SourceCatalog.Source options, RequestCanceller listener) throws IOException {
            return sendRequest(session, headers, url, "", payload, options, listener);
        }

        /** The request of fetchBytes / executeRequest; an error status fails with HttpException. */
        public static byte[] sendRequest(RequestContext context, Map headers, String url, String token, String payload, Sources.Source source, RequestCanceller canceller) throws IOException {
            canceller.throwIfCancelled();
            HttpURLConnection conn = (HttpURLConnection) new URL(Nat64MirrorUtils.map(url)).openConnection();
            synchronized (canceller) {
                if (canceller.cancelled) throw new java.util.concurrent.CancellationException();
                canceller.connections.add(conn);
            }
            try {
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(20000);
                if (source != null) source.applyTo(conn);
                if (headers != null) {
                    for (Object entry : headers.entrySet()) {
                        Map.Entry<?, ?> header = (Map.Entry<?, ?>) entry;
                        if (header.getKey() != null && header.getValue() != null) conn.setRequestProperty(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
                    }
                }
                if (token != null && !token.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + token);
                CryptoUtil.CookieSession session = context == null ? null : context.session;
                if (session != null) {
                    StringBuilder cookies = new StringBuilder();
                    synchronized (session) {
                        for (Map.Entry<String, String> entry : session.cookies.entrySet()) {
                            if (cookies.length() > 0) cookies.append("; ");
                            cookies.append(entry.getKey()).append('=').append(entry.getValue());
                        }
                    }
                    if (cookies.length() > 0) conn.setRequestProperty("Cookie", cookies.toString());
                }
                if (payload != null) {
                    byte[] body = payload.getBytes(StandardCharsets.UTF_8);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", source instanceof SourceCatalog.Source
                            ? ((SourceCatalog.Source) source).contentType : "application/json; charset=utf-8");
                    try (java.io.OutputStream out = conn.getOutputStream()) {
                        out.write(body);
                    }
                }
                int status = conn.getResponseCode();
                if (status >= 400) throw new HttpException(status, (payload == null ? "下载失败" : "请求失败") + "（HTTP " + status + "）");
                byte[] answer = readAll(conn.getInputStream(), 8 * 1024 * 1024, activeRoute.get());
                canceller.throwIfCancelled();
                return answer;
            } finally {
                synchronized (canceller) {
                    canceller.connections.remove(conn);
                }
                conn.disconnect();
            }
        }

        public static String fetch(String query, String cookie, CryptoUtil.CookieSession session) throws IOException {
            return requestText(query, cookie, session);
        }

        public static String fetchText(String url, String cookie, CryptoUtil.CookieSession session) throws IOException {
            return requestText(url, cookie, session);
        }

        public static String execute(String url, String cookie, CryptoUtil.CookieSession session) throws IOException {
            return requestText(url, cookie, session);
        }

        /** The answer of a song's quality-list query (the qualities a source offers for it). */
        public static String buildQualityUrl(String query, String cookie, CryptoUtil.CookieSession session) throws IOException {
            return requestText(query, cookie, session);
        }

        /**
         * Sends a recording (8 kHz 16-bit mono PCM, little-endian) to 听歌识曲 and returns the
         * server's answer ({matched, items}); the request can be cancelled through owner.
         */
        public static JSONObject recognizeSong(byte[] pcm, ReaderHost owner) throws IOException, JSONException {
            if (pcm == null || pcm.length == 0) throw new IOException("没有录到声音");
            JSONObject body = new JSONObject()
                    .put("audio", android.util.Base64.encodeToString(pcm, android.util.Base64.NO_WRAP))
                    .put("format", "pcm_s16le")
                    .put("rate", 8000);
            return call("POST", apiUrl("music/recognize"), body, "", 45000, owner);
        }

        /**
         * A streamed search: GETs the path of the API and hands each page to onPage as soon as
         * SearchResponseParser has read it (partial pages allowed), so results show while the
         * other sources are still answering. owner can cancel it; an error status becomes an
         * ApiException with the server's code and message.
         */
        public static void request(String path, SearchResponseParser.PageListener onPage, ReaderHost owner)
                throws IOException, JSONException {
            if (owner != null) owner.beginRequest();
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(Nat64MirrorUtils.map(apiUrl(path))).openConnection();
                if (owner != null) owner.trackConnection(conn);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                conn.setUseCaches(false);
                conn.setRequestProperty("Accept", "application/json");
                int status = conn.getResponseCode();
                if (status >= 400) {
                    InputStream err = conn.getErrorStream();
                    String text = err == null ? "" : new String(readAll(err, 1024 * 1024, owner), StandardCharsets.UTF_8);
                    JSONObject json;
                    try {
                        json = new JSONObject(text.isEmpty() ? "{}" : text);
                    } catch (JSONException e) {
                        json = new JSONObject();
                    }
                    ApiException failure = new ApiException(status, json.optString("error", "http_" + status),
                            json.optString("message", "搜索失败（HTTP " + status + "）"));
                    failure.retryAfterSeconds = parseRetryAfter(conn.getHeaderField("Retry-After"));
                    throw failure;
                }
                try (InputStream in = conn.getInputStream()) {
                    SearchResponseParser.readSearchStream(in, true, onPage, owner);
                }
            } finally {
                if (owner != null) owner.releaseConnection(conn);
                if (conn != null) conn.disconnect();
            }
        }

        // ---- Messages, list answers, share links, AI analysis and top-up checks.

        /** The support chat messages of an answer's items (Message2.listFromJson). */
        public static ArrayList<Message2> parseMessages(JSONArray items) {
            return Message2.listFromJson(items);
        }

        /** The entries of a music-service list answer: the same reading as parseItems. */
        public static ArrayList<SongInfo> parseResultList(String responseText, String source, String resultType) throws JSONException {
            return parseItems(responseText, source, resultType);
        }

        /**
         * The song a canonical share address names (as /api/music/share answers them: QQ 音乐,
         * 酷狗, 喜马拉雅, 网易云), with its source, id and address; null for any other address.
         */
        public static SongInfo parseMusicShare(String url) {
            String u = url == null ? "" : url.trim();
            String[][] patterns = {
                    {"qq", "^https?://y\\.qq\\.com/n/ryqq/songDetail/([A-Za-z0-9]+)"},
                    {"kg", "^https?://(?:www\\.)?kugou\\.com/song/#hash=([A-Za-z0-9]+)"},
                    {"xmla", "^https?://(?:www\\.)?ximalaya\\.com/sound/([0-9]+)"},
                    {"wyy", "^https?://music\\.163\\.com/(?:#/)?song\\?id=([0-9]+)"}};
            for (String[] pattern : patterns) {
                java.util.regex.Matcher m = java.util.regex.Pattern.compile(pattern[1]).matcher(u);
                if (!m.find()) continue;
                SongInfo song = new SongInfo();
                song.source = pattern[0];
                song.id = m.group(1);
                song.key = song.id;
                song.link = u;
                song.sourceLink = u;
                song.resultType = "song";
                return song;
            }
            return null;
        }

        /**
         * Asks for the AI analysis of a song (POST /api/music/analysis) with the user's session;
         * the client fields in request go along, and the source account's cookie where there is one.
         */
        public static JSONObject requestAiAnalysis(String token, SongInfo song, String musicCookie, JSONObject request,
                ReaderHost owner) throws IOException, JSONException {
            JSONObject body = request == null ? new JSONObject() : new JSONObject(request.toString());
            body.put("song", fieldsToJson(song));
            if (musicCookie != null && !musicCookie.isEmpty()) body.put("musicCookie", musicCookie);
            return call("POST", apiUrl("/api/music/analysis"), body, token == null ? "" : token.trim(), 60000, owner);
        }

        /**
         * Checks a top-up receipt against the pending record it settles: the same order
         * (operationId), the same user and amount where the record names them, and paid
         * (state completed). Anything else throws, so an unpaid or foreign order never counts.
         */
        public static void verifyReceipt(JSONObject receipt, JSONObject pending) throws JSONException {
            if (receipt == null || pending == null) throw new IllegalStateException("充值凭据缺失");
            String operation = pending.getString("operationId");
            if (operation.isEmpty() || !operation.equals(receipt.optString("operationId"))) {
                throw new IllegalStateException("充值凭据与订单不符");
            }
            if (pending.has("userId") && pending.getLong("userId") != receipt.optLong("userId", -1L)) {
                throw new IllegalStateException("充值凭据与账号不符");
            }
            if (pending.has("amountYuan") && !sameAmount(pending.get("amountYuan"), receipt.opt("amountYuan"))) {
                throw new IllegalStateException("充值凭据与金额不符");
            }
            if (!"completed".equals(receipt.optString("state"))) throw new IllegalStateException("订单尚未付款");
        }

        /**
         * Checks a top-up preview against what was asked: the target user (account's userId) and
         * the amount in yuan, with an order number to confirm it by. Throws when they differ.
         */
        public static void checkRechargePreview(JSONObject response, JSONObject account, int amountYuan) throws JSONException {
            JSONObject preview = response.getJSONObject("preview");
            JSONObject user = response.getJSONObject("user");
            if (user.getLong("userId") != account.getLong("userId")) throw new IllegalStateException("充值预览账号不符");
            if (!sameAmount(preview.get("amountYuan"), amountYuan)) throw new IllegalStateException("充值预览金额不符");
            if (preview.optString("operationId", response.optString("operationId", "")).isEmpty()) {
                throw new IllegalStateException("充值预览缺少订单编号");
            }
        }

        /** Two amounts in yuan ("10", 10, 10.0) compared as numbers, to the fen. */
        public static boolean sameAmount(Object a, Object b) {
            try {
                java.math.BigDecimal x = new java.math.BigDecimal(String.valueOf(a).trim());
                java.math.BigDecimal y = new java.math.BigDecimal(String.valueOf(b).trim());
                return x.setScale(2, java.math.RoundingMode.HALF_UP).equals(y.setScale(2, java.math.RoundingMode.HALF_UP));
            } catch (NumberFormatException e) {
                return false;
            }
        }

        /**
         * Asks the server to transcode a stream the player cannot play (VIP only): media is the
         * source address, sourceKey the site it came from, profile the output wanted; the options
         * go along. The answer carries jobId, ready and the HLS playUrl.
         */
        public static JSONObject startTranscode(String token, String media, String sourceKey, String profile, JSONObject options)
                throws IOException, JSONException {
            JSONObject body = options == null ? new JSONObject() : new JSONObject(options.toString());
            body.put("media", media == null ? "" : media.trim());
            body.put("source", sourceKey == null ? "" : sourceKey);
            body.put("profile", profile == null ? "" : profile);
            return request("POST", "/api/transcode/start", body, token == null ? "" : token.trim(), 60);
        }

        /**
         * One row of 积分明细 as the list shows it: what it was, the change, the balance after it
         * and when. A row without its sequence, change or time throws, so the caller drops the page.
         */
        public static String parseLedgerEntry(JSONObject entry) throws JSONException {
            entry.getLong("sequence");
            long units = entry.getLong("units");
            long createdAt = entry.getLong("createdAt");
            String kind = entry.optString("kind", "");
            String label = "topup".equals(kind) ? "充值" : "spend".equals(kind) ? "消费" : "prize".equals(kind) ? "抽奖奖励"
                    : "refund".equals(kind) ? "退还" : "adjust".equals(kind) ? "调整" : "变动";
            String note = entry.optString("note", "").trim();
            String change = entry.optString("unitsText", String.format(Locale.ROOT, "%.2f 积分", Math.abs(units) / 100.0));
            if (units > 0 && !change.startsWith("+")) change = "+" + change;
            String when = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new java.util.Date(createdAt * 1000L));
            String balance = entry.optString("balanceText", "");
            return label + (note.isEmpty() || note.equals(label) ? "" : "：" + note) + "\n" + change
                    + (balance.isEmpty() ? "" : "，余额 " + balance) + "\n" + when;
        }

        /**
         * The body of an answer as text (UTF-8): the error stream for an error status, else the
         * normal one; "" when there is none. owner, when given, can cancel the read.
         */
        public static String readBody(HttpURLConnection conn, boolean errorStatus, ReaderHost owner) throws IOException {
            InputStream in = errorStatus ? conn.getErrorStream() : conn.getInputStream();
            if (in == null) return "";
            return new String(readAll(in, 8 * 1024 * 1024, owner), StandardCharsets.UTF_8);
        }

        /**
         * Downloads one item of a batch into dir as title plus the extension its address (or its
         * content type) names: through a ".part" file, with progress, stopping when the worker is
         * interrupted (a cancelled download), and checking the size the server announced. With
         * verifyQuality the file must match the quality chosen (AudioTagWriter); a file that does
         * not is deleted. A previous file of the same name is replaced.
         */
        public static java.io.File downloadFile(String url, java.io.File dir, String title, ProgressListener listener,
                boolean audio, boolean verifyQuality, String sourceUrl, String quality) throws IOException {
            if (!isValidUrl(url)) throw new IOException("下载地址无效");
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("创建下载目录失败");
            HttpURLConnection conn = (HttpURLConnection) new URL(Nat64MirrorUtils.map(url.trim())).openConnection();
            java.io.File part = null;
            try {
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("Accept-Encoding", "identity");
                int status = conn.getResponseCode();
                if (status != 200) throw new HttpException(status, "下载失败（HTTP " + status + "）");
                String extension = guessExtension(conn.getURL().toString());
                if (extension.isEmpty()) extension = guessExtension(url);
                if (extension.isEmpty()) extension = extensionForType(conn.getContentType(), audio);
                String name = title == null || title.trim().isEmpty() ? "download" : title.trim();
                java.io.File target = new java.io.File(dir, name + extension);
                part = new java.io.File(dir, target.getName() + ".part");
                long total = conn.getContentLengthLong();
                long started = android.os.SystemClock.elapsedRealtime();
                // An HLS playlist (named or typed as one, or a body that starts #EXTM3U) is not the
                // media: its segments are, saved in order into the same file (downloadHls).
                String address = conn.getURL().toString();
                boolean playlist = "hls".equals(resolveMediaType("", address))
                        || String.valueOf(conn.getContentType()).toLowerCase(Locale.US).contains("mpegurl");
                // A large file offered in byte ranges comes over several connections (0: not offered).
                long done = total > 0 && !playlist ? rangeDownload(url, conn, part, total, listener, started) : 0L;
                InputStream body = done == 0 ? new java.io.BufferedInputStream(conn.getInputStream(), 64 * 1024) : null;
                if (body != null && !playlist) {
                    byte[] head = new byte[7];
                    body.mark(head.length);
                    int got = 0;
                    for (int n; got < head.length && (n = body.read(head, got, head.length - got)) > 0; ) got += n;
                    body.reset();
                    playlist = got == head.length && "#EXTM3U".equals(new String(head, StandardCharsets.US_ASCII));
                }
                if (playlist) {
                    // The playlist's own type (mpegurl, read as MPEG audio above) names no media:
                    // the joined segments take the name for a type not known.
                    if (guessExtension(address).isEmpty() && guessExtension(url).isEmpty()) {
                        target = new java.io.File(dir, name + extensionForType(null, audio));
                        part = new java.io.File(dir, target.getName() + ".part");
                    }
                    done = total = downloadHls(address, new String(readAll(body, 8 * 1024 * 1024, null), StandardCharsets.UTF_8), part, listener, started);
                }
                long lastReport = 0L;
                if (done == 0 && !playlist) try (InputStream in = body; OutputStream out = new java.io.FileOutputStream(part)) {
                    byte[] buffer = new byte[64 * 1024];
                    int n;
                    while ((n = in.read(buffer)) >= 0) {
                        if (Thread.currentThread().isInterrupted()) throw new java.io.InterruptedIOException("下载已取消");
                        out.write(buffer, 0, n);
                        done += n;
                        long now = android.os.SystemClock.elapsedRealtime();
                        // At most a few reports a second; the last one always goes out below.
                        if (now - lastReport >= 250L) {
                            lastReport = now;
                            dispatchProgress(listener, total > 0 ? (int) Math.min(100L, done * 100L / total) : 0, done, total, started);
                        }
                    }
                }
                if (total > 0 && done != total) throw new IOException("下载的文件不完整");
                if (done == 0) throw new IOException("下载的文件为空");
                dispatchProgress(listener, 100, done, total > 0 ? total : done, started);
                if (verifyQuality) AudioTagWriter.verifyDownloadQuality(part, sourceUrl, quality);
                return moveToTarget(part, target, true);
            } finally {
                conn.disconnect();
                if (part != null && part.exists()) part.delete();
            }
        }

        /**
         * Saves an HLS stream into part: the variant of a master playlist (pickVariant), then the
         * media playlist's segments in order, fetched a few at a time (FetchTask2) and, under an
         * AES-128 key tag, decrypted with the key (fetched once per key address,
         * ThreadLocalBoundCallable mode 0) and the tag's IV or the segment's sequence number.
         * Answers the bytes written. A cancelled download (interrupt, or the listener's check)
         * drops every connection through the canceller.
         */
        public static long downloadHls(String address, String text, java.io.File part, ProgressListener listener, long started) throws IOException {
            RequestCanceller canceller = new RequestCanceller();
            RequestContext context = new RequestContext(new CryptoUtil.CookieSession());
            java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newFixedThreadPool(HLS_CONNECTIONS);
            try {
                if (text.contains("#EXT-X-STREAM-INF")) {
                    String variant = pickVariant(text).url;
                    if (variant.isEmpty()) throw new IOException("视频清单中没有可下载的画质");
                    address = resolveUrl(address, variant);
                    text = new String(fetchBytes(context, null, address, null, null, canceller), StandardCharsets.UTF_8);
                }
                if (!text.trim().startsWith("#EXTM3U")) throw new IOException("视频清单格式不正确");
                // Each segment's address, key address (null: plain) and IV, read in playlist order.
                java.util.List<String> segments = new ArrayList<>();
                java.util.List<String> keys = new ArrayList<>();
                java.util.List<byte[]> ivs = new ArrayList<>();
                long sequence = 0L;
                String keyUrl = null;
                byte[] keyIv = null;
                for (String raw : text.split("\\r?\\n")) {
                    String line = raw.trim();
                    if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                        sequence = Long.parseLong(line.substring(22).trim());
                    } else if (line.startsWith("#EXT-X-KEY:")) {
                        String method = hlsAttribute(line, "METHOD");
                        if ("NONE".equals(method)) {
                            keyUrl = null;
                        } else if ("AES-128".equals(method)) {
                            keyUrl = resolveUrl(address, hlsAttribute(line, "URI"));
                            String iv = hlsAttribute(line, "IV").replaceFirst("^0[xX]", "");
                            keyIv = null;
                            if (!iv.isEmpty()) {
                                // The IV is a 128-bit number: its bytes right-aligned in 16.
                                byte[] value = new java.math.BigInteger(iv, 16).toByteArray();
                                int n = Math.min(16, value.length);
                                keyIv = new byte[16];
                                System.arraycopy(value, value.length - n, keyIv, 16 - n, n);
                            }
                        } else {
                            throw new IOException("不支持这种视频加密方式（" + method + "）");
                        }
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        segments.add(resolveUrl(address, line));
                        keys.add(keyUrl);
                        ivs.add(keyIv != null ? keyIv : java.nio.ByteBuffer.allocate(16).putLong(8, sequence).array());
                        sequence++;
                    }
                }
                if (segments.isEmpty()) throw new IOException("视频清单中没有分片");
                java.util.Map<String, java.util.concurrent.Future<Object>> keyTasks = new java.util.HashMap<>();
                java.util.List<java.util.concurrent.Future<byte[]>> fetches = new ArrayList<>();
                long done = 0L;
                try (OutputStream out = new java.io.FileOutputStream(part)) {
                    for (int i = 0; i < segments.size(); i++) {
                        // A few segments are in flight ahead of the one being written.
                        while (fetches.size() < segments.size() && fetches.size() < i + HLS_CONNECTIONS) {
                            int next = fetches.size();
                            String key = keys.get(next);
                            if (key != null && !keyTasks.containsKey(key)) keyTasks.put(key, pool.submit(new ThreadLocalBoundCallable(context, key, canceller, 0)));
                            fetches.add(pool.submit(new FetchTask2(context, null, segments.get(next), null, null, canceller)));
                        }
                        byte[] data = hlsResult(fetches.get(i));
                        if (keys.get(i) != null) {
                            try {
                                javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
                                cipher.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec((byte[]) hlsResult(keyTasks.get(keys.get(i))), "AES"),
                                        new javax.crypto.spec.IvParameterSpec(ivs.get(i)));
                                data = cipher.doFinal(data);
                            } catch (java.security.GeneralSecurityException e) {
                                throw new IOException("视频分片解密失败", e);
                            }
                        }
                        out.write(data);
                        done += data.length;
                        dispatchProgress(listener, (i + 1) * 100 / segments.size(), done, 0L, started);
                    }
                }
                return done;
            } finally {
                canceller.cancelAll();
                pool.shutdownNow();
            }
        }

        /** Segments (and keys) of one HLS download fetched at the same time. */
        static final int HLS_CONNECTIONS = 3;

        /** An attribute of an HLS tag (quotes removed), or "" when the tag has none. */
        static String hlsAttribute(String tag, String name) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("[:,]" + name + "=(\"[^\"]*\"|[^,]*)").matcher(tag);
            return m.find() ? m.group(1).replace("\"", "").trim() : "";
        }

        /** The answer of one segment or key fetch; an interrupted wait is a cancelled download. */
        static <T> T hlsResult(java.util.concurrent.Future<T> task) throws IOException {
            try {
                return task.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new java.io.InterruptedIOException("下载已取消");
            } catch (java.util.concurrent.ExecutionException e) {
                Throwable cause = e.getCause();
                if (cause instanceof IOException) throw (IOException) cause;
                if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                throw new IOException("下载失败", cause);
            }
        }

        /** The file extension for a content type, for addresses that name none. */
        public static String extensionForType(String contentType, boolean audio) {
            String type = contentType == null ? "" : contentType.toLowerCase(Locale.US);
            if (type.contains("flac")) return ".flac";
            if (type.contains("mpeg") && !type.contains("video")) return ".mp3";
            if (type.contains("audio/mp4") || type.contains("m4a") || type.contains("aac")) return ".m4a";
            if (type.contains("ogg")) return ".ogg";
            if (type.contains("wav")) return ".wav";
            if (type.contains("video/mp4")) return ".mp4";
            return audio ? ".mp3" : ".mp4";
        }

        // ---- Sources, users' pages, 声音巴士 pages, video play addresses and range downloads.

        /**
         * The sources the app lists and plays through the music service (the music sites and the
         * spoken-word sites) and 声音巴士, whose pages PlaybackQueue reads itself.
         */
        static final java.util.List<String> LIST_SOURCES = java.util.Arrays.asList(
                "wyy", "qq", "kg", "xmla", "qishui", "qmkg", "lanren", "fanqie", "tuu", "qt", "vbus");

        /** True for a source whose lists the app can page through (LIST_SOURCES). */
        public static boolean isSupportedSource(String source) {
            return LIST_SOURCES.contains(normalizeSource(source));
        }

        /**
         * The answer of a user page query (buildUserUrl with kind "user"): it must be the page asked
         * for (the answer echoes source, kind and id), and an error answer throws with its message.
         */
        static JSONObject readUserPage(String url, String source, String kind, String user) {
            String text = musicText(url, "");
            JSONObject response;
            try {
                response = new JSONObject(text.trim().isEmpty() ? "{}" : text);
            } catch (JSONException e) {
                throw new IllegalStateException("用户主页返回格式不正确", e);
            }
            if (response.has("ok") && !response.optBoolean("ok")) {
                String message = response.optString("message", "用户主页读取失败");
                throw new IllegalStateException(message, new ApiException(502, response.optString("error", "user_failed"), message));
            }
            String s = normalizeSource(source);
            String k = kind == null ? "" : kind.trim();
            String id = user == null ? "" : user.trim();
            // An answer for another source, page kind or user would fill the list with someone
            // else's entries.
            if (!normalizeSource(response.optString("source", s)).equals(s) || !response.optString("kind", k).equals(k)
                    || !response.optString("id", id).equals(id)) {
                throw new IllegalStateException("用户主页返回的内容与请求不符");
            }
            return response;
        }

        /** Adds the entries of items (as parseSong reads them) to out; entries that are not objects are skipped. */
        static void addEntries(ArrayList<SongInfo> out, JSONArray items, String source, String resultType) {
            if (items == null) return;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) out.add(parseSong(item, source, resultType));
            }
        }

        /**
         * A user's (or anchor's) page of a source: their songs ("songs", else the page's "data"),
         * albums, created playlists and liked playlists, as one UserContent of that source.
         */
        public static UserContent parseUserResponse(String url, String source, String kind, String user) {
            JSONObject response = readUserPage(url, source, kind, user);
            UserContent content = new UserContent();
            content.source = normalizeSource(source);
            JSONArray songs = response.optJSONArray("songs");
            addEntries(content.songs, songs != null ? songs : response.optJSONArray("data"), content.source, "song");
            addEntries(content.albums, response.optJSONArray("albums"), content.source, "album");
            addEntries(content.playlists, response.optJSONArray("playlists"), content.source, "playlist");
            addEntries(content.likedPlaylists, response.optJSONArray("likedPlaylists"), content.source, "playlist");
            return content;
        }

        /**
         * Reads a user's playlists page (buildUserUrl with section "playlists") into content: the
         * playlists they made and those they liked replace what content held.
         */
        public static void fillUserPlaylists(String url, UserContent content) {
            String user = queryParam(url, "id");
            JSONObject response = readUserPage(url, content.source, queryParam(url, "type"), user);
            content.playlists.clear();
            content.likedPlaylists.clear();
            addEntries(content.playlists, response.optJSONArray("playlists"), content.source, "playlist");
            addEntries(content.likedPlaylists, response.optJSONArray("likedPlaylists"), content.source, "playlist");
        }

        /**
         * A page of a 声音巴士 list from its answer ({code:1, data:{list, page, page_size, total}})
         * and the entries already read from it. The answer must be the page asked for; its total
         * gives the page count, or knownTotal where the answer names none.
         */
        public static TrackListResult buildDzResult(String body, ArrayList<SongInfo> songs, int page, int knownTotal)
                throws JSONException {
            JSONObject envelope = new JSONObject(body == null || body.trim().isEmpty() ? "{}" : body);
            if (envelope.optInt("code", 0) != 1) {
                throw new IllegalStateException(envelope.optString("msg", "").trim().isEmpty()
                        ? "声音巴士内容暂时不可用" : envelope.optString("msg").trim());
            }
            JSONObject data = envelope.optJSONObject("data");
            if (data == null) throw new JSONException("声音巴士内容缺少数据");
            int pageNo = Math.max(1, page);
            if (data.has("page") && data.optInt("page", pageNo) != pageNo) {
                throw new IllegalStateException("声音巴士个人内容请求已失效");
            }
            ArrayList<SongInfo> list = songs == null ? new ArrayList<SongInfo>() : songs;
            int size = Math.max(1, data.optInt("page_size", Math.max(1, list.size())));
            int total = data.optInt("total", 0) > 0 ? data.optInt("total") : Math.max(0, knownTotal);
            return new TrackListResult(list, pageNo, total, size, total > 0 ? (total + size - 1) / size : 0, total > 0);
        }

        /** True for the app's own video play address (.../api/video/play?...), which answers the stream itself. */
        public static boolean canResolveDirectly(String url) {
            if (!isValidUrl(url) || !isApiHost(hostOf(url))) return false;
            try {
                String path = new URI(url.trim()).getPath();
                return path != null && path.endsWith("/api/video/play");
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * The stream the app's video play address answers ({url, type}). Like musicText, a failure
         * comes back unchecked (the download worker that asks declares no network exceptions),
         * with the message to show and the cause.
         */
        public static ResolvedMedia resolveDirect(String url) {
            // The signed-in session goes along, as the video pages send it to the same address.
            Context app = Nat64MirrorUtils.appContext;
            String token = app == null ? "" : app.getSharedPreferences("jalnevia_settings", Context.MODE_PRIVATE)
                    .getString("user_token", "");
            try {
                JSONObject answer = call("GET", url.trim(), null, token, 20000, activeRoute.get());
                String media = answer.optString("url", "").trim();
                if (!isValidUrl(media)) throw new IllegalStateException("未获取到播放地址");
                return new ResolvedMedia(media, resolveMediaType(answer.optString("type", ""), media));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException(describeError("播放地址获取失败，请稍后重试。", e), e);
            }
        }

        /** The app's play-address resolver for a video page (or a stream it must sign). */
        public static final String RESOLVER_URL = "http://203.0.113.10/qcb/";

        /**
         * The stream behind a video page or stream address, through the play-address resolver
         * (?url= -> {code:200, url, type}); a master playlist is first replaced by its best
         * variant. owner, when given, can cancel the request. Throws (unchecked, as resolveDirect)
         * with the resolver's message when it finds nothing.
         */
        public static ResolvedMedia resolvePlayUrl(String url, ReaderHost owner) {
            try {
                return askResolver(url, owner);
            } catch (IOException | JSONException e) {
                throw new IllegalStateException(describeError(e.getMessage() == null ? "未获取到播放地址" : e.getMessage(), e), e);
            }
        }

        static ResolvedMedia askResolver(String url, ReaderHost owner) throws IOException, JSONException {
            String address = url == null ? "" : url.trim();
            if (address.toLowerCase(Locale.US).contains(".m3u8")) {
                try {
                    String playlist = fetchText(address, null);
                    if (playlist.contains("#EXTM3U") && playlist.contains("#EXT-X-STREAM-INF")) {
                        String variant = resolveUrl(address, pickVariant(playlist).url);
                        if (isValidUrl(variant)) address = variant;
                    }
                } catch (SocketTimeoutException e) {
                    throw e;
                } catch (IOException e) {
                    // An unreadable playlist is handed to the resolver as it is.
                }
            }
            if (owner != null) owner.beginRequest();
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(Nat64MirrorUtils.map(RESOLVER_URL + "?url=" + encode(address))).openConnection();
                if (owner != null) owner.trackConnection(conn);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(25000);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("Referer", REFERER);
                conn.setRequestProperty("Accept", "application/json,text/plain,*/*");
                int status = conn.getResponseCode();
                String text = readBody(conn, status >= 400, owner);
                if (status >= 400) throw new HttpException(status, "播放地址获取失败（HTTP " + status + "）");
                JSONObject root = new JSONObject(text.trim().isEmpty() ? "{}" : text);
                String media = root.optString("url", "").trim();
                if (root.optInt("code", 0) != 200 || !isValidUrl(media)) {
                    String message = root.optString("msg", "").trim();
                    throw new IOException(message.isEmpty() ? "未获取到播放地址" : message);
                }
                return new ResolvedMedia(media, resolveMediaType(root.optString("type", ""), media));
            } finally {
                if (owner != null) owner.releaseConnection(conn);
                if (conn != null) conn.disconnect();
            }
        }

        /**
         * Opens one byte range of a media file for the range download (RangeDownloadTask through
         * TaskWrapper): url with the Referer and User-Agent its site wants (blank: none), range as
         * "bytes=a-b", and If-Range with the entity tag (identity) of the first answer, so a file
         * that changed meanwhile answers whole (200) instead of with a wrong range. onOpened gets
         * the connection before it is read (a cancelled download disconnects it there). The
         * caller reads the status and checks the range.
         */
        public static HttpURLConnection openRangeRequest(String url, String referer, String userAgent, String range,
                String identity, java.util.function.Consumer<? super HttpURLConnection> onOpened) throws IOException {
            if (!isValidUrl(url)) throw new IOException("下载地址无效");
            HttpURLConnection conn = (HttpURLConnection) new URL(Nat64MirrorUtils.map(url.trim())).openConnection();
            try {
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(true);
                conn.setUseCaches(false);
                conn.setRequestProperty("Range", range);
                conn.setRequestProperty("Accept-Encoding", "identity");
                if (identity != null && !identity.trim().isEmpty()) conn.setRequestProperty("If-Range", identity.trim());
                if (referer != null && !referer.trim().isEmpty()) conn.setRequestProperty("Referer", referer.trim());
                if (userAgent != null && !userAgent.trim().isEmpty()) conn.setRequestProperty("User-Agent", userAgent.trim());
                if (onOpened != null) onOpened.accept(conn);
                return conn;
            } catch (RuntimeException e) {
                conn.disconnect();
                throw e;
            }
        }

        // (end of ApiClient)
    }

    /** The text, or the fallback when it is null or blank. */
    public static String orDefault(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value;
    }

    public static String valueOr(String value, String fallback) {
        return orDefault(value, fallback);
    }

    public static String valueOrDefault(String value, String fallback) {
        return orDefault(value, fallback);
    }

    public static String textOrDefault(String value, String fallback) {
        return orDefault(value, fallback);
    }

    /** The text a view shows, or the fallback when it is missing or blank. */
    public static String textOrDefault(TextView view, String fallback) {
        CharSequence text = view == null ? null : view.getText();
        return orDefault(text == null ? null : text.toString(), fallback);
    }

    /** An error message for the user, or the fallback when the exception carried none. */
    public static String messageOr(String message, String fallback) {
        return orDefault(message, fallback);
    }

    /** At most max characters of the text, for log lines; null becomes "". */
    public static String truncate(int max, String value) {
        String text = value == null ? "" : value;
        return text.length() <= max ? text : text.substring(0, Math.max(0, max)) + "…";
    }

    /** A URL for the log: scheme, host and path only, so tokens in the query never reach it. */
    public static String maskUrl(String url) {
        if (url == null || url.trim().isEmpty()) return "";
        try {
            java.net.URI uri = new java.net.URI(url.trim());
            if (uri.getHost() == null) return truncate(80, url.trim().replaceAll("[?#].*$", ""));
            String path = uri.getRawPath() == null ? "" : uri.getRawPath();
            return uri.getScheme() + "://" + uri.getHost() + truncate(120, path) + (uri.getRawQuery() != null ? "?…" : "");
        } catch (Exception e) {
            return truncate(80, url.trim().replaceAll("[?#].*$", ""));
        }
    }

    /** A value for the log with URLs masked and line breaks removed. */
    public static String sanitize(String value) {
        if (value == null) return "";
        String text = value.trim().replaceAll("[\\r\\n\\t]+", " ");
        if (text.startsWith("http://") || text.startsWith("https://")) return maskUrl(text);
        return truncate(200, text);
    }

    /** The media of a player for the log: its masked address and its stream kind. */
    public static String describeMedia(String url) {
        if (url == null || url.trim().isEmpty()) return "none";
        String lower = url.toLowerCase(Locale.US);
        String kind = lower.contains(".m3u8") ? "hls" : lower.contains(".mpd") ? "dash"
                : lower.startsWith("rtmp") ? "rtmp" : lower.contains(".flv") ? "flv"
                : lower.startsWith("content:") || lower.startsWith("file:") ? "local" : "progressive";
        return kind + ":" + maskUrl(url);
    }

    /** An exception for the log: its class, message and first causes, on one line. */
    /** A failure as the user is told it: the server's message, else the fallback. */
    public static String describeError(Context context, Throwable error, String fallback) {
        return ApiClient.describeError(fallback, error);
    }

    public static String describeError(Throwable error) {
        if (error == null) return "none";
        StringBuilder out = new StringBuilder();
        Throwable current = error;
        for (int depth = 0; current != null && depth < 3; depth++) {
            if (depth > 0) out.append(" <- ");
            out.append(current.getClass().getSimpleName());
            if (current instanceof ApiClient.HttpException) out.append('(').append(((ApiClient.HttpException) current).statusCode).append(')');
            String message = current.getMessage();
            if (message != null && !message.isEmpty()) out.append(": ").append(sanitize(truncate(300, message)));
            if (current.getCause() == current) break;
            current = current.getCause();
        }
        return out.toString();
    }

    /** One line for the diagnostic log: the event name and its details. */
    public static void logEvent(Context context, String event, String detail) {
        Log.i(TAG, event + (detail == null || detail.isEmpty() ? "" : " " + detail));
        // The line also goes to the diagnostic log that 诊断日志 uploads (J38; the parked line of 10-core-w).
        if (context != null) appendDiagnosticLine(context, new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", java.util.Locale.US)
                .format(new java.util.Date()) + " " + event + (detail == null || detail.isEmpty() ? "" : " " + detail) + "\n");
    }

    public static void logError(Context context, String event, String detail) {
        Log.w(TAG, event + (detail == null || detail.isEmpty() ? "" : " " + detail));
    }

    public static void reportEvent(Context context, String event, String detail) {
        logEvent(context, event, detail);
    }

    public static void logPlayerEvent(Context context, String event, String detail) {
        logEvent(context, event, detail);
    }

    /** Shows a status text in the view and has screen readers speak it. */
    public static void showStatus(MainActivity activity, TextView view, String text) {
        if (view == null) return;
        view.setText(text);
        if (activity != null && !activity.isFinishing()) view.announceForAccessibility(text);
    }

    /** The trimmed text of an input field; "" when the field is missing. */
    public static String readInput(MainActivity activity, TextView input) {
        if (input == null || input.getText() == null) return "";
        return input.getText().toString().trim();
    }

    /** A mainland mobile number: 11 digits starting with 1. */
    public static boolean isValidPhone(String phone) {
        return phone != null && phone.trim().matches("^1[3-9]\\d{9}$");
    }

    /** A position in milliseconds as m:ss, or h:mm:ss from one hour. */
    public static String formatTime(long ms) {
        long total = Math.max(0L, ms) / 1000L;
        long h = total / 3600L, m = total % 3600L / 60L, s = total % 60L;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%d:%02d", m, s);
    }

    /** A source key as the code compares it: trimmed and lower case. */
    public static String normalizeSource(String source) {
        return source == null ? "" : source.trim().toLowerCase(Locale.US);
    }

    /** True for the 声音巴士 (vbus.cc) source. */
    public static boolean isAudioBusSource(String source) {
        return "vbus".equals(normalizeSource(source));
    }



    /**
     * What a music source shows on a user's (or anchor's) page, by section: their songs, albums,
     * created playlists and liked playlists (PlaybackQueue.fetchSongs pages through one of them;
     * ApiClient.parseUserResponse / fillUserPlaylists fill it). source is the source it was read
     * from, so entries of a list are asked for from the same source.
     */
    public static final class UserContent {
        public String source = "";
        public final ArrayList<SongInfo> songs = new ArrayList<>();
        public final ArrayList<SongInfo> albums = new ArrayList<>();
        public final ArrayList<SongInfo> playlists = new ArrayList<>();
        public final ArrayList<SongInfo> likedPlaylists = new ArrayList<>();
    }

    /** One playable item of a list: a song, a program, an episode or a video, as its source gave it. */
    public static final class SongInfo {
        public String source = "";
        public String provider = "";
        public String api = "";
        public String key = "";
        public String id = "";
        public String mid = "";
        public String hash = "";
        public String mediaId = "";
        public String mediaMid = "";
        public String contentId = "";
        public String songType = "";
        public String itemId = "";
        public String subId = "";
        public String primaryId = "";
        public String secondaryId = "";
        public String trackId = "";
        public String trackName = "";
        public String title = "";
        public String name = "";
        public String artist = "";
        public String singer = "";
        public String singerId = "";
        public String singerMid = "";
        public String author = "";
        public String userId = "";
        public String album = "";
        public String albumId = "";
        public String albumMid = "";
        public String albumName = "";
        public String albumSource = "";
        public String cover = "";
        public String imageUrl = "";
        public String intro = "";
        public String tags = "";
        public String kind = "";
        public String subKind = "";
        public String section = "";
        public String sectionKey = "";
        public String type = "";
        public String resultType = "";
        public String mediaType = "";
        public String detailKind = "";
        public String detailSection = "";
        public String detailUrl = "";
        public String link = "";
        public String sourceLink = "";
        public String sourceTitle = "";
        public String sourceSubtitle = "";
        public String sourceExtra = "";
        public String videoTitle = "";
        public String episodeTitle = "";
        public String musicContext = "";
        public String videoContext = "";
        public String url = "";
        public String playUrl = "";
        public String mediaUrl = "";
        public String playHeaders = "";
        public int durationSec;
        public int albumOrder;
        public int sortIndex;
        public int totalCount;
        /** Set by whoever builds the entry; catalog entries (artists, albums, lists) stay false. */
        public boolean playable;
        /** The qualities the source offers; both names are the same list. */
        public final ArrayList<QualityOption> qualityOptions = new ArrayList<>();
        public final ArrayList<QualityOption> qualities = qualityOptions;
    }

    /** One quality of a song: what the user sees, the address that plays it and its saved key. */
    public static final class QualityOption {
        public final String label;
        public final String url;
        public final String key;

        public QualityOption(String label, String url, String key) {
            this.label = label == null ? "" : label;
            this.url = url == null ? "" : url;
            this.key = key == null ? "" : key;
        }
    }

    /** One loaded page of a list. songs, tracks and items are the same list. */
    public static final class TrackListResult {
        public final ArrayList<SongInfo> songs;
        public final ArrayList<SongInfo> tracks;
        public final ArrayList<SongInfo> items;
        public final int page;
        public final int totalCount;
        public final int pageSize;
        public final int totalPages;
        /** True when the total is known, so pages keep their order and count. */
        public final boolean fixedOrder;

        public TrackListResult(ArrayList<SongInfo> songs, int page, int totalCount, int pageSize, int totalPages,
                boolean fixedOrder) {
            this.songs = songs == null ? new ArrayList<SongInfo>() : songs;
            this.tracks = this.songs;
            this.items = this.songs;
            this.page = page;
            this.totalCount = totalCount;
            this.pageSize = pageSize;
            this.totalPages = totalPages;
            this.fixedOrder = fixedOrder;
        }

        /** An empty result for a page that could not be loaded. */
        public TrackListResult(int page) {
            this(new ArrayList<SongInfo>(), page, 0, 0, 0, false);
        }
    }

    /**
     * A playing list and where it came from: its songs and position, the page it is on, and the
     * search or catalog state that produced it, so that paging and history can continue it.
     */
    public static final class PlaybackCallback {
        public ArrayList<SongInfo> songs;
        public ArrayList<SongInfo> items;
        public ArrayList<SongInfo> results;
        public int index;
        public String sourceId = "";
        public String source = "";
        public String type = "";
        public String kind = "";
        public int page;
        public int size;
        /** The album or list entry the songs belong to; album is the same entry. */
        public SongInfo current;
        public SongInfo album;
        public SongInfo song;
        public int totalCount;
        public int pageSize;
        public int totalPages;
        public boolean fixedOrder;
        public int sourceOffset;
        public int sourceLimit;
        public String listId = "";
        public String listType = "";
        public String key = "";
        public String keyword = "";
        public String searchType = "";
        public String personalPlaylistId = "";
        public String personalPlaylistName = "";
        public int resultCount;
        public int totalItems;
        public boolean totalKnown;
        public int position;
        public int offset;

        public PlaybackCallback(ArrayList<SongInfo> songs, int index, String sourceId, String type, String kind, int page,
                int size, SongInfo current, int totalCount, int pageSize, int totalPages, boolean fixedOrder) {
            this.songs = songs == null ? new ArrayList<SongInfo>() : songs;
            this.items = this.songs;
            this.results = this.songs;
            this.index = index;
            this.sourceId = sourceId == null ? "" : sourceId;
            this.source = this.sourceId;
            this.type = type == null ? "" : type;
            this.kind = kind == null ? "" : kind;
            this.page = page;
            this.size = size;
            this.current = current;
            this.album = current;
            this.totalCount = totalCount;
            this.pageSize = pageSize;
            this.totalPages = totalPages;
            this.fixedOrder = fixedOrder;
            this.totalKnown = fixedOrder;
            this.resultCount = this.songs.size();
            this.totalItems = totalCount;
        }
    }



    /**
     * Writes the public instance fields of a record (strings, numbers, flags) under their own
     * names. The stored history and download records are saved and synced in this form.
     */
    public static JSONObject fieldsToJson(Object record) throws JSONException {
        JSONObject out = new JSONObject();
        for (Field field : record.getClass().getFields()) {
            int mod = field.getModifiers();
            if (Modifier.isStatic(mod)) continue;
            Class<?> type = field.getType();
            if (type != String.class && type != int.class && type != long.class && type != boolean.class) continue;
            try {
                Object value = field.get(record);
                out.put(field.getName(), value == null ? "" : value);
            } catch (IllegalAccessException e) {
                throw new JSONException(e.toString());
            }
        }
        return out;
    }

    /** Reads back what fieldsToJson wrote; missing keys keep the record's defaults. */
    public static <T> T fieldsFromJson(T record, JSONObject json) {
        if (json == null) return record;
        for (Field field : record.getClass().getFields()) {
            int mod = field.getModifiers();
            if (Modifier.isStatic(mod) || Modifier.isFinal(mod) || !json.has(field.getName())) continue;
            String name = field.getName();
            Class<?> type = field.getType();
            try {
                if (type == String.class) field.set(record, json.isNull(name) ? "" : json.optString(name, ""));
                else if (type == int.class) field.setInt(record, json.optInt(name, field.getInt(record)));
                else if (type == long.class) field.setLong(record, json.optLong(name, field.getLong(record)));
                else if (type == boolean.class) field.setBoolean(record, json.optBoolean(name, field.getBoolean(record)));
            } catch (IllegalAccessException ignored) {
                // Public fields of these records are always accessible.
            }
        }
        return record;
    }

    /**
     * The signed-in account as a task saw it when it started: a task compares it with the
     * current one before it touches the screen, so a result for a replaced login is dropped.
     */
    public static class Account {
        /** The account's own key (its user id), the same for every session of one account. */
        public final String stationId;
        public final String token;
        public final long generation;

        public Account(String stationId, String token, long generation) {
            this.stationId = stationId == null ? "" : stationId;
            this.token = token == null ? "" : token;
            this.generation = generation;
        }
    }

    /** The same account snapshot under the name some callers use (see ALIASES: one thing, two names). */
    public static final class AccountInfo extends Account {
        public AccountInfo(String stationId, String token, long generation) {
            super(stationId, token, generation);
        }
    }

    /** One entry of 我听的: the item last played, where it stopped and the list it came from. */
    public static final class ListenRecord {
        public String id = "";
        public String key = "";
        public String recordId = "";
        public String tag = "";
        public String json = "";
        public String source = "";
        public String sourceId = "";
        public String sourceName = "";
        public String sourceLabel = "";
        public String mediaType = "";
        public String title = "";
        public String trackTitle = "";
        public String displayName = "";
        public String artist = "";
        public String singer = "";
        public String author = "";
        public String album = "";
        public String albumId = "";
        public String albumMid = "";
        public String albumName = "";
        public String albumTitle = "";
        public String mid = "";
        public String cover = "";
        public String intro = "";
        public String tags = "";
        public String url = "";
        public String playUrl = "";
        public String mediaUrl = "";
        public String playHeaders = "";
        public String detailUrl = "";
        public String detailJson = "";
        public String videoTitle = "";
        public String episodeTitle = "";
        public String musicContext = "";
        public String videoContext = "";
        public String sourceTitle = "";
        public String sourceSubtitle = "";
        public String sourceExtra = "";
        public String contextJson = "";
        public String searchState = "";
        public String playbackState = "";
        public String itemProgress = "";
        public String episodeProgressJson = "";
        public int positionMs;
        public int durationMs;
        public long updatedAt;
        public long playedAt;
        public long lastPlayedAt;
        public long timestamp;

        public JSONObject toJson() throws JSONException {
            return fieldsToJson(this);
        }

        /** A record from its stored JSON; a missing entry gives null, which callers drop. */
        public static ListenRecord fromJson(JSONObject json) {
            return json == null ? null : fieldsFromJson(new ListenRecord(), json);
        }
    }

    /** One history item as the server stores it (listening and watching alike). */
    public static final class ListenItem {
        public String id = "";
        public String key = "";
        public String videoId = "";
        public String resourceId = "";
        public String playbackId = "";
        public String title = "";
        public String subtitle = "";
        public String category = "";
        public String group = "";
        public String episode = "";
        public String url = "";
        public String link = "";
        public String primaryUrl = "";
        public String secondaryUrl = "";
        public String fallbackUrl = "";
        public String mediaUrl = "";
        public String detailUrl = "";
        public String sourceTitle = "";
        public String sourceSubtitle = "";
        public String contextJson = "";
        public int positionMs;
        public int durationMs;
        public long updatedAt;

        public JSONObject toJson() throws JSONException {
            return fieldsToJson(this);
        }

        public static ListenItem fromJson(JSONObject json) {
            return json == null ? null : fieldsFromJson(new ListenItem(), json);
        }
    }

    /** One download as 下载记录 lists it: what, where to, and how far it got. */
    public static final class DownloadRecord {
        public String id = "";
        public String trackKey = "";
        public String source = "";
        public String mediaType = "";
        public String title = "";
        public String series = "";
        public String episode = "";
        public String artist = "";
        public String albumTitle = "";
        public boolean audioAlbum;
        public String playUrl = "";
        public String streamUrl = "";
        public String fileName = "";
        public String filePath = "";
        public String saveDir = "";
        public String savePath = "";
        public String saveRoot = "";
        public String saveSource = "";
        public String folderMode = "";
        /** waiting, running, success, failed or cancelled. */
        public String status = "";
        public String message = "";
        public String error = "";
        public boolean resolving;
        public int percent;
        public int position;
        public int priority;
        public int episodeIndex;
        public int batchSize = 1;
        public long fileSize;
        public long downloadedBytes;
        public long speed;
        public long eta;
        public long createdAt;
        public long updatedAt;
        public long downloadedAt;

        public JSONObject toJson() throws JSONException {
            return fieldsToJson(this);
        }

        public static DownloadRecord fromJson(JSONObject json) {
            return json == null ? null : fieldsFromJson(new DownloadRecord(), json);
        }
    }



    /** One live TV or radio channel of the catalog, and the lines found for it. */
    public static class ChannelItem {
        public String id = "";
        public String channelId = "";
        public String key = "";
        public String kind = "";
        public String name = "";
        public String label = "";
        public String url = "";
        public String referer = "";
        public String origin = "";
        public String userAgent = "";
        public String cookie = "";
        public String group = "";
        public String groupName = "";
        public String tvgId = "";
        public String source = "";
        public String format = "";
        public String extra = "";
        /** The line this channel plays, as the live config names it; "" once the line is gone. */
        public String lineSpec = "";
        public Map<String, String> headers = new HashMap<>();
        public ArrayList<String> urls = new ArrayList<>();
        public ArrayList<String> backupUrls = new ArrayList<>();
        public ArrayList<String> fallbackUrls = new ArrayList<>();
        public ArrayList<String> playUrls = new ArrayList<>();
        public ArrayList<String> playNames = new ArrayList<>();
        /** The audio and quality tracks the channel's lines offer. */
        public final ArrayList<TrackRef> tracks = new ArrayList<>();

        public ChannelItem() {
        }

        /** A catalog channel: name, address and the request headers its source wants. */
        public ChannelItem(String name, String url, String referer, String origin, String userAgent) {
            this.name = name == null ? "" : name;
            this.url = url == null ? "" : url;
            this.referer = referer == null ? "" : referer;
            this.origin = origin == null ? "" : origin;
            this.userAgent = userAgent == null ? "" : userAgent;
        }
    }

    /**
     * A channel about to be played (the same thing as ChannelItem, built from a resolved line):
     * name, first address, group, stream format and extra data.
     */
    public static final class ChannelInfo extends ChannelItem {
        public ChannelInfo(String name, String url, String groupName, String format, String extra) {
            this.name = name == null ? "" : name;
            this.url = url == null ? "" : url;
            this.groupName = groupName == null ? "" : groupName;
            this.group = this.groupName;
            this.format = format == null ? "" : format;
            this.extra = extra == null ? "" : extra;
            if (!this.url.isEmpty()) this.urls.add(this.url);
        }
    }

    /** A category of the live catalog with its channels. */
    public static final class ChannelGroup {
        public final String id;
        public final String title;
        /** The channels of the group; channels is the same list under the name search uses. */
        public final ArrayList<ChannelItem> items;
        public final ArrayList<ChannelItem> channels;

        public ChannelGroup(String id, String title, ArrayList<ChannelItem> items) {
            this.id = id == null ? "" : id;
            this.title = title == null ? "" : title;
            this.items = items == null ? new ArrayList<ChannelItem>() : items;
            this.channels = this.items;
        }
    }

    /**
     * The lines found for a channel: the playable addresses (urls, then backupUrls), their stream
     * format and request headers, the route names shown to the user, and the grouped entries.
     */
    public static final class RouteGroup {
        public String type = "";
        public String name = "";
        public String label = "";
        public String extra = "";
        public String format = "";
        public String userAgent = "";
        public String referer = "";
        public Map<String, String> headers = new HashMap<>();
        public ArrayList<String> urls = new ArrayList<>();
        public ArrayList<String> backupUrls = new ArrayList<>();
        public ArrayList<String> routes = new ArrayList<>();
        public ArrayList<String> keys = new ArrayList<>();
        @SuppressWarnings("rawtypes")
        public ArrayList items = new ArrayList();
    }

    /** True when the group has at least one route to choose from. */
    public static boolean hasRoutes(RouteGroup group) {
        return group != null && group.routes != null && !group.routes.isEmpty();
    }


    /**
     * One item to download, as a batch queues it: what it is, where it plays from, the quality
     * asked for and where it is saved. DownloadStore calls the same thing Track.
     */
    public static final class DownloadCallback {
        public String trackKey = "";
        public String title = "";
        public String name = "";
        public String series = "";
        public String artist = "";
        public String albumTitle = "";
        public String source = "";
        public String provider = "";
        public String mediaType = "";
        public String sourceUrl = "";
        public String playUrl = "";
        public String quality = "";
        public String qualityError = "";
        public String fileName = "";
        public String organization = "";
        public String rootPath = "";
        public String saveRoot = "";
        public String saveSource = "";
        /** "artist" puts files in a folder per artist; anything else keeps one folder per source. */
        public String folderMode = "";
        public boolean audioAlbum;
        public int position;
        public int priority;
        public int episodeIndex;
        public int batchSize = 1;

        public JSONObject toJson() throws JSONException {
            return fieldsToJson(this);
        }

        public static DownloadCallback fromJson(JSONObject json) {
            return json == null ? null : fieldsFromJson(new DownloadCallback(), json);
        }
    }

    /**
     * A choice button's model: the selected index, how many choices there are, and what a new
     * choice does. bindSelection reads the first two and calls the third.
     */
    public interface SelectionCallback {
        int getSelectedIndex();

        int getItemCount();

        void onItemSelected(int index);
    }

    /** A cancellable load (novel pages and chapters); the same handle as ReaderHost. */
    public static final class CancelToken extends ReaderHost {
    }

    /** A loaded text and its labels, as the result cache keeps it. */
    public static final class Payload {
        public final String label;
        public final String value;
        public final String extra;

        public Payload(String label, String value, String extra) {
            this.label = label;
            this.value = value;
            this.extra = extra;
        }
    }

    /** A cached payload and when it was stored (wall-clock ms). */
    public static final class CacheEntry {
        public final Payload payload;
        public final long createdAt;

        public CacheEntry(Payload payload, long createdAt) {
            this.payload = payload;
            this.createdAt = createdAt;
        }
    }

    /** One episode of a video: its name and the address it plays from. */
    public static final class Episode {
        public String title = "";
        public String url = "";

        public Episode() {
        }

        public Episode(String title, String url) {
            this.title = title == null ? "" : title;
            this.url = url == null ? "" : url;
        }
    }

    /** An entry of a list the user can reorder; index is its place in the original list. */
    public static final class SortItem {
        public final int index;

        public SortItem(int index) {
            this.index = index;
        }
    }


    /** True for an entry that can be played itself (a song or episode, not an artist or list). */
    public static boolean isPlayable(SongInfo song) {
        return song != null && song.playable;
    }


    /**
     * The release update configuration (from the update host): the newest version and the
     * package that installs it. isValid: the version is named; isComplete: the package can also
     * be downloaded and checked (address on the update host, size and SHA-256).
     */
    public static final class ConfigParser {
        public int versionCode;
        public String versionName = "";
        public String apkUrl = "";
        public long apkSize;
        public String sha256 = "";
        public String changelog = "";
        /** Versions below this one must update before the app can be used. */
        public int minVersionCode;

        public static ConfigParser parse(JSONObject root) {
            ConfigParser config = new ConfigParser();
            if (root == null) return config;
            config.versionCode = root.optInt("versionCode", 0);
            config.versionName = root.optString("versionName", "").trim();
            config.apkUrl = root.optString("apkUrl", "").trim();
            config.apkSize = root.optLong("apkSize", 0L);
            config.sha256 = root.optString("sha256", "").trim().toLowerCase(Locale.US);
            config.minVersionCode = root.optInt("minVersionCode", 0);
            JSONArray notes = root.optJSONArray("changelog");
            if (notes != null) {
                StringBuilder text = new StringBuilder();
                for (int i = 0; i < notes.length(); i++) {
                    if (text.length() > 0) text.append('\n');
                    text.append(notes.optString(i));
                }
                config.changelog = text.toString();
            } else {
                config.changelog = root.optString("changelog", "");
            }
            return config;
        }

        public boolean isValid() {
            return versionCode > 0 && !versionName.isEmpty();
        }

        public boolean isComplete() {
            // The package lies beside latest.json on the update host (…/jalnevia_update/NAME.apk):
            // its folder must pass the same host/scheme/path check as the configuration itself.
            return isValid() && apkUrl.matches("[^?#]*/[A-Za-z0-9._-]+\\.apk")
                    && UpdateUrlUtil.isUpdateUrl(apkUrl.replaceFirst("[^/]+$", "latest.json")) && apkSize > 0 && sha256.matches("[0-9a-f]{64}");
        }
    }

    /**
     * A reload of the current content, run later on the UI thread; counter numbers the loads
     * started, so a log line can tell them apart.
     */
    public static final class LoadTask {
        public static int counter;
        public final MainActivity activity;
        /** The same activity under the name a page loader reads it by. */
        public final MainActivity this$0;
        public final int number;

        public LoadTask(MainActivity activity) {
            this.activity = activity;
            this.this$0 = activity;
            synchronized (LoadTask.class) {
                this.number = ++counter;
            }
        }
    }



    /**
     * A captured key press on its way through the clock's volume-key shortcuts: the event, the
     * account whose clock settings apply, and whether its handling has finished. While a key is
     * in flight (check() true) the next key continues its gesture instead of starting anew.
     */
    public static final class Checker {
        public final KeyEvent event;
        public final String key;
        public volatile boolean finished;

        public Checker(KeyEvent event, String key) {
            this.event = event;
            this.key = key == null ? "" : key;
        }

        /** True while this key is still being handled. */
        public boolean check() {
            return !finished;
        }

        /** A key is handled once; a finished or empty capture is skipped. */
        public boolean isValid() {
            return event != null && !finished;
        }

        /** Marks the key handled; later checks report it is no longer in flight. */
        public void finish() {
            finished = true;
        }
    }
