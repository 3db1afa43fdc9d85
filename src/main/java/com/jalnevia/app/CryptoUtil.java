/*
 * Turns the JSON replies of several music platforms' login, account-status and song-quality
 * endpoints into small value objects, builds the query strings for those endpoints, and keeps
 * login sessions encrypted on the device. A QR login runs buildQrCreateQuery, then
 * createQrChallenge on the reply, then repeated buildQrCheckQuery and checkQrLogin calls, and
 * checkQrLogin calls createSession once a credential appears. Later, refreshSession,
 * applyQqProfile and bindUserProfile derive new LoginSession instances from an existing one. The
 * nested value classes run their text arguments through the length and control-character filters
 * near the bottom, so instances hold bounded text. SecureSessionStore keeps the source-keyed
 * session map as one AES-GCM blob in SharedPreferences, and the static storeLock guards loading
 * and removal across all instances.
 */
package com.jalnevia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CryptoUtil {
    /**
     * One QR login attempt: source is the normalized platform id, while key keeps the raw login
     * type (for example qq_wechat or qq_qq) that buildQrCheckQuery dispatches on, and token is the
     * value sent back on each poll.
     */
    public static final class QrChallenge {
        public final String source;
        public final String key;
        public final String token;
        public final String imageUrl;
        public final String deviceId;
        /**
         * deviceId and machineId are only filled for the kg login type and are passed through to
         * the kg check query, where they may be empty.
         */
        public final String machineId;

        public QrChallenge(String source, String key, String token, String imageUrl,
                    String deviceId, String machineId) {
            // normalizeSource turns anything but the four known ids into an empty string, which
            // isValid then rejects.
            this.source = CryptoUtil.normalizeSource(source);
            this.key = CryptoUtil.cleanId(key);
            // A token longer than 4096 characters or holding any control character becomes empty
            // rather than truncated, so the challenge fails isValid.
            this.token = CryptoUtil.cleanValue(4096, token);
            // Anything other than an http(s) address with a host or an accepted base64 image data
            // URI is reduced to an empty string here.
            this.imageUrl = CryptoUtil.sanitizeImageUrl(imageUrl);
            this.deviceId = CryptoUtil.cleanId(deviceId);
            this.machineId = CryptoUtil.cleanId(machineId);
        }

        /**
         * deviceId and machineId are not checked, so a kg challenge without them still counts as
         * valid.
         */
        public final boolean isValid() {
            return CryptoUtil.isSupportedSource(source)
                    && !key.isEmpty()
                    && !token.isEmpty()
                    && !imageUrl.isEmpty();
        }

        /**
         * Only the source is printed; token, image and key are kept out of logs.
         */
        @Override
        public final String toString() {
            return "MusicPlatformQrChallenge{source=" + source
                    + ", key=<redacted>}";
        }
    }

    /**
     * As checkQrLogin builds it: success with a session and finished=false on login, finished=true
     * with no session when the QR code is dead, and both false (pending) while polling should go
     * on.
     */
    public static final class LoginResult {
        public final boolean success;
        public final boolean finished;
        public final String message;
        public final LoginSession session;

        public LoginResult(boolean success, boolean finished,
                    String message, LoginSession session) {
            this.success = success;
            this.finished = finished;
            // Upstream messages can be long or hold control characters; they are stripped and cut
            // to 200 characters.
            this.message = CryptoUtil.cleanText(200, message);
            this.session = session;
        }

        public static LoginResult pending(String message) {
            return new LoginResult(false, false, message, null);
        }
    }

    /**
     * value holds the normalized quality code from normalizeQualityCode, not the raw upstream key;
     * hash stays mutable because parseQualityList sets it after construction, and only for kg
     * entries.
     */
    public static final class TrackEntry {
        public String hash = "";
        public final String label;
        public final String value;

        public TrackEntry(String label, String value, String size) {
            this.label = CryptoUtil.cleanText(120, label);
            this.value = CryptoUtil.cleanId(value);
            CryptoUtil.cleanText(40, size);
        }
    }

    public static final class AccountChoice {
        public final String userId;
        public final String nickname;

        public AccountChoice(String userId, String nickname) {
            this.userId = CryptoUtil.cleanId(userId);
            this.nickname = CryptoUtil.cleanText(120, nickname);
        }
    }

    /**
     * Immutable; every update in this class (asLoggedIn, refreshSession, applyQqProfile,
     * bindUserProfile) builds a new instance with the constructor filters reapplied.
     */
    public static final class LoginSession {
        public final String source;
        public final String credential;
        public final String uid;
        public final String displayName;
        public final String statusSummary;
        public final long savedAtMs;
        public final long checkedAtMs;
        public final boolean verified;

        public LoginSession(String source, String credential, String uid,
                     String displayName, String statusSummary, long savedAtMs,
                     long checkedAtMs, boolean verified) {
            this.source = CryptoUtil.normalizeSource(source);
            // The credential must be non-empty and free of control characters within 32768
            // characters, otherwise it becomes empty and isUsable fails.
            this.credential = CryptoUtil.sanitizeCookie(credential);
            this.uid = CryptoUtil.cleanId(uid);
            this.displayName = CryptoUtil.cleanText(160, displayName);
            this.statusSummary = CryptoUtil.cleanText(1000, statusSummary);
            // Negative timestamps are clamped to 0; createSession itself passes 0 for checkedAtMs
            // before any refresh has run.
            this.savedAtMs = Math.max(0L, savedAtMs);
            this.checkedAtMs = Math.max(0L, checkedAtMs);
            this.verified = verified;
        }

        /**
         * Missing fields fall back to empty strings, zero times and false; a record whose source
         * or credential fails the filters yields null, which parseSessions then skips.
         */
        public static LoginSession fromJson(JSONObject object) {
            if (object == null) {
                return null;
            }
            LoginSession session = new LoginSession(object.optString("source", ""),
                    object.optString("credential", ""),
                    object.optString("uid", ""), object.optString("displayName", ""),
                    object.optString("statusSummary", ""), object.optLong("savedAtMs", 0L),
                    object.optLong("checkedAtMs", 0L), object.optBoolean("verified", false));
            return session.isUsable() ? session : null;
        }

        /**
         * Only source and credential decide usability; an empty uid or display name is allowed.
         */
        public final boolean isUsable() {
            return CryptoUtil.isSupportedSource(source)
                    && !credential.isEmpty();
        }

        /**
         * Keys mirror the names read by fromJson, so a save and load through SecureSessionStore
         * rebuilds the same fields.
         */
        public final JSONObject toJson() throws JSONException {
            JSONObject object = new JSONObject();
            object.put("source", source);
            object.put("credential", credential);
            object.put("uid", uid);
            object.put("displayName", displayName);
            object.put("statusSummary", statusSummary);
            object.put("savedAtMs", savedAtMs);
            object.put("checkedAtMs", checkedAtMs);
            object.put("verified", verified);
            return object;
        }

        /**
         * Used by refreshSession for sources with no status check: keeps identity and credential,
         * stamps checkedAtMs with the current time and marks the session verified with a fixed
         * status line.
         */
        public final LoginSession asLoggedIn() {
            return new LoginSession(source, credential, uid,
                    displayName, "已登录",
                    savedAtMs, System.currentTimeMillis(), true);
        }

        @Override
        public final String toString() {
            return "MusicPlatformSession{source=" + source + ", credential=<redacted>}";
        }
    }

    /**
     * Collects name/value pairs from Set-Cookie header values in arrival order; the map is exposed
     * for callers to read or serialize.
     */
    public static final class CookieSession {
        public final LinkedHashMap<String, String> cookies =
                new LinkedHashMap<>();

        public final void parseSetCookie(String header) {
            // Only the part before the first ';' is used, so attributes such as Path or Expires
            // are ignored; for "a=b; Path=/" the name is a and the value b.
            String raw = header == null ? "" : header.trim();
            int semicolon = raw.indexOf(';');
            if (semicolon >= 0) raw = raw.substring(0, semicolon);
            raw = raw.trim();
            int equals = raw.indexOf('=');
            // No '=' or an '=' in first position means no name, so the header is ignored.
            if (equals <= 0) return;
            String name = raw.substring(0, equals).trim();
            String value = raw.substring(equals + 1).trim();
            if (!validCookieName(name) || !validCookieValue(value)) {
                return;
            }
            // An empty value deletes the cookie; at most 8 distinct cookies are kept.
            if (value.isEmpty()) {
                cookies.remove(name);
            } else if (cookies.containsKey(name)
                    || cookies.size() < 8) {
                cookies.put(name, value);
            }
        }

        @Override
        public final synchronized String toString() {
            return "MusicPlatformUpstreamLoginSession{cookies=<redacted>, count="
                    + cookies.size() + '}';
        }
    }

    /**
     * Unchecked exception whose message is user-facing text, stripped of control characters and
     * limited to 240 characters by cleanText.
     */
    public static class CryptoException extends RuntimeException {
        public CryptoException(String message) {
            super(CryptoUtil.cleanText(240, message));
        }
    }

    /**
     * Thrown by createSession when a kg login reply lists several accounts; the list is copied so
     * later changes to the caller's list do not reach it, and the caller can retry with one chosen
     * user id.
     */
    public static final class AccountChoiceException extends CryptoException {
        public final ArrayList<AccountChoice> choices;

        public AccountChoiceException(ArrayList<AccountChoice> choices) {
            super("请选择要登录的酷狗账号");
            this.choices = new ArrayList<>(choices);
        }
    }

    /**
     * Its fixed message contains the phrase isLoginExpiredError looks for, so that check also
     * returns true for this exception.
     */
    public static final class SessionExpiredException extends CryptoException {
        public SessionExpiredException() {
            super("账号登录已过期，请重新登录");
        }
    }

    public static final class SecureSessionStore {
        private static final String STORE = "music_platform_accounts_secure_store";
        /**
         * Alias of the AES key inside AndroidKeyStore; loadSessions and getOrCreateKey look the
         * key up by this name.
         */
        private static final String STORE_KEY = "com.jalnevia.app.music.platform.accounts.aes.v1";
        /**
         * Written with every save; a stored value that differs makes loadSessions wipe the
         * preferences file.
         */
        private static final int STORE_FORMAT = 1;
        /**
         * Upper bound for the Base64 text of the IV and payload and for the decrypted byte count.
         */
        private static final int MAX_STORE_TEXT_CHARS = 196608;
        public final Context context;

        public SecureSessionStore(Context context) {
            if (context == null) {
                throw new CryptoException("音乐账号安全存储不可用");
            }
            // The application context is kept when there is one, so the store does not hold on to
            // a shorter-lived context such as an activity.
            Context applicationContext = context.getApplicationContext();
            this.context = applicationContext != null ? applicationContext : context;
        }

        /**
         * Reads format, IV and payload, decrypts with the keystore key and parses the JSON; any
         * failure along the way clears the whole preferences file and yields an empty map, so
         * broken data is dropped rather than read again next time.
         */
        public final LinkedHashMap<String, LoginSession> loadSessions() {
            synchronized (storeLock) {
                SharedPreferences preferences =
                        context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
                String encodedIv = preferences.getString("iv", "");
                String encodedPayload = preferences.getString("payload", "");
                int storedFormat = preferences.getInt("format", 0);
                // Nothing stored yet is a normal case and returns an empty map without touching
                // the file.
                if (encodedIv.isEmpty() || encodedPayload.isEmpty()) {
                    return new LinkedHashMap<>();
                }
                // Format mismatch or oversized text is treated like damage and wiped before any
                // decryption is tried.
                if (storedFormat != STORE_FORMAT
                        || encodedIv.length() > MAX_STORE_TEXT_CHARS
                        || encodedPayload.length() > MAX_STORE_TEXT_CHARS) {
                    preferences.edit().clear().commit();
                    return new LinkedHashMap<>();
                }
                byte[] plain = null;
                try {
                    // The key is only looked up here, never created; without it the payload cannot
                    // be decrypted, so the exception path clears the store.
                    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                    keyStore.load(null);
                    Key key = keyStore.getKey(STORE_KEY, null);
                    if (!(key instanceof SecretKey)) {
                        throw new IllegalStateException("missing key");
                    }
                    byte[] iv = Base64.decode(encodedIv, Base64.NO_WRAP);
                    byte[] encrypted = Base64.decode(encodedPayload, Base64.NO_WRAP);
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, (SecretKey) key,
                            new GCMParameterSpec(128, iv));
                    // The same associated data as in saveSessions must be supplied, otherwise
                    // doFinal fails the tag check and the store is cleared.
                    cipher.updateAAD(STORE_AAD);
                    plain = cipher.doFinal(encrypted);
                    // The plaintext byte count is compared with the character cap that
                    // saveSessions enforces on its UTF-8 bytes.
                    if (plain.length > MAX_STORE_TEXT_CHARS) {
                        throw new IllegalStateException("record too large");
                    }
                    String json = new String(plain, StandardCharsets.UTF_8);
                    return parseSessions(json);
                } catch (Exception e) {
                    // Unreadable or tampered store: drop it.
                    preferences.edit().clear().commit();
                    return new LinkedHashMap<>();
                } finally {
                    // The decrypted bytes are zeroed on every exit path, including successful
                    // parsing and exceptions.
                    if (plain != null) Arrays.fill(plain, (byte) 0);
                }
            }
        }

        /**
         * Writes only sessions stored under the four known source keys, in the fixed order wyy,
         * qq, kg, xmla, and drops unusable ones; a map holding qq, xmla and an unknown key is
         * saved as the array [qq, xmla].
         */
        public final void saveSessions(LinkedHashMap<String, LoginSession> sessions) {
            String json;
            try {
                JSONObject root = new JSONObject();
                root.put("version", 1);
                JSONArray array = new JSONArray();
                for (String source : new String[]{"wyy", "qq", "kg", "xmla"}) {
                    LoginSession session = sessions.get(source);
                    if (session != null && session.isUsable()) {
                        array.put(session.toJson());
                    }
                }
                root.put("sessions", array);
                json = root.toString();
            } catch (Exception e) {
                // JSON errors are replaced with a generic message so no session content reaches
                // the exception text.
                throw new CryptoException("音乐账号会话无法保存");
            }
            byte[] plain = json.getBytes(StandardCharsets.UTF_8);
            // Oversized JSON is refused before encryption and its bytes are zeroed first, since
            // the finally block below does not cover this exit.
            if (plain.length > MAX_STORE_TEXT_CHARS) {
                Arrays.fill(plain, (byte) 0);
                throw new CryptoException("音乐账号会话过大，无法安全保存");
            }
            byte[] encrypted = null;
            try {
                // Creates the key on first save; later saves reuse the same alias.
                SecretKey key = getOrCreateKey();
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // No IV is given; the key requires randomized encryption, so the provider picks a
                // fresh IV for each save, which getIV then reads back for storage.
                cipher.init(Cipher.ENCRYPT_MODE, key);
                cipher.updateAAD(STORE_AAD);
                encrypted = cipher.doFinal(plain);
                byte[] iv = cipher.getIV();
                // commit writes synchronously and reports success, so a failed write surfaces as
                // an exception instead of being lost.
                boolean saved = context
                        .getSharedPreferences(STORE, Context.MODE_PRIVATE)
                        .edit()
                        .putInt("format", STORE_FORMAT)
                        .putString("iv", Base64.encodeToString(iv, Base64.NO_WRAP))
                        .putString("payload", Base64.encodeToString(encrypted, Base64.NO_WRAP))
                        .commit();
                if (!saved) {
                    throw new CryptoException("无法安全保存音乐账号");
                }
            } catch (CryptoException e) {
                throw e;
            } catch (Exception e) {
                throw new CryptoException("无法安全保存音乐账号");
            } finally {
                // Both plaintext and ciphertext buffers are zeroed whether encryption succeeded or
                // not.
                Arrays.fill(plain, (byte) 0);
                if (encrypted != null) Arrays.fill(encrypted, (byte) 0);
            }
        }

        /**
         * An unknown or blank source does nothing; otherwise the whole read-modify-write runs
         * under storeLock, and the nested loadSessions lock on the same object is re-entered by
         * the same thread.
         */
        public final void removeSession(String source) {
            String normalizedSource = normalizeSource(source);
            if (normalizedSource.isEmpty()) return;
            synchronized (storeLock) {
                LinkedHashMap<String, LoginSession> sessions = loadSessions();
                sessions.remove(normalizedSource);
                // When the last session goes, the file is cleared outright instead of storing an
                // encrypted empty array.
                if (sessions.isEmpty()) {
                    context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
                            .edit().clear().commit();
                } else {
                    saveSessions(sessions);
                }
            }
        }

        /**
         * Returns the existing keystore key under STORE_KEY or generates a new AES key there,
         * limited to encrypt and decrypt in GCM mode with no padding and randomized encryption.
         */
        public static SecretKey getOrCreateKey() throws Exception {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Key existing = keyStore.getKey(STORE_KEY, null);
            if (existing instanceof SecretKey) return (SecretKey) existing;
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                    STORE_KEY,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .build();
            generator.init(spec);
            return generator.generateKey();
        }
    }

    /**
     * Associated data bound into every GCM tag, so a payload encrypted with a different label
     * fails to decrypt.
     */
    public static final byte[] STORE_AAD = "com.jalnevia.app.MusicPlatformAccountSupport.v1"
            .getBytes(StandardCharsets.UTF_8);
    /**
     * Static, so every SecureSessionStore instance locks on the same object.
     */
    public static final Object storeLock = new Object();

    /**
     * True only for the four ids accepted by normalizeSource, after trimming and lowercasing.
     */
    public static boolean isSupportedSource(String raw) {
        return !normalizeSource(raw).isEmpty();
    }

    /**
     * source here is a login type (qq_wechat, qq_qq, kg or xmla), not a normalized source, and is
     * also kept as the challenge key. For qq_qq, a reply whose data object holds qrsig "abc" and
     * qrcode_img set to an http image address yields source qq, key qq_qq and token abc.
     */
    public static QrChallenge createQrChallenge(String source, String json) {
        try {
            JSONObject root = new JSONObject(sanitizeJson(json));
            JSONObject data = root.optJSONObject("data");
            // Some replies put the fields at the top level instead of under data, so the root is
            // searched instead.
            if (data == null) data = root;
            QrChallenge challenge;
            if ("qq_wechat".equals(source)) {
                challenge = new QrChallenge("qq", source,
                        optFirstString(data, "qrcode"),
                        optFirstString(data, "url", "qrcode_img", "image"),
                        "", "");
            } else if ("qq_qq".equals(source)) {
                challenge = new QrChallenge("qq", source,
                        optFirstString(data, "qrsig"),
                        optFirstString(data, "qrcode_img", "url", "image"),
                        "", "");
            } else if ("kg".equals(source)) {
                challenge = new QrChallenge("kg", source,
                        optFirstString(data, "qrcode", "key"),
                        optFirstString(data, "qrcode_img", "url", "image"),
                        cleanId(optFirstString(data, "dfid")),
                        cleanId(optFirstString(data, "mid")));
            } else if ("xmla".equals(source)) {
                challenge = new QrChallenge("xmla", source,
                        optFirstString(data, "qrid", "id"),
                        optFirstString(data, "qrcode_img", "url", "image"),
                        "", "");
            } else {
                throw new CryptoException("二维码登录类型不受支持");
            }
            // A reply that parses but lacks a token or an acceptable image is reported as unusable
            // rather than returned.
            if (!challenge.isValid()) {
                throw new CryptoException("上游没有返回可用的登录二维码");
            }
            return challenge;
        } catch (CryptoException e) {
            throw e;
        } catch (Exception e) {
            throw new CryptoException("登录二维码数据无法读取");
        }
    }

    /**
     * Interprets one poll reply for a challenge. An invalid or null challenge ends the flow at
     * once; any exception while parsing yields pending, so one malformed poll reply does not end
     * the login.
     */
    public static LoginResult checkQrLogin(QrChallenge challenge, String json) {
        String source = challenge == null ? "" : challenge.source;
        if (challenge == null || !challenge.isValid()) {
            return new LoginResult(false, true, "登录二维码已失效", null);
        }
        try {
            JSONObject root = new JSONObject(sanitizeJson(json));
            // kg replies carry a status: 4 means logged in and builds the session from the same
            // reply, 0 means the code expired, and any other value keeps waiting.
            if ("kg".equals(source)) {
                JSONObject data = root.optJSONObject("data");
                // A status inside data wins over one at the root; -1 when neither exists falls
                // through to pending.
                int status = data == null
                        ? root.optInt("status", -1)
                        : data.optInt("status", root.optInt("status", -1));
                if (status == 4) {
                    return new LoginResult(true, false, "登录成功",
                            createSession(source, json));
                }
                if (status == 0) {
                    return new LoginResult(false, true, "登录二维码已失效", null);
                }
                return LoginResult.pending("等待酷狗扫码确认");
            }

            // Other sources: a cookie found at the root or anywhere in the nested JSON counts as
            // success, provided createSession accepts the reply.
            int code = root.optInt("code", -1);
            String cookie = firstNonBlank(optFirstString(root, "cookies", "cookie", "ck"),
                    findStringField(root, new String[]{"cookies", "cookie", "ck"}, 0));
            if (!sanitizeCookie(cookie).isEmpty()) {
                try {
                    return new LoginResult(true, false, "登录成功",
                            createSession(source, json));
                } catch (CryptoException ignored) {
                    // Fall through and report the upstream status instead.
                }
            }
            // The upstream message is taken from the root first, then from the first msg or
            // message field found deeper, cut to 160 characters.
            String message = cleanText(160, firstNonBlank(
                    optFirstString(root, "msg", "message"),
                    findStringField(root, new String[]{"msg", "message"}, 0)));
            // Code 200 without a usable cookie means the scan was confirmed but the credential has
            // not arrived yet, so polling continues.
            if (code == 200) {
                return LoginResult.pending("已确认登录，正在读取账号信息");
            }
            // A non-zero code stays pending unless its message says not logged in, invalid or
            // expired; for example code 66 with message "waiting" returns pending "waiting". Code
            // 0 without a cookie falls through to the finished result below.
            if (code != 0) {
                String lowerMessage = message.toLowerCase(Locale.US);
                if (!isNotLoggedInMessage(lowerMessage)
                        && lowerMessage.indexOf("失效") < 0
                        && lowerMessage.indexOf("过期") < 0
                        && lowerMessage.indexOf("expired") < 0) {
                    return LoginResult.pending(message.isEmpty() ? "等待扫码确认" : message);
                }
            }
            return new LoginResult(false, true,
                    message.isEmpty() ? "登录二维码已失效" : message, null);
        } catch (Exception failure) {
            return LoginResult.pending("等待扫码确认");
        }
    }

    /**
     * Reads the list of quality options for one song. Returns options in first-seen order with one
     * entry per normalized code; a parse failure anywhere yields an empty list, because entries
     * are only copied out after the loop.
     */
    public static ArrayList<TrackEntry> parseQualityList(String source, String json) {
        String normalizedSource = normalizeSource(source);
        ArrayList<TrackEntry> entries = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(sanitizeJson(json));
            // The option list sits at different depths: qq uses data[0].qn, kg uses data[0] when
            // that is itself an array, and other sources use data directly.
            JSONArray qn = root.optJSONArray("data");
            if (qn == null) return entries;
            if ("qq".equals(normalizedSource)) {
                JSONObject first = qn.optJSONObject(0);
                qn = first == null ? null : first.optJSONArray("qn");
            } else if ("kg".equals(normalizedSource)
                    && qn.optJSONArray(0) != null) {
                qn = qn.optJSONArray(0);
            }
            if (qn == null) return entries;

            LinkedHashMap<String, TrackEntry> byValue = new LinkedHashMap<>();
            for (int i = 0; i < qn.length(); i++) {
                Object raw = qn.opt(i);
                String value;
                String label;
                String size = "";
                boolean vip = false;
                // Object options normally name their code in "qn"; when that is missing the first
                // key is taken as the code and its value as the size.
                if (raw instanceof JSONObject) {
                    JSONObject option = (JSONObject) raw;
                    value = option.optString("qn", "");
                    value = value == null ? "" : value.trim();
                    size = cleanText(40, option.optString("size", ""));
                    label = cleanText(80, option.optString("name", ""));
                    vip = option.optBoolean("isvip", false)
                            || option.optBoolean("isVip", false);
                    if (value.isEmpty()) {
                        Iterator<String> keys = option.keys();
                        if (keys.hasNext()) {
                            value = cleanId(keys.next());
                            size = cleanText(40, option.optString(value, size));
                        }
                    }
                } else {
                    value = String.valueOf(i);
                    size = cleanText(40, qn.optString(i, ""));
                    label = "";
                }
                String code = normalizeQualityCode(value);
                // Entries with no code or with a size of "null" are skipped.
                if (code.isEmpty() || "null".equalsIgnoreCase(size)) continue;
                if (label.isEmpty()) {
                    // Only when upstream gave no name is a label derived from the code and
                    // position.
                    label = describeQuality(i, normalizedSource, value);
                }
                if (vip && label.indexOf("VIP") < 0) label += " VIP";
                // VIP and size are appended only if the label does not already contain them, so
                // names that include the size are not doubled.
                if (!size.isEmpty() && label.indexOf(size) < 0) {
                    label += " " + size;
                }
                TrackEntry entry = new TrackEntry(label, code, size);
                if ("kg".equals(normalizedSource)
                        && raw instanceof JSONObject) {
                    String hash = ((JSONObject) raw).optString("hash", "");
                    // Only a 32-character hex hash is kept; anything else leaves the empty
                    // default.
                    if (hash.matches("[a-fA-F0-9]{32}")) entry.hash = hash;
                }
                // A repeated code replaces the earlier entry but keeps the earlier position in the
                // LinkedHashMap.
                byValue.put(code, entry);
            }
            entries.addAll(byValue.values());
        } catch (Exception ignored) {
        }
        return entries;
    }

    /**
     * Expects {"version":1,"sessions":[...]}; another version gives an empty map. A later record
     * for the same source overwrites an earlier one, and any exception empties the map instead of
     * returning a partial result.
     */
    public static LinkedHashMap<String, LoginSession> parseSessions(String json) {
        LinkedHashMap<String, LoginSession> sessions = new LinkedHashMap<>();
        try {
            JSONObject root = new JSONObject(sanitizeJson(json));
            if (root.optInt("version", 0) != 1) return sessions;
            JSONArray array = root.optJSONArray("sessions");
            if (array == null) return sessions;
            for (int i = 0; i < array.length(); i++) {
                LoginSession session = LoginSession.fromJson(array.optJSONObject(i));
                if (session != null && session.isUsable()) {
                    sessions.put(session.source, session);
                }
            }
        } catch (Exception ignored) {
            sessions.clear();
        }
        return sessions;
    }

    /**
     * base must be non-null. Non-qq or unusable sessions come back unchanged. The uin is looked
     * for in the reply's root, then under data, then in the current uid, then in the cookie, and
     * an empty result keeps the old uid; a parse failure returns base as it is.
     */
    public static LoginSession applyQqProfile(LoginSession base, String json) {
        if (!base.isUsable() || !"qq".equals(base.source)) {
            return base;
        }
        try {
            JSONObject root = new JSONObject(sanitizeJson(json));
            JSONObject nested = root.optJSONObject("data");
            String uin = normalizeQqUin(firstNonBlank(
                    optFirstString(root, "encrypt_uin", "uin", "uid", "id"),
                    optFirstString(nested, "encrypt_uin", "uin", "uid", "id")));
            if (uin.isEmpty()) uin = extractUserId("qq", base.uid);
            if (uin.isEmpty()) uin = extractUin(base.credential);
            // The reply's nickname wins over the stored display name, which only fills in when the
            // reply has none.
            String nickname = firstNonBlank(
                    optFirstString(root, "name", "uname", "nickname", "nick"),
                    optFirstString(nested, "name", "uname", "nickname", "nick"),
                    base.displayName);
            return new LoginSession(base.source, base.credential,
                    uin.isEmpty() ? base.uid : uin, nickname,
                    base.statusSummary, base.savedAtMs, base.checkedAtMs,
                    base.verified);
        } catch (Exception ignored) {
            return base;
        }
    }

    /**
     * Only wyy and qq sessions accept a user binding; input may be a bare id or a profile link,
     * checked by extractUserId, and every other field is carried over.
     */
    public static LoginSession bindUserProfile(LoginSession session, String input) {
        if (session != null && session.isUsable() && supportsBindUser(session.source)) {
            String uid = extractUserId(session.source, input);
            if (uid.isEmpty()) {
                throw new CryptoException("用户 UID 或个人主页链接格式不正确");
            }
            return new LoginSession(session.source, session.credential, uid,
                    session.displayName, session.statusSummary, session.savedAtMs,
                    session.checkedAtMs, session.verified);
        }
        throw new CryptoException("当前账号不支持绑定用户资料");
    }

    /**
     * Builds a fresh session from a login reply. kg builds its credential from data fields, other
     * sources take a cookie string; uid and nickname are searched anywhere in the reply.
     */
    public static LoginSession createSession(String source, String json) {
        String normalizedSource = normalizeSource(source);
        if (!isSupportedSource(normalizedSource)) {
            throw new CryptoException("当前来源不支持账号登录");
        }
        try {
            JSONObject root = new JSONObject(sanitizeJson(json));
            String credential;
            if ("kg".equals(normalizedSource)) {
                credential = buildKgCookie(root);
                // No credential but a list of accounts means the phone number maps to several kg
                // users; the caller gets the choices and can retry with buildPhoneLoginQuery's
                // userId.
                if (credential.isEmpty()) {
                    ArrayList<AccountChoice> choices =
                            parseKgAccountChoices(normalizedSource, json);
                    if (!choices.isEmpty()) {
                        throw new AccountChoiceException(choices);
                    }
                    throw new CryptoException(buildLoginError(
                            "酷狗登录失败，请重新获取验证码", root));
                }
            } else {
                credential = sanitizeCookie(firstNonBlank(
                        optFirstString(root, "cookies", "cookie", "ck"),
                        findStringField(root, new String[]{"cookies", "cookie", "ck"}, 0)));
                // An absent code counts as 0, so replies without a code are accepted when they
                // carry a cookie; codes other than 0 and 200 fail even with a cookie.
                int code = root.optInt("code", 0);
                if (credential.isEmpty() || (code != 0 && code != 200)) {
                    throw new CryptoException(buildLoginError(
                            sourceDisplayName(normalizedSource) + "登录失败", root));
                }
            }
            String uid = readUserId(root);
            // A qq reply without an id falls back to the uin inside the cookie.
            if ("qq".equals(normalizedSource) && uid.isEmpty()) {
                uid = extractUin(credential);
            }
            if ("kg".equals(normalizedSource) && uid.isEmpty()) {
                // kg credentials are query-style text, so the user id can be read back from its
                // userid parameter.
                uid = cleanId(findQueryParam(credential, "userid"));
            }
            String nickname = readNickname(root);
            // verified starts true only for sources with no status check (xmla); the others wait
            // for refreshSession, and checkedAtMs stays 0 until then.
            return new LoginSession(normalizedSource, credential, uid, nickname,
                    "已登录，尚未刷新账号状态", System.currentTimeMillis(), 0L,
                    !supportsSessionCheck(normalizedSource));
        } catch (AccountChoiceException e) {
            throw e;
        } catch (CryptoException e) {
            throw e;
        } catch (Exception e) {
            throw new CryptoException(sourceDisplayName(normalizedSource)
                    + "登录返回的数据无法读取");
        }
    }

    /**
     * Checks a status reply against the session's source. wyy needs code 200 and no not-logged-in
     * message, qq needs an item with code 200 in the data array, kg needs status 1 with a data
     * object; failing these throws SessionExpiredException. The JSON is parsed first, so even
     * xmla, which skips every check, fails on malformed input.
     */
    public static LoginSession refreshSession(LoginSession session, String json) {
        if (session == null || !session.isUsable()) {
            throw new SessionExpiredException();
        }
        String source = session.source;
        try {
            JSONObject root = new JSONObject(sanitizeJson(json));
            String summary;
            JSONObject profile;
            if ("wyy".equals(source)) {
                String message = cleanText(400,
                        optFirstString(root, "msg", "message"));
                if (isNotLoggedInMessage(message)
                        || root.optInt("code", 0) != 200) {
                    throw new SessionExpiredException();
                }
                profile = root.optJSONObject("data");
                // The wyy profile may sit under data, profile or account; missing all three still
                // succeeds, and the ids and nickname then come from the root.
                if (profile == null) profile = root.optJSONObject("profile");
                if (profile == null) profile = root.optJSONObject("account");
                summary = message.isEmpty() ? "账号登录状态正常" : message;
            } else if ("qq".equals(source)) {
                JSONArray accounts = root.optJSONArray("data");
                profile = null;
                JSONObject authenticated = null;
                if (accounts != null) {
                    for (int i = 0; i < accounts.length(); i++) {
                        JSONObject item = accounts.optJSONObject(i);
                        // The first item with code 200 is kept as a fallback profile, and the loop
                        // stops at the first one that also yields a uin.
                        if (item == null || item.optInt("code", 0) != 200) continue;
                        if (profile == null) profile = item;
                        String uin = normalizeQqUin(firstNonBlank(
                                optFirstString(item, "id", "uin", "uid", "encrypt_uin"),
                                readUserId(item)));
                        if (!uin.isEmpty()) {
                            authenticated = item;
                            break;
                        }
                    }
                }
                if (authenticated != null) profile = authenticated;
                if (profile == null) throw new SessionExpiredException();
                summary = buildQqStatusSummary(profile);
            } else if ("kg".equals(source)) {
                profile = root.optJSONObject("data");
                if (root.optInt("status", 0) != 1 || profile == null) {
                    throw new SessionExpiredException();
                }
                // kg profiles carry the same nickname and VIP field names, so the shared summary
                // builder is used.
                summary = buildWyyStatusSummary(profile);
            } else {
                return session.asLoggedIn();
            }

            String uid = session.uid;
            // For qq the uin is re-resolved from the profile, then the root, then the stored uid,
            // then the cookie, and replaces the uid only when found.
            if ("qq".equals(source)) {
                String uin = normalizeQqUin(firstNonBlank(
                        optFirstString(profile, "id", "uin", "uid", "encrypt_uin"),
                        readUserId(profile), readUserId(root)));
                if (uin.isEmpty()) uin = extractUserId("qq", uid);
                if (uin.isEmpty()) uin = extractUin(session.credential);
                if (!uin.isEmpty()) uid = uin;
            } else {
                // For other sources the first non-blank of profile id, root id and old uid wins.
                uid = firstNonBlank(readUserId(profile), readUserId(root), uid);
            }
            String nickname = firstNonBlank(readNickname(profile),
                    readNickname(root), session.displayName);
            // Credential and savedAtMs are carried over; checkedAtMs and verified mark this
            // successful check.
            return new LoginSession(source, session.credential, uid, nickname,
                    summary, session.savedAtMs, System.currentTimeMillis(), true);
        } catch (SessionExpiredException e) {
            throw e;
        } catch (Exception e) {
            throw new CryptoException("账号状态返回的数据无法读取");
        }
    }

    /**
     * Accepts a base64 image data URI or an http(s) address with a host, up to 196608 characters,
     * and returns it unchanged. "data:image/PNG;base64,AAAA" passes because the header is compared
     * in lower case while the returned text keeps its case.
     */
    public static String sanitizeImageUrl(String raw) {
        String value = cleanValue(196_608, raw);
        if (value.isEmpty()) return "";
        int comma = value.indexOf(',');
        if (comma > 0 && value.regionMatches(true, 0, "data:", 0, 5)) {
            String metadata = value.substring(0, comma).toLowerCase(Locale.US);
            String payload = value.substring(comma + 1);
            if (!("data:image/png;base64".equals(metadata)
                    || "data:image/jpeg;base64".equals(metadata)
                    || "data:image/jpg;base64".equals(metadata)
                    || "data:image/webp;base64".equals(metadata))
                    || payload.isEmpty()
                    || !payload.matches("[A-Za-z0-9+/_-]+={0,2}")) {
                return "";
            }
            return value;
        }
        // Not a data URI: a value the URI parser rejects, or one without scheme or host, gives an
        // empty string.
        try {
            URI uri = new URI(value);
            String scheme = uri.getScheme();
            scheme = scheme == null ? "" : scheme.toLowerCase(Locale.US);
            if (("http".equals(scheme) || "https".equals(scheme))
                    && uri.getHost() != null) {
                return value;
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Removes byte order marks wherever they occur and trims; text over 196608 characters becomes
     * an empty string, which JSONObject then rejects, sending callers down their error paths.
     */
    public static String sanitizeJson(String raw) {
        String text = (raw == null ? "" : raw)
                .replace("\uFEFF", "").trim();
        if (text.length() > 196_608) return "";
        return text;
    }

    /**
     * Trims, then returns an empty string for empty or too-long input or any control character;
     * unlike cleanText it never strips or truncates, it rejects the whole value.
     */
    public static String cleanValue(int maxLength, String raw) {
        String value = (raw == null ? "" : raw).trim();
        if (value.isEmpty() || value.length() > maxLength) return "";
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            if (character < 0x20 || character == 0x7F) return "";
        }
        return value;
    }

    /**
     * Same rule as cleanValue with a 32768-character limit, applied to credentials.
     */
    public static String sanitizeCookie(String raw) {
        String value = (raw == null ? "" : raw).trim();
        if (value.isEmpty() || value.length() > 32_768) return "";
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            if (character < 0x20 || character == 0x7F) return "";
        }
        return value;
    }

    /**
     * Names may use only letters, digits and the HTTP token punctuation listed below, up to 128
     * characters.
     */
    private static boolean validCookieName(String name) {
        if (name == null || name.isEmpty() || name.length() > 128) return false;
        for (int i = 0; i < name.length(); i++) {
            char character = name.charAt(i);
            if (!((character >= '0' && character <= '9')
                    || (character >= 'A' && character <= 'Z')
                    || (character >= 'a' && character <= 'z')
                    || character == '!' || character == '#'
                    || character == '$' || character == '%'
                    || character == '&' || character == '\''
                    || character == '*' || character == '+'
                    || character == '-' || character == '.'
                    || character == '^' || character == '_'
                    || character == '`' || character == '|'
                    || character == '~')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Values may be empty, which parseSetCookie treats as deletion, but may not hold spaces,
     * control characters, DEL or ';', up to 4096 characters.
     */
    private static boolean validCookieValue(String value) {
        if (value == null || value.length() > 4096) return false;
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            if (character < 0x21 || character == 0x7F || character == ';') {
                return false;
            }
        }
        return true;
    }

    /**
     * " QQ " becomes "qq"; anything outside the four ids becomes an empty string, which the
     * capability checks and isSupportedSource treat as unsupported.
     */
    public static String normalizeSource(String raw) {
        String source = (raw == null ? "" : raw)
                .trim().toLowerCase(Locale.US);
        return ("wyy".equals(source) || "qq".equals(source)
                || "kg".equals(source) || "xmla".equals(source))
                ? source : "";
    }

    /**
     * Binding a user id is limited to wyy and qq, matching the host checks in extractUserId.
     */
    public static boolean supportsBindUser(String source) {
        source = normalizeSource(source);
        return "wyy".equals(source) || "qq".equals(source);
    }

    /**
     * Phone-code login covers wyy, kg and xmla; the query builders below rely on this to leave kg
     * or xmla as their final case.
     */
    public static boolean supportsPhoneCode(String source) {
        source = normalizeSource(source);
        return "wyy".equals(source) || "kg".equals(source)
                || "xmla".equals(source);
    }

    /**
     * xmla is missing here, so its sessions are marked verified at creation and refreshSession
     * skips checking them.
     */
    public static boolean supportsSessionCheck(String source) {
        source = normalizeSource(source);
        return "wyy".equals(source) || "qq".equals(source)
                || "kg".equals(source);
    }

    /**
     * Maps named qualities to index codes, case-sensitively: "320" becomes "1", while "higH" and
     * "high" get different codes; anything else passes through unchanged.
     */
    public static String normalizeQualityCode(String value) {
        if ("128".equals(value)) return "0";
        if ("320".equals(value)) return "1";
        if ("flac".equals(value)) return "2";
        if ("high".equals(value)) return "3";
        if ("higH".equals(value)) return "4";
        return value;
    }

    /**
     * Checks run in order and the first match wins; an unknown code falls back to a one-based
     * position label, so code "xyz" at index 2 becomes "品质 3".
     */
    public static String describeQuality(int index, String source,
                                          String code) {
        if ("higH".equals(code)) return "Hi-Res";
        if ("qishui".equals(source) && "3".equals(code)) return "臻品音质";
        if ("xmla".equals(source)) {
            if ("0".equals(code)) return "标准音质";
            if ("1".equals(code)) return "高清音质";
            if ("2".equals(code)) return "超高音质";
        }
        String lower = code.toLowerCase(Locale.US);
        if ("z3d".equals(lower)) return "3D音质";
        if ("sq".equals(lower) || "lossless".equals(lower)) return "无损";
        if ("hq".equals(lower)) return "高品质";
        if ("0".equals(lower) || "128".equals(lower)) return "标准";
        if ("1".equals(lower) || "320".equals(lower)) return "高品质";
        if ("2".equals(lower) || "flac".equals(lower)) return "无损";
        if ("high".equals(lower) || "high".equals(code)) return "Hi-Res";
        if ("master".equals(lower)) return "母带";
        if (lower.indexOf("atmos") >= 0
                || "surround_sound".equals(lower)) {
            return "全景声";
        }
        if (lower.indexOf("clear") >= 0) return "清澈人声";
        if (lower.indexOf("tape") >= 0) return "磁带音质";
        if (lower.indexOf("multitrack") >= 0) return "多音轨";
        if ("hifi".equals(lower)) return "HiFi";
        return "品质 " + (index + 1);
    }

    /**
     * Takes the login type used by createQrChallenge, not a normalized source, so qq_wechat and
     * qq_qq get different create queries.
     */
    public static String buildQrCreateQuery(String source) {
        if ("qq_wechat".equals(source)) {
            return "type=qq_login_qr_create";
        }
        if ("qq_qq".equals(source)) {
            return "type=qq_login_qr_create_qq";
        }
        if ("kg".equals(source)) {
            return "type=kg_login_qr_create&islite=0";
        }
        if ("xmla".equals(source)) {
            return "type=xmla_login_qr_create";
        }
        throw new CryptoException("当前来源不支持扫码登录");
    }

    /**
     * Dispatches on the stored login type; kg also sends the device and machine ids, URL-encoded
     * and possibly empty.
     */
    public static String buildQrCheckQuery(QrChallenge challenge) {
        if (challenge == null || !challenge.isValid()) {
            throw new CryptoException("登录二维码已失效");
        }
        String key = challenge.key;
        String token = challenge.token;
        if ("qq_wechat".equals(key)) {
            return "type=qq_login_qr_check&qrcode="
                    + urlEncode(token);
        }
        if ("qq_qq".equals(key)) {
            return "type=qq_login_qr_check_qq&qrsig="
                    + urlEncode(token);
        }
        if ("kg".equals(key)) {
            return "type=kg_login_qr_check&qrcode="
                    + urlEncode(token) + "&islite=0&dfid="
                    + urlEncode(challenge.deviceId) + "&mid="
                    + urlEncode(challenge.machineId);
        }
        if ("xmla".equals(key)) {
            return "type=xmla_login_qr_check&id="
                    + urlEncode(token);
        }
        throw new CryptoException("登录二维码类型不受支持");
    }

    /**
     * Spaces and hyphens are removed from the phone number, which must then be 11 digits starting
     * with 1, and the code must be 4 to 8 digits; "138-0013-8000" becomes "13800138000".
     */
    public static String buildPhoneLoginQuery(String source, String phone,
                                              String code, String userId) {
        source = normalizeSource(source);
        String mobile = (phone == null ? "" : phone).replaceAll("[\\s-]", "");
        if (!mobile.matches("1[0-9]{10}")) {
            mobile = "";
        }
        String verifyCode = (code == null ? "" : code).trim();
        if (!verifyCode.matches("[0-9]{4,8}")) {
            verifyCode = "";
        }
        if (!supportsPhoneCode(source) || mobile.isEmpty() || verifyCode.isEmpty()) {
            throw new CryptoException("请输入手机号和验证码");
        }
        if ("wyy".equals(source)) {
            return "type=wyy_login_phonecode&mobile=" + urlEncode(mobile)
                    + "&code=" + urlEncode(verifyCode);
        }
        if ("xmla".equals(source)) {
            return "type=xmla_login_code&phone=" + urlEncode(mobile)
                    + "&code=" + urlEncode(verifyCode);
        }
        // Only kg remains after the checks above; the optional user id is sent after the user
        // picked an account from an AccountChoiceException.
        String query = "type=kg_login_phonecode&mobile=" + urlEncode(mobile)
                + "&code=" + urlEncode(verifyCode);
        String kgUserId = cleanId(userId);
        if (!kgUserId.isEmpty()) {
            query = query + "&userid=" + urlEncode(kgUserId);
        }
        return query + "&islite=0";
    }

    /**
     * Prefers an upstream msg, message or error field, or a string-valued data field, and falls
     * back to a per-source generic text when none exists or the reply does not parse.
     */
    public static String buildSendCodeError(String source, String json) {
        String message = sourceDisplayName(source) + "验证码发送失败，请稍后再试";
        try {
            JSONObject root = new JSONObject(sanitizeJson(json));
            String upstream = cleanText(160, firstNonBlank(
                    optFirstString(root, "msg", "message", "error"),
                    root.opt("data") instanceof String
                            ? (String) root.opt("data") : ""));
            if (!upstream.isEmpty()) {
                message = upstream;
            }
        } catch (Exception ignored) {
        }
        return message;
    }

    /**
     * Phone rules match buildPhoneLoginQuery; xmla is the only supported source left at the end.
     */
    public static String buildSendCodeQuery(String source, String phone) {
        source = normalizeSource(source);
        phone = cleanId((phone == null ? "" : phone)
                .replaceAll("[\\s-]", ""));
        if (!phone.matches("1[0-9]{10}") || !supportsPhoneCode(source)) {
            throw new CryptoException("请输入正确的手机号");
        }
        if ("wyy".equals(source)) {
            return "type=wyy_login_sendcode&mobile="
                    + urlEncode(phone);
        }
        if ("kg".equals(source)) {
            return "type=kg_login_sendcode&mobile="
                    + urlEncode(phone);
        }
        return "type=xmla_login_sendcode&phone="
                + urlEncode(phone);
    }

    /**
     * Matches known not-logged-in and expired phrases in an exception message; a null message
     * turns into the text "null" and matches nothing.
     */
    public static boolean isLoginExpiredError(Throwable throwable) {
        String message = throwable == null ? ""
                : String.valueOf(throwable.getMessage());
        String lower = message.toLowerCase(Locale.US);
        return lower.indexOf("未登录") >= 0
                || lower.indexOf("请先登录") >= 0
                || lower.indexOf("登录已过期") >= 0
                || lower.indexOf("login expired") >= 0
                || lower.indexOf("invalid cookie") >= 0
                || lower.indexOf("not.login") >= 0;
    }

    /**
     * One line per present field (account, cookie expiry, VIP, SVIP), joined with newlines; with
     * none present a fixed status line is used.
     */
    public static String buildQqStatusSummary(JSONObject profile) {
        ArrayList<String> items = new ArrayList<>();
        String uid = cleanText(100,
                optFirstString(profile, "id", "uin", "uid"));
        String cookieEnd = cleanText(100,
                optFirstString(profile, "expired_end", "cookie_end"));
        String vipEnd = cleanText(100,
                optFirstString(profile, "vipTimeEnd", "vip_end"));
        String suVipEnd = cleanText(100,
                optFirstString(profile, "suVipTimeEnd", "svip_end"));
        if (!uid.isEmpty()) items.add("账号：" + uid);
        if (!cookieEnd.isEmpty()) items.add("Cookie 到期：" + cookieEnd);
        if (!vipEnd.isEmpty()) items.add("VIP 到期：" + vipEnd);
        if (!suVipEnd.isEmpty()) items.add("SVIP 到期：" + suVipEnd);
        return items.isEmpty() ? "账号登录状态正常" : joinLines(items);
    }

    /**
     * Scans cookie pairs for uin, wxuin or qqmusic_uin, compared case-insensitively, and returns
     * the first value that is 4 to 20 digits and not all zeros; "uin=o0123456; x=1" yields
     * "0123456".
     */
    public static String extractUin(String cookie) {
        String sanitized = sanitizeCookie(cookie);
        if (sanitized.isEmpty()) return "";
        for (String part : sanitized.split(";")) {
            int equals = part.indexOf('=');
            if (equals <= 0) continue;
            String key = part.substring(0, equals).trim()
                    .toLowerCase(Locale.US);
            if (!"uin".equals(key)
                    && !"wxuin".equals(key)
                    && !"qqmusic_uin".equals(key)) {
                continue;
            }
            String value = part.substring(equals + 1).trim();
            try {
                // The value is URL-decoded when possible; a decoding error keeps the raw text.
                value = URLDecoder.decode(value, "UTF-8");
            } catch (Exception ignored) {
            }
            // Some cookies prefix the numeric uin with "o".
            if (value.matches("[oO][0-9]{4,20}")) {
                value = value.substring(1);
            }
            if (value.matches("[0-9]{4,20}") && !value.matches("0+")) {
                return value;
            }
        }
        return "";
    }

    /**
     * For kg the id is a song hash; an unsupported source or an empty or invalid id gives an empty
     * query.
     */
    public static String buildSongQualityQuery(String source, String songId) {
        source = normalizeSource(source);
        songId = cleanId(songId);
        if (songId.isEmpty()) return "";
        if ("wyy".equals(source)) {
            return "type=wyy_song_qn&id=" + urlEncode(songId);
        }
        if ("qq".equals(source)) {
            return "type=qq_song_info&id=" + urlEncode(songId);
        }
        if ("kg".equals(source)) {
            return "type=kg_song_qn&hash=" + urlEncode(songId);
        }
        if ("xmla".equals(source)) {
            return "type=xmla_song_qn&id=" + urlEncode(songId);
        }
        return "";
    }

    /**
     * Prefers a ready-made query string from data; otherwise builds "userid=…&token=…" with dfid
     * and mid appended when present. Missing data, user id or token gives an empty credential,
     * which createSession treats as failure.
     */
    public static String buildKgCookie(JSONObject root) {
        JSONObject data = root.optJSONObject("data");
        String cookie = sanitizeCookie(optFirstString(data,
                "shy_query", "query", "cookies"));
        if (!cookie.isEmpty()) return cookie;
        if (data == null) return "";
        String userId = cleanId(optFirstString(data, "userid", "user_id"));
        String token = cleanValue(8192, optFirstString(data, "token"));
        if (userId.isEmpty() || token.isEmpty()) return "";
        StringBuilder value = new StringBuilder();
        value.append("userid=").append(urlEncode(userId))
                .append("&token=").append(urlEncode(token));
        String dfid = cleanId(optFirstString(data, "dfid"));
        String mid = cleanId(optFirstString(data, "mid"));
        if (!dfid.isEmpty()) {
            value.append("&dfid=").append(urlEncode(dfid));
        }
        if (!mid.isEmpty()) {
            value.append("&mid=").append(urlEncode(mid));
        }
        return sanitizeCookie(value.toString());
    }

    /**
     * Reads data.info_list from a kg reply; entries without a user id are skipped, and the
     * nickname falls back to the id, so each choice has a label.
     */
    public static ArrayList<AccountChoice> parseKgAccountChoices(
            String source, String json) {
        ArrayList<AccountChoice> choices = new ArrayList<>();
        if (!"kg".equals(normalizeSource(source))) {
            return choices;
        }
        try {
            JSONObject root = new JSONObject(sanitizeJson(json));
            JSONObject data = root.optJSONObject("data");
            JSONArray infoList = data == null
                    ? null : data.optJSONArray("info_list");
            if (infoList == null) {
                return choices;
            }
            for (int index = 0; index < infoList.length(); index++) {
                JSONObject info = infoList.optJSONObject(index);
                if (info == null) continue;
                String userId = cleanId(
                        optFirstString(info, "userid", "user_id", "id"));
                String nickname = cleanText(120, optFirstString(
                        info, "nickname", "username", "name"));
                if (!userId.isEmpty()) {
                    choices.add(new AccountChoice(
                            userId, nickname.isEmpty() ? userId : nickname));
                }
            }
        } catch (Exception ignored) {
        }
        return choices;
    }

    /**
     * An unknown source gets a generic name, so error texts built from it stay readable.
     */
    public static String sourceDisplayName(String source) {
        source = normalizeSource(source);
        if ("wyy".equals(source)) return "网易云音乐";
        if ("qq".equals(source)) return "QQ 音乐";
        if ("kg".equals(source)) return "酷狗音乐";
        if ("xmla".equals(source)) return "喜马拉雅";
        return "好听";
    }

    /**
     * Deep search: at each level the names are tried in this order before any child is visited.
     */
    public static String readUserId(JSONObject root) {
        return cleanId(findStringField(root,
                new String[]{"uid", "user_id", "userId", "userid",
                        "uin", "encrypt_uin"}, 0));
    }

    public static String readNickname(JSONObject root) {
        return cleanText(160, findStringField(root,
                new String[]{"nickname", "nick", "username", "name",
                        "displayName"}, 0));
    }

    // Depth-limited search through nested objects and arrays for the first named field.
    public static String findStringField(Object node, String[] names,
                                          int depth) {
        // Depth starts at 0, so values nested deeper than six levels below the start node are
        // never seen.
        if (node == null || depth > 6) return "";
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            for (String name : names) {
                Object value = object.opt(name);
                // Numbers are turned into text, so a numeric uid is found as well; unlike
                // optFirstString the text "null" is not filtered out here.
                if (value instanceof String || value instanceof Number) {
                    String text = String.valueOf(value).trim();
                    if (!text.isEmpty()) return text;
                }
            }
            Iterator<String> keys = object.keys();
            // Children are searched in key order and the first non-empty match anywhere wins, so a
            // shallow match under a later key loses to a deep one under an earlier key.
            while (keys.hasNext()) {
                String found = findStringField(
                        object.opt(keys.next()), names, depth + 1);
                if (!found.isEmpty()) return found;
            }
        } else if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) {
                String found = findStringField(
                        array.opt(i), names, depth + 1);
                if (!found.isEmpty()) return found;
            }
        }
        return "";
    }

    /**
     * The returned value is trimmed; if every argument is null or blank the result is an empty
     * string.
     */
    public static String firstNonBlank(String... values) {
        for (String value : values) {
            String text = value == null ? "" : value.trim();
            if (!text.isEmpty()) return text;
        }
        return "";
    }

    /**
     * Looks only at the given object, not nested ones; JSON null, booleans, objects and the
     * literal text "null" are all skipped.
     */
    public static String optFirstString(JSONObject object,
                                         String... names) {
        if (object == null) return "";
        for (String name : names) {
            Object value = object.opt(name);
            if (value instanceof String || value instanceof Number) {
                String text = String.valueOf(value).trim();
                if (!text.isEmpty()
                        && !"null".equalsIgnoreCase(text)) {
                    return text;
                }
            }
        }
        return "";
    }

    /**
     * Case-insensitive substring check; refreshSession and checkQrLogin use it to tell expiry from
     * other failures.
     */
    public static boolean isNotLoggedInMessage(String message) {
        String lower = (message == null ? "" : message)
                .toLowerCase(Locale.US);
        return lower.indexOf("未登录") >= 0
                || lower.indexOf("请先登录") >= 0
                || lower.indexOf("not login") >= 0
                || lower.indexOf("not.login") >= 0;
    }

    /**
     * Drops control characters except tab and line breaks, then drops carriage returns, trims,
     * cuts to limit and trims again, so the result may be shorter than limit: "abcd efg" with
     * limit 5 gives "abcd".
     */
    public static String cleanText(int limit, String value) {
        String text = (value == null ? "" : value)
                .replaceAll("[\\p{Cntrl}&&[^\\r\\n\\t]]", "")
                .replace("\r", "").trim();
        if (text.length() > limit) text = text.substring(0, limit).trim();
        return text;
    }

    /**
     * Rejects rather than truncates ids over 256 characters or holding control characters.
     */
    public static String cleanId(String value) {
        return cleanValue(256, value);
    }

    /**
     * Runs the qq rules of extractUserId, then narrows them: 4 to 20 digits, or 8 to 200 token
     * characters; "12" passes extractUserId but not this check.
     */
    public static String normalizeQqUin(String raw) {
        String value = extractUserId("qq", raw);
        if (value.matches("[0-9]{4,20}")) return value;
        if (value.matches("[A-Za-z0-9*_=+\\-]{8,200}")) return value;
        return "";
    }

    // Accepts a bare id or a profile link on the platform's own host.
    public static String extractUserId(String source, String raw) {
        String value = (raw == null ? "" : raw).trim();
        source = normalizeSource(source);
        // Sources other than wyy and qq never yield an id.
        if (value.isEmpty() || !supportsBindUser(source)) return "";
        if (value.startsWith("http://")
                || value.startsWith("https://")) {
            try {
                URI uri = new URI(value);
                String host = uri.getHost();
                String normalizedHost =
                        (host == null ? "" : host).toLowerCase(Locale.US);
                // The link host must be the platform's own domain or one of its subdomains; a link
                // to any other host gives an empty id.
                if ("wyy".equals(source)
                        && !"music.163.com".equals(normalizedHost)
                        && !normalizedHost.endsWith(".music.163.com")) {
                    return "";
                }
                if ("qq".equals(source)
                        && !"qq.com".equals(normalizedHost)
                        && !normalizedHost.endsWith(".qq.com")) {
                    return "";
                }
                String query = uri.getRawQuery();
                query = query == null ? "" : query;
                // The id comes from the query (id for wyy, uin for qq); failing that, from a query
                // inside the fragment, so a wyy link whose fragment is "/user/home?id=123" yields
                // "123".
                value = findQueryParam(query,
                        "wyy".equals(source) ? "id" : "uin");
                if (value.isEmpty()) {
                    String fragment = uri.getRawFragment();
                    fragment = fragment == null ? "" : fragment;
                    int question = fragment.indexOf('?');
                    if (question >= 0) {
                        value = findQueryParam(
                                fragment.substring(question + 1),
                                "wyy".equals(source) ? "id" : "uin");
                    }
                }
                // qq links may instead carry encrypt_uin in the query or the id in a /profile/uin/
                // path segment.
                if (value.isEmpty() && "qq".equals(source)) {
                    value = findQueryParam(query, "encrypt_uin");
                }
                if (value.isEmpty() && "qq".equals(source)) {
                    Pattern profile = Pattern.compile(
                            "/profile/uin/([A-Za-z0-9*_=+\\-]{2,200})(?:/|$)");
                    String path = uri.getPath();
                    Matcher matcher = profile.matcher(
                            path == null ? "" : path);
                    if (matcher.find()) value = matcher.group(1);
                }
            } catch (Exception e) {
                return "";
            }
        }
        // wyy ids must be 1 to 20 digits, qq ids 2 to 200 letters, digits or *_=+-.
        value = cleanId(value);
        if ("wyy".equals(source)) {
            return value.matches("[0-9]{1,20}") ? value : "";
        }
        return value.matches("[A-Za-z0-9*_=+\\-]{2,200}")
                ? value : "";
    }

    /**
     * Form encoding, so spaces become '+'; UTF-8 is always available, so the catch is not expected
     * to run.
     */
    public static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception impossible) {
            throw new CryptoException("登录参数无法准备");
        }
    }

    /**
     * The name is compared case-insensitively and the first match wins; pairs without '=' or with
     * an empty name are skipped, and a value that fails URL decoding is returned raw.
     */
    public static String findQueryParam(String query, String name) {
        if (query == null) return "";
        for (String pair : query.split("&")) {
            int equal = pair.indexOf('=');
            if (equal > 0
                    && name.equalsIgnoreCase(pair.substring(0, equal))) {
                try {
                    return URLDecoder.decode(
                            pair.substring(equal + 1), "UTF-8");
                } catch (Exception ignored) {
                    return pair.substring(equal + 1);
                }
            }
        }
        return "";
    }

    /**
     * Same layout as buildQqStatusSummary but with nickname and VIP end fields; refreshSession
     * uses it for kg profiles.
     */
    public static String buildWyyStatusSummary(JSONObject profile) {
        ArrayList<String> items = new ArrayList<>();
        String nickname = cleanText(120, optFirstString(
                profile, "nickname", "username", "name"));
        String vipEnd = cleanText(120, optFirstString(
                profile, "vip_end_time", "vipEndTime"));
        String suVipEnd = cleanText(120, optFirstString(
                profile, "su_vip_end_time", "svipEndTime"));
        if (!nickname.isEmpty()) items.add("账号：" + nickname);
        if (!vipEnd.isEmpty()) items.add("VIP：" + vipEnd);
        if (!suVipEnd.isEmpty()) items.add("SVIP：" + suVipEnd);
        return items.isEmpty() ? "账号登录状态正常" : joinLines(items);
    }

    public static String joinLines(ArrayList<String> items) {
        StringBuilder value = new StringBuilder();
        for (String item : items) {
            if (value.length() > 0) value.append('\n');
            value.append(item);
        }
        return value.toString();
    }

    /**
     * Gives "fallback：upstream message" when the reply has a message or a string data field,
     * otherwise the fallback alone.
     */
    public static String buildLoginError(String fallback,
                                          JSONObject root) {
        String message = cleanText(160, firstNonBlank(
                optFirstString(root, "msg", "message", "error"),
                root.opt("data") instanceof String
                        ? (String) root.opt("data") : ""));
        if (message.isEmpty()) return cleanText(200, fallback);
        String label = cleanText(200, fallback);
        return label.isEmpty() ? message : label + "：" + message;
    }
}
