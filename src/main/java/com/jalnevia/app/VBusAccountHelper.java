/*
 * Builds the login request for an account, reads its JSON reply, and stores the resulting session
 * encrypted on the device. buildLoginRequest gives form-encoded bytes, which LoginRequest sends
 * only to one accepted login URL, and parseLoginResponse turns the reply into an AccountSession.
 * For storage, encryptSession writes a StoredSession as JSON and seals it with AES-GCM under a
 * fixed AAD. SecureStore keeps the EncryptedBlob as Base64 in private preferences.
 * AccountManager.loadSession reverses this with the Android keystore key, clearing everything on
 * failure; its methods serialize on the shared STORAGE_LOCK.
 */
package com.jalnevia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Iterator;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VBusAccountHelper {
    /**
     * Every message passes through safeError, so it is cut to 120 code points with control
     * characters stripped, and a null or blank message becomes a fixed default.
     */
    public static final class AccountException extends RuntimeException {
        public AccountException(String message) {
            super(safeError(message));
        }
    }

    /**
     * The constructor routes each input through a sanitizer, so no field is ever null and invalid
     * values become empty strings instead of failing.
     */
    public static final class AccountSession {
        public final String username;
        public final String token;
        public final String uid;
        public final String nickname;

        public AccountSession(String username, String token, String uid, String nickname) {
            this.username = sanitizeUsername(username);
            this.token = sanitizeToken(token);
            String cleanUid = trimOrEmpty(uid);
            // A uid must be 1 to 200 letters, digits, underscores or hyphens; anything else, such
            // as one containing a space, is stored as empty.
            this.uid = cleanUid.matches("[A-Za-z0-9_-]{1,200}") ? cleanUid : "";
            this.nickname = limitText(MAX_NICKNAME_LENGTH, nickname);
        }

        /**
         * uid and nickname may be empty; only username and token decide whether the session can be
         * used.
         */
        public boolean isUsable() {
            return username.length() > 0 && token.length() > 0;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof AccountSession)) return false;
            AccountSession session = (AccountSession) other;
            return username.equals(session.username)
                    && token.equals(session.token)
                    && uid.equals(session.uid)
                    && nickname.equals(session.nickname);
        }

        @Override
        public int hashCode() {
            int value = username.hashCode();
            value = value * 31 + token.hashCode();
            value = value * 31 + uid.hashCode();
            value = value * 31 + nickname.hashCode();
            return value;
        }

        @Override
        public String toString() {
            // Returns a fixed string, so printing the object never reveals the username, token,
            // uid or nickname.
            return "VBusAccountSession{credentials=<redacted>}";
        }
    }

    /**
     * Cookies become empty when over 32768 chars or when they contain control characters, while
     * the session reference is stored as given and may be null.
     */
    public static final class StoredSession {
        public final AccountSession session;
        public final String cookies;

        public StoredSession(AccountSession session, String cookies) {
            this.session = session;
            this.cookies = sanitizeCookies(cookies);
        }

        @Override
        public String toString() {
            return "VBusStoredSession{credentials=<redacted>, cookies=<redacted>}";
        }
    }

    /**
     * Holds its own copy of the encoded form body so close can zero it; after close the array is
     * empty, so a later configureConnection would declare a zero-length body.
     */
    public static final class LoginRequest implements AutoCloseable {
        public byte[] bytes;

        public LoginRequest(byte[] bytes) {
            this.bytes = bytes == null ? new byte[0] : bytes.clone();
        }

        @Override
        public void close() {
            Arrays.fill(bytes, (byte) 0);
            bytes = new byte[0];
        }

        public void configureConnection(HttpURLConnection connection) {
            // The URL is checked before any property is set, so a connection aimed anywhere but
            // the login endpoint is rejected untouched.
            if (!validLoginUrl(connection.getURL().toString())) {
                throw new AccountException("声音巴士登录地址不可用");
            }
            // These setters throw once the connection is open, which lands in the catch below;
            // call this before connecting and before writing the body.
            try {
                connection.setRequestMethod("POST");
                // clamp keeps the 30000 ms setting inside 1000 to 60000, so both timeouts stay
                // 30000.
                connection.setConnectTimeout(clamp(REQUEST_TIMEOUT, 1000, 60000));
                connection.setReadTimeout(clamp(REQUEST_TIMEOUT, 1000, 60000));
                // With redirects off, a 3xx reply is returned to the caller instead of the POST
                // being resent to another location.
                connection.setInstanceFollowRedirects(false);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "application/json,text/plain,*/*");
                connection.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // Fixed-length streaming requires writing exactly bytes.length bytes, which is the
                // array this request holds.
                connection.setFixedLengthStreamingMode(bytes.length);
            } catch (Exception e) {
                throw new AccountException("声音巴士登录请求暂时无法准备");
            }
        }

        @Override
        public String toString() {
            return "VBusLoginRequest{method=POST, credentials=<redacted>}";
        }
    }

    /**
     * The username is trimmed and sanitized, while the password is used exactly as typed; an
     * over-long username sanitizes to empty and so gets the missing-input message.
     */
    public static LoginRequest buildLoginRequest(String username, String password) {
        String cleanUsername = sanitizeUsername(username);
        if (cleanUsername.length() == 0 || password == null || password.length() == 0) {
            throw new AccountException("请输入声音巴士账号和密码");
        }
        // The limit counts UTF-16 chars, so at most 4096 chars are accepted.
        if (password.length() > MAX_PASSWORD_LENGTH) {
            throw new AccountException("声音巴士密码过长");
        }
        try {
            // URLEncoder applies form encoding: a space becomes + and an & or = inside a value is
            // escaped, so a password a&b is sent as a%26b.
            String body = "username=" + URLEncoder.encode(cleanUsername, "UTF-8")
                    + "&password=" + URLEncoder.encode(password, "UTF-8");
            return new LoginRequest(body.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new AccountException("声音巴士登录请求暂时无法准备");
        }
    }

    /**
     * Returns a session that carries the caller's sanitized username, not any name sent by the
     * server.
     */
    public static AccountSession parseLoginResponse(String body, String expectedUsername) {
        String text = trimOrEmpty(body);
        String expected = sanitizeUsername(expectedUsername);
        if (text.length() == 0) {
            throw new AccountException("声音巴士登录没有返回数据");
        }
        if (expected.length() == 0) {
            throw new AccountException("声音巴士账号不可用");
        }
        try {
            JSONObject root = new JSONObject(text);
            // A missing or non-numeric code reads as 0, so only an explicit code 1 counts as
            // success.
            if (root.optInt("code", 0) != 1) {
                throw new AccountException("声音巴士账号或密码错误");
            }
            Object data = root.opt("data");
            // The token is searched for across the whole reply, nested objects included, with
            // token sanitizing applied to each candidate.
            String token = findFirstString(root,
                    new String[] {"token", "user_token", "userToken"}, 0, true);
            // For a reply of code 1 with data as the plain string abc, the search finds nothing
            // because data is not a container, so the token becomes abc.
            if (token.length() == 0 && data instanceof String) {
                token = sanitizeToken((String) data);
            }
            if (token.length() == 0) {
                throw new AccountException("声音巴士登录成功，但没有返回可用会话");
            }
            // Profile fields come from data when it is an object or array, otherwise from the
            // root; in the example above, uid and nickname are looked up in the root.
            Object profile = data instanceof JSONObject || data instanceof JSONArray ? data : root;
            String uid = trimOrEmpty(findFirstString(profile,
                    new String[] {"uid", "user_id", "userId"}, 0, false));
            if (!uid.matches("[A-Za-z0-9_-]{1,200}")) uid = "";
            String nickname = limitText(MAX_NICKNAME_LENGTH, findFirstString(profile,
                    new String[] {"username", "nickname", "nick_name", "display_name"}, 0, false));
            // If no valid uid came back but the typed username is all digits, that number serves
            // as the uid, so username 12345 gives uid 12345.
            if (uid.length() == 0 && expected.matches("[0-9]{1,200}")) uid = expected;
            AccountSession session = new AccountSession(expected, token, uid, nickname);
            if (!session.isUsable()) {
                throw new AccountException("声音巴士登录成功，但没有返回可用会话");
            }
            return session;
        } catch (AccountException e) {
            throw e;
        } catch (Exception e) {
            throw new AccountException("声音巴士登录返回的数据无法读取");
        }
    }

    /**
     * Trims the input, then returns empty instead of throwing when it is blank, over 256 chars or
     * contains a control character.
     */
    public static String sanitizeUsername(String username) {
        String value = trimOrEmpty(username);
        if (value.length() == 0 || value.length() > MAX_USERNAME_LENGTH
                || containsControlChars(value)) {
            return "";
        }
        return value;
    }

    /**
     * Follows the same rule as sanitizeUsername, with an 8192-char limit.
     */
    public static String sanitizeToken(String token) {
        String value = trimOrEmpty(token);
        if (value.length() == 0 || value.length() > MAX_TOKEN_LENGTH
                || containsControlChars(value)) {
            return "";
        }
        return value;
    }

    /**
     * Follows the same rule with a 32768-char limit.
     */
    public static String sanitizeCookies(String cookies) {
        String value = trimOrEmpty(cookies);
        if (value.length() == 0) return "";
        if (value.length() > MAX_COOKIE_LENGTH || containsControlChars(value)) {
            return "";
        }
        return value;
    }

    /**
     * The fields go into JSON with schema 1, and cookie_state is added only when non-empty. The
     * UTF-8 bytes are then encrypted with AES-GCM, bound to AAD.
     */
    public static EncryptedBlob encryptSession(StoredSession session, SecretKey key, SecureRandom random) {
        try {
            JSONObject root = new JSONObject();
            root.put("schema", 1);
            root.put("username", session.session.username);
            root.put("token", session.session.token);
            root.put("uid", session.session.uid);
            root.put("nickname", session.session.nickname);
            String cookies = session.cookies;
            if (cookies.length() > 0) root.put("cookie_state", cookies);
            byte[] plain = root.toString().getBytes(StandardCharsets.UTF_8);
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // No IV is passed, so the cipher generates one; getIV below reads it back for
                // storage beside the ciphertext, which already ends with the GCM tag.
                cipher.init(Cipher.ENCRYPT_MODE, key, random);
                cipher.updateAAD(AAD);
                byte[] payload = cipher.doFinal(plain);
                try {
                    // The EncryptedBlob constructor copies both arrays before the finally blocks
                    // zero payload and plain, so the returned blob keeps intact data.
                    return new EncryptedBlob(1, cipher.getIV(), payload);
                } finally {
                    Arrays.fill(payload, (byte) 0);
                }
            } finally {
                Arrays.fill(plain, (byte) 0);
            }
        } catch (Throwable throwable) {
            // Checked crypto and JSON exceptions leave unchanged without being declared, after the
            // zeroing above has run.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Returns null for a blob of the wrong shape or for unusable JSON. Cipher exceptions
     * propagate, so a wrong key or altered data surfaces as a failed GCM tag check, which is a
     * BadPaddingException.
     */
    public static StoredSession decryptSession(EncryptedBlob blob, SecretKey key)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] iv = blob.iv.clone();
        byte[] payload = blob.payload.clone();
        byte[] plain = null;
        try {
            // Format must be 1, the IV 12 to 32 bytes, and the payload between 16 bytes (one tag)
            // and 65536 bytes; a format -1 marker from readBlob fails here and yields null.
            if (blob.format != 1 || iv.length < 12 || iv.length > 32
                    || payload.length < 16 || payload.length > LIMIT_BYTES) return null;
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // TAG_BYTES 16 gives a 128-bit tag, which must match the tag length used when
            // encrypting.
            cipher.init(Cipher.DECRYPT_MODE, key,
                    new GCMParameterSpec(8 * TAG_BYTES, iv));
            cipher.updateAAD(AAD);
            plain = cipher.doFinal(payload);
            return parseStoredSession(new String(plain, StandardCharsets.UTF_8));
        } finally {
            Arrays.fill(iv, (byte) 0);
            Arrays.fill(payload, (byte) 0);
            if (plain != null) Arrays.fill(plain, (byte) 0);
        }
    }

    /**
     * Accepts several key spellings per field. Never throws: returns null when the text is blank,
     * is not a JSON object, or lacks a usable username and token.
     */
    public static StoredSession parseStoredSession(String json) {
        String text = trimOrEmpty(json);
        if (text.length() == 0) return null;
        try {
            JSONObject root = new JSONObject(text);
            // The username is sanitized inside the AccountSession constructor, while the token is
            // sanitized here; both pass the same checks either way.
            String username = firstStringValue(root, "username", "Username",
                    "account", "Account");
            String token = sanitizeToken(firstStringValue(root, "token", "Token",
                    "user_token", "userToken"));
            String uid = trimOrEmpty(firstStringValue(root, "uid", "Uid", "user_id", "userId"));
            if (!uid.matches("[A-Za-z0-9_-]{1,200}")) uid = "";
            String nickname = limitText(MAX_NICKNAME_LENGTH, firstStringValue(root,
                    "nickname", "Nickname", "username_display", "display_name"));
            AccountSession session = new AccountSession(username, token, uid, nickname);
            if (!session.isUsable()) return null;
            // Cookies are optional: a missing or invalid value becomes empty without rejecting the
            // session.
            String cookies = sanitizeCookies(firstStringValue(root,
                    "cookie_state", "cookieState", "CookieState"));
            return new StoredSession(session, cookies);
        } catch (Exception ignored) {
            return null;
        }
    }

    public static final class KeyProvider {
        /**
         * Returns the keystore key under KEY_ALIAS, or else creates a 256-bit AES key limited to
         * GCM with no padding.
         */
        public SecretKey getOrCreateKey() {
            try {
                KeyStore store = KeyStore.getInstance("AndroidKeyStore");
                // AndroidKeyStore must be loaded, with null since it takes no stream, before any
                // entry can be read.
                store.load(null);
                Key existing = store.getKey(KEY_ALIAS, null);
                if (existing instanceof SecretKey) return (SecretKey) existing;
                KeyGenerator generator = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                        KEY_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256)
                        .setRandomizedEncryptionRequired(true)
                        .build();
                generator.init(spec);
                return generator.generateKey();
            } catch (Throwable throwable) {
                // Keystore and provider failures are rethrown as they are, undeclared.
                throw sneakyThrow(throwable);
            }
        }
    }

    /**
     * Holds format, IV and ciphertext with tag. The arrays are copies, with null turned into
     * empty. They stay non-final so wipe can swap in empty arrays after zeroing.
     */
    public static final class EncryptedBlob {
        public final int format;
        public byte[] iv;
        public byte[] payload;

        public EncryptedBlob(int format, byte[] iv, byte[] payload) {
            this.format = format;
            this.iv = iv == null ? new byte[0] : iv.clone();
            this.payload = payload == null ? new byte[0] : payload.clone();
        }

        public void wipe() {
            Arrays.fill(iv, (byte) 0);
            Arrays.fill(payload, (byte) 0);
            iv = new byte[0];
            payload = new byte[0];
        }
    }

    /**
     * Keeps one blob in private preferences, as an int format plus Base64 strings for IV and
     * payload.
     */
    public static final class SecureStore {
        public final SharedPreferences prefs;

        public SecureStore(Context context) {
            prefs = context.getSharedPreferences("vbus_account_secure_store", Context.MODE_PRIVATE);
        }

        public EncryptedBlob readBlob() {
            int format = prefs.getInt("format", 0);
            String iv = trimOrEmpty(prefs.getString("iv", ""));
            String payload = trimOrEmpty(prefs.getString("payload", ""));
            // There are three outcomes. Nothing stored gives null. A partial, oversized or
            // undecodable record gives a format -1 blob with empty arrays, which decryptSession
            // rejects, so loadSession clears the store. Otherwise the decoded blob is returned.
            boolean empty = format == 0 && iv.length() == 0 && payload.length() == 0;
            if (empty) return null;
            if (format != 1 || iv.length() == 0 || payload.length() == 0
                    || iv.length() > LIMIT_BYTES || payload.length() > LIMIT_BYTES) {
                return new EncryptedBlob(-1, new byte[0], new byte[0]);
            }
            try {
                return new EncryptedBlob(format,
                        Base64.decode(iv, Base64.NO_WRAP),
                        Base64.decode(payload, Base64.NO_WRAP));
            } catch (Exception e) {
                // Malformed Base64 makes decode throw IllegalArgumentException, which is treated
                // as a corrupt record.
                return new EncryptedBlob(-1, new byte[0], new byte[0]);
            }
        }

        public boolean writeBlob(EncryptedBlob blob) {
            byte[] iv = blob.iv.clone();
            byte[] payload = blob.payload.clone();
            try {
                // Within one editor, clear is applied before the puts regardless of call order, so
                // stale keys vanish while the new record is written. Format is always stored as 1,
                // and commit's result reports success.
                return prefs.edit()
                        .clear()
                        .putInt("format", 1)
                        .putString("iv", Base64.encodeToString(iv, Base64.NO_WRAP))
                        .putString("payload", Base64.encodeToString(payload, Base64.NO_WRAP))
                        .commit();
            } finally {
                // Only the temporary copies are zeroed; the caller keeps and wipes its own blob.
                Arrays.fill(iv, (byte) 0);
                Arrays.fill(payload, (byte) 0);
            }
        }
    }

    /**
     * Loads and clears the stored session under STORAGE_LOCK, a static object shared by every
     * instance, so reads and clears from separate managers do not interleave.
     */
    public static final class AccountManager {
        public final SecureStore store;
        public final KeyProvider keyProvider;
        public final SecureRandom random;

        public AccountManager(Context context) {
            if (context == null) throw new AccountException("声音巴士账号存储不可用");
            // Prefers the application context, falling back to the given one when that is null.
            Context app = context.getApplicationContext();
            if (app == null) app = context;
            store = new SecureStore(app);
            keyProvider = new KeyProvider();
            random = new SecureRandom();
        }

        public StoredSession loadSession() {
            synchronized (STORAGE_LOCK) {
                EncryptedBlob blob = null;
                try {
                    blob = store.readBlob();
                    if (blob == null) return null;
                    // An existing key is only looked up, never created here, so a missing key
                    // yields null and the stored blob is cleared as unreadable.
                    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                    keyStore.load(null);
                    Key stored = keyStore.getKey(KEY_ALIAS, null);
                    SecretKey key = stored instanceof SecretKey ? (SecretKey) stored : null;
                    StoredSession session = key == null ? null
                            : decryptSession(blob, key);
                    // Any unusable result, including null from the shape check or a failed parse,
                    // erases both the preferences and the key, so the next load starts empty.
                    if (session == null || session.session == null
                            || !session.session.isUsable()) {
                        clearQuietly();
                        return null;
                    }
                    return session;
                } catch (Exception ignored) {
                    clearQuietly();
                    return null;
                } finally {
                    if (blob != null) blob.wipe();
                }
            }
        }

        /**
         * Unlike clearQuietly, this reports failure. ok is true only when the preferences commit
         * succeeded and the keystore step finished without error, and the key deletion is tried
         * even if that commit failed.
         */
        public void clearAll() {
            synchronized (STORAGE_LOCK) {
                boolean ok = false;
                boolean cleared = false;
                try {
                    cleared = store.prefs.edit().clear().commit();
                } catch (Exception ignored) {
                }
                try {
                    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                    keyStore.load(null);
                    if (keyStore.containsAlias(KEY_ALIAS)) keyStore.deleteEntry(KEY_ALIAS);
                    ok = cleared;
                } catch (Exception ignored) {
                }
                if (!ok) throw new AccountException("无法清除声音巴士登录信息");
            }
        }

        // Drops the stored data and the key, ignoring any failure.
        private void clearQuietly() {
            try {
                store.prefs.edit().clear().commit();
            } catch (Exception ignored) {
            }
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                if (keyStore.containsAlias(KEY_ALIAS)) keyStore.deleteEntry(KEY_ALIAS);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Trims, drops ISO control code points, trims again, then cuts to maxLength code points so
     * surrogate pairs are never split. With maxLength 3, the input ab, newline, cd becomes abcd
     * and then abc.
     */
    public static String limitText(int maxLength, String value) {
        String clean = trimOrEmpty(value);
        if (clean.length() == 0) return "";
        StringBuilder builder = new StringBuilder(clean.length());
        for (int index = 0; index < clean.length();) {
            int codePoint = clean.codePointAt(index);
            index += Character.charCount(codePoint);
            if (!Character.isISOControl(codePoint)) builder.appendCodePoint(codePoint);
        }
        clean = builder.toString().trim();
        int count = clean.codePointCount(0, clean.length());
        if (count <= maxLength) return clean;
        // offsetByCodePoints turns the code-point limit into a char index, since a character
        // outside the basic plane counts once but takes two chars.
        int end = clean.offsetByCodePoints(0, maxLength);
        return clean.substring(0, end);
    }

    // Only the fixed HTTPS login endpoint is accepted.
    private static boolean validLoginUrl(String url) {
        try {
            URI uri = new URI(trimOrEmpty(url));
            // Under the jalnevia.server setting the connection goes to the mirror that stands for
            // vbus.cc (VBusNetworkClient.openConnection maps it): checked as the address it replaced.
            if (Nat64MirrorUtils.isHostBlocked(uri.getHost())) uri = new URI("https://vbus.cc" + uri.getRawPath()
                    + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()) + (uri.getRawFragment() == null ? "" : "#" + uri.getRawFragment()));
            // Accepts only https on host vbus.cc with the default port or 443, the exact login
            // path, and no query, fragment or user info; adding a query such as x=1 fails. A URI
            // with no parsable host returns null from getHost, which also fails.
            int port = uri.getPort();
            return "https".equalsIgnoreCase(uri.getScheme())
                    && "vbus.cc".equalsIgnoreCase(uri.getHost())
                    && (port == -1 || port == 443)
                    && "/api/v1/user/login".equals(uri.getPath())
                    && trimOrEmpty(uri.getRawQuery()).length() == 0
                    && trimOrEmpty(uri.getRawFragment()).length() == 0
                    && trimOrEmpty(uri.getUserInfo()).length() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Searches depth-first for the first non-empty value under names. In each object the listed
     * names are tried in order, then nested objects and arrays in keys() order. Calls start at
     * depth 0 and stop past depth 3, with each array counting as a level.
     */
    public static String findFirstString(Object value, String[] names, int depth,
                                         boolean tokenOnly) {
        if (value == null || value == JSONObject.NULL || depth > 3) return "";
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (String name : names) {
                String found = asSafeString(object.opt(name));
                // With tokenOnly, a candidate over 8192 chars or containing control characters is
                // skipped and the search goes on.
                found = tokenOnly ? sanitizeToken(found) : trimOrEmpty(found);
                if (found.length() > 0) return found;
            }
            Iterator<String> fields = object.keys();
            while (fields.hasNext()) {
                Object child = object.opt(fields.next());
                if (child instanceof JSONObject || child instanceof JSONArray) {
                    String found = findFirstString(child, names, depth + 1, tokenOnly);
                    if (found.length() > 0) return found;
                }
            }
            return "";
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int index = 0; index < array.length(); index++) {
                String found = findFirstString(array.opt(index), names, depth + 1, tokenOnly);
                if (found.length() > 0) return found;
            }
        }
        return "";
    }

    /**
     * Returns the first non-empty string or number among names on this object only, without
     * descending into children or sanitizing.
     */
    public static String firstStringValue(JSONObject object, String... names) {
        for (String name : names) {
            String value = asSafeString(object.opt(name));
            if (value.length() > 0) return value;
        }
        return "";
    }

    /**
     * Only strings and numbers count, so a number such as 12345 yields the text 12345, while
     * booleans, objects and arrays yield empty.
     */
    public static String asSafeString(Object value) {
        if (value == null || value == JSONObject.NULL) return "";
        if (value instanceof String || value instanceof Number) {
            return trimOrEmpty(String.valueOf(value));
        }
        return "";
    }

    public static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Checks each UTF-16 char against the ISO control ranges U+0000 to U+001F and U+007F to
     * U+009F.
     */
    public static boolean containsControlChars(String value) {
        for (int index = 0; index < value.length(); index++) {
            if (Character.isISOControl(value.charAt(index))) return true;
        }
        return false;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static String safeError(String value) {
        String safe = limitText(MAX_ERROR_LENGTH, value);
        return safe.length() == 0 ? "声音巴士账号暂时不可用" : safe;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast to T is erased and never checked, so the original throwable leaves as is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) throwable;
    }

    /**
     * Caps decoded IV and payload sizes in decryptSession and Base64 text lengths in readBlob.
     */
    private static final int LIMIT_BYTES = 65536;
    private static final int TAG_BYTES = 16;
    private static final int MAX_NICKNAME_LENGTH = 200;
    private static final int MAX_ERROR_LENGTH = 120;
    private static final int MAX_USERNAME_LENGTH = 256;
    private static final int MAX_TOKEN_LENGTH = 8192;
    private static final int MAX_COOKIE_LENGTH = 32768;
    private static final int MAX_PASSWORD_LENGTH = 4096;
    private static final int REQUEST_TIMEOUT = 30000;
    /**
     * Changing this alias or AAD_TEXT makes existing blobs unreadable: a new alias finds no key
     * and a new AAD fails the tag check, and either way loadSession clears the stored data.
     */
    private static final String KEY_ALIAS = "com.jalnevia.app.vbus.account.aes.v1";
    private static final String AAD_TEXT = "com.jalnevia.app.VBusAccountSupport.v1";
    public static final byte[] AAD = AAD_TEXT.getBytes(StandardCharsets.UTF_8);
    public static final Object STORAGE_LOCK = new Object();
}
