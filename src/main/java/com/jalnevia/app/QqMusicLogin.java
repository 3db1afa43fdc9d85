/*
 * Drives a QR-code login on QQ's web login and trades the result for a QQ Music cookie credential,
 * using its own cookie jar and a redirect-aware HTTP helper. A caller first calls requestQrCode,
 * which resets all session state, loads the login page, downloads the PNG and derives ptqrToken
 * from the qrsig cookie. The caller then calls pollQrLogin again and again. Polling queries the
 * scan state until confirmation, caches the check_sig URL, gets an OAuth authorization code
 * through fetchAuthCode and turns it into a cookie string in exchangeCredential. Every request
 * goes through sendRequest, which checks each URL against a fixed host and path allowlist,
 * attaches and stores cookies, and honours the volatile cancelled flag.
 */
package com.jalnevia.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public final class QqMusicLogin {
    /**
     * OAuth redirect target. The inner page address is encoded here, and the whole value is
     * encoded again when it is put into a query string or the authorize form.
     */
    public static final String LOGIN_REDIRECT_URL =
            "https://y.qq.com/portal/wx_redirect.html?login_type=1&surl=" + urlEncode("https://y.qq.com/?ADTAG=myqq#type=index");
    /**
     * Set as User-Agent on every request before the caller's headers are applied, so a caller
     * header with the same name would replace it.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/141.0.0.0 Safari/537.36";
    /**
     * Session cookie jar, guarded by its own monitor rather than by lock. storeCookie and
     * fetchAuthCode cap it at 32 entries, and requestQrCode empties it.
     */
    public final ArrayList<HttpCookie> cookies = new ArrayList<HttpCookie>();
    /**
     * requestQrCode and pollQrLogin both hold this monitor, so two of those calls never interleave
     * their changes to the progress fields below.
     */
    public final Object lock = new Object();
    public final SecureRandom random = new SecureRandom();
    public final LoginEndpoints endpoints = new LoginEndpoints();
    /**
     * Volatile so a cancel from another thread is seen by throwIfCancelled. That check runs at the
     * start of both entry points, before each request hop and after each final response.
     */
    public volatile boolean cancelled;
    /**
     * Hash of qrsig set by requestQrCode and sent by queryQrState. It stays zero until a code has
     * been fetched.
     */
    public int ptqrToken;
    public String qrSig = "";
    /**
     * Progress caches. Once checkSigUrl or authCode is non-empty, later polls skip the steps that
     * produced it.
     */
    public String checkSigUrl = "";
    public String authCode = "";
    public String nickname = "";
    /**
     * Wall-clock milliseconds when the current code was fetched. Both the QrCodeImage expiry and
     * the pollQrLogin timeout add 130000 ms to it.
     */
    public long qrCreateTime;

    /**
     * Starts a fresh login. It clears the cookies and every progress field, fetches the login page
     * so its cookies land in the jar, then fetches the QR PNG, whose response sets qrsig. It
     * returns the image with an expiry 130 s after creation. It throws when cancelled, when either
     * request fails, when the image is not a PNG of at least 32 bytes, or when qrsig is missing or
     * invalid.
     */
    public final QrCodeImage requestQrCode() {
        synchronized (lock) {
            throwIfCancelled();
            // The cookies monitor is taken inside lock here; helpers also take it on its own.
            synchronized (cookies) {
                cookies.clear();
            }
            qrSig = "";
            ptqrToken = 0;
            checkSigUrl = "";
            authCode = "";
            nickname = "";
            LinkedHashMap<String, String> pageParams = new LinkedHashMap<String, String>();
            pageParams.put("appid", "716027609");
            pageParams.put("daid", "383");
            pageParams.put("style", "33");
            pageParams.put("login_text", "\u767b\u5f55");
            pageParams.put("hide_title_bar", "1");
            pageParams.put("hide_border", "1");
            pageParams.put("target", "self");
            pageParams.put("s_url", endpoints.loginJumpUrl);
            pageParams.put("pt_3rd_aid", "100497308");
            pageParams.put("theme", "2");
            pageParams.put("verify_theme", "");
            String pageUrl = buildQueryUrl(endpoints.loginPageUrl, pageParams);
            HttpResult pageResult = sendRequest("GET", pageUrl, pageHeaders(endpoints.xuiRefererUrl),
                    null, 0, 1048576);
            // Redirects are not followed for this page (maxRedirects 0), so any 2xx or 3xx status
            // counts as reachable. The body is not used; only the cookies stored by sendRequest
            // carry forward.
            if (pageResult.statusCode < 200 || pageResult.statusCode >= 400) {
                throw new CryptoUtil.CryptoException("QQ 登录页面暂时不可用");
            }
            LinkedHashMap<String, String> imageParams = new LinkedHashMap<String, String>();
            imageParams.put("appid", "716027609");
            imageParams.put("e", "2");
            imageParams.put("l", "M");
            imageParams.put("s", "3");
            imageParams.put("d", "72");
            imageParams.put("v", "4");
            // Masking the sign bit keeps the value, and so its remainder, non-negative. The
            // remainder is zero-padded to 18 digits, so 42 becomes t=0.000000000000000042, a
            // random fraction that changes on every fetch.
            long positiveRandom = random.nextLong() & Long.MAX_VALUE;
            String cacheNumber = String.format(Locale.US, "%018d", positiveRandom % 1000000000000000000L);
            imageParams.put("t", "0." + cacheNumber);
            imageParams.put("daid", "383");
            imageParams.put("pt_3rd_aid", "100497308");
            imageParams.put("u1", endpoints.loginJumpUrl);
            LinkedHashMap<String, String> imageHeaders = new LinkedHashMap<String, String>();
            imageHeaders.put("Referer", pageUrl);
            imageHeaders.put("Accept", "image/avif,image/webp,image/apng,image/*,*/*");
            HttpResult imageResult = sendRequest("GET", buildQueryUrl(endpoints.qrShowUrl, imageParams),
                    imageHeaders, null, 0, 524288);
            // 32 bytes is the smallest body accepted; isPng then checks the signature.
            if (imageResult.statusCode != 200 || imageResult.body.length < 32 || !isPng(imageResult.body)) {
                throw new CryptoUtil.CryptoException("QQ 登录二维码获取失败，请重新获取");
            }
            // qrsig arrives as a Set-Cookie on the image response and is read back from the jar,
            // newest entry first.
            String nextSig = getCookieValue("qrsig");
            if (!isValidText(4096, nextSig)) {
                throw new CryptoUtil.CryptoException("QQ 登录二维码缺少有效状态，请重新获取");
            }
            throwIfCancelled();
            // ptqrtoken is a hash of the qrsig cookie
            int hash = 0;
            // Each step computes hash = hash*33 + char, and int overflow wraps silently. For "ab":
            // 0 → 97 → 97*33 + 98 = 3299. The mask below clears the sign bit so the token is never
            // negative.
            for (int i = 0; i < nextSig.length(); i++) {
                hash += (hash << 5) + nextSig.charAt(i);
            }
            // The fields are assigned only after every check has passed. A failed refresh
            // therefore leaves qrSig empty, since it was cleared above, and pollQrLogin then asks
            // for a new code.
            qrSig = nextSig;
            ptqrToken = hash & Integer.MAX_VALUE;
            qrCreateTime = System.currentTimeMillis();
            return new QrCodeImage(imageResult.body, qrCreateTime + 130000L);
        }
    }

    /**
     * Advances the login by at most one stage per call and reports the outcome. State code 66
     * means waiting, 67 means scanned and awaiting confirmation. Any other failure or expiry sets
     * needsRefresh; success carries the credential. It throws when no code was requested, when
     * cancelled, or when a later step fails; the caller can poll again to retry.
     */
    public final QrPollResult pollQrLogin() {
        synchronized (lock) {
            throwIfCancelled();
            if (qrSig.length() == 0) {
                throw new CryptoUtil.CryptoException("请重新获取 QQ 登录二维码");
            }
            // Uses the same 130 s window as the expiry returned by requestQrCode. An expired code
            // is reported, not thrown, so the caller can fetch a new one.
            if (System.currentTimeMillis() - qrCreateTime > 130000L) {
                return new QrPollResult(false, true, "QQ 登录二维码已失效，请重新获取",
                        "", "", "");
            }
            // After confirmation checkSigUrl stays set, so retries skip the state query and go
            // straight to the authorization steps.
            if (checkSigUrl.length() == 0) {
                QrLoginState state = queryQrState();
                if (state.code == 66) {
                    return new QrPollResult(false, false, "等待 QQ 扫码", "", "", "");
                }
                if (state.code == 67) {
                    return new QrPollResult(false, false, "已扫码，请在 QQ 中确认", "", "", "");
                }
                // Code 0 without a usable URL is treated like any other unknown code. The server's
                // message is shown when present, and needsRefresh is set.
                if (state.code != 0 || state.url.length() == 0) {
                    String message = state.message.length() > 0 ? state.message : "QQ 登录二维码已失效，请重新获取";
                    return new QrPollResult(false, true, message, "", "", "");
                }
                // validateCheckSigUrl throws on a disallowed URL before the assignment, leaving
                // checkSigUrl empty so the next poll queries the state again.
                checkSigUrl = validateCheckSigUrl(state.url);
                nickname = state.nickname;
            }
            try {
                // The code is cached so a failed exchange repeats only exchangeCredential on the
                // next poll.
                if (authCode.length() == 0) {
                    authCode = fetchAuthCode();
                }
                return exchangeCredential(authCode);
            } catch (CryptoUtil.CryptoException error) {
                throw error;
            } catch (Exception error) {
                throw new CryptoUtil.CryptoException("QQ 已确认登录，账号凭证换取失败，正在重试");
            }
        }
    }

    /**
     * Turns the confirmed check_sig URL into an OAuth authorization code. Four requests run in
     * order, each relying on cookies stored by the one before. First check_sig (up to 8 redirects)
     * collects login cookies such as p_skey. Then the OAuth show page (up to 5), then the
     * authorize POST with redirects off so its Location can be read, then the callback page (up to
     * 5). It needs checkSigUrl to be set.
     */
    public final String fetchAuthCode() {
        HttpResult stateResult = sendRequest("GET", checkSigUrl, pageHeaders(endpoints.xuiRefererUrl),
                null, 8, 1048576);
        if (stateResult.statusCode < 200 || stateResult.statusCode >= 400) {
            throw new CryptoUtil.CryptoException("QQ 已确认登录，授权状态读取失败，正在重试");
        }
        // g_tk is a hash of the p_skey cookie
        int gtk = 5381;
        // If p_skey is absent, g_tk stays 5381. Otherwise hash = hash*33 + char starting from
        // 5381; for "a" that is 5381*33 + 97 = 177670. The sign bit is then cleared.
        String psKey = getCookieValue("p_skey");
        if (psKey.length() != 0) {
            for (int i = 0; i < psKey.length(); i++) {
                gtk += (gtk << 5) + psKey.charAt(i);
            }
            gtk &= Integer.MAX_VALUE;
        }
        // A random 32-character lowercase hex value, sent both in the show-page query and in the
        // authorize form so the two requests carry the same state.
        String oauthState = UUID.randomUUID().toString().replace("-", "").toLowerCase(Locale.US);
        LinkedHashMap<String, String> pageParams = new LinkedHashMap<String, String>();
        pageParams.put("which", "Login");
        pageParams.put("display", "pc");
        pageParams.put("response_type", "code");
        pageParams.put("client_id", "100497308");
        pageParams.put("redirect_uri", endpoints.redirectUri);
        pageParams.put("state", oauthState);
        pageParams.put("scope", "get_user_info,get_app_friends");
        String oauthPageUrl = buildQueryUrl(endpoints.oauthShowUrl, pageParams);
        HttpResult oauthPageResult = sendRequest("GET", oauthPageUrl, pageHeaders(endpoints.graphReferer),
                null, 5, 1048576);
        if (oauthPageResult.statusCode < 200 || oauthPageResult.statusCode >= 400) {
            throw new CryptoUtil.CryptoException("QQ 音乐授权页面暂时不可用，正在重试");
        }
        // The ui value set by the server is reused. If none exists, a random uppercase UUID is
        // stored as a secure cookie for the graph host, so attachCookies sends it on the POST
        // while the form repeats it.
        String uiValue = getCookieValue("ui");
        if (uiValue.length() <= 0) {
            uiValue = UUID.randomUUID().toString().toUpperCase(Locale.US);
            try {
                URI graphUri = new URI(endpoints.graphOrigin + "/");
                HttpCookie cookie = new HttpCookie("ui", uiValue);
                cookie.setPath("/");
                cookie.setSecure(true);
                String host = graphUri.getHost();
                cookie.setDomain((host != null ? host : "").toLowerCase(Locale.US));
                synchronized (cookies) {
                    // Any cookie with the same name, domain and path is removed first so the jar
                    // keeps one copy. When the jar already holds 32 cookies, the new one is
                    // silently not added.
                    removeMatchingCookie(cookie);
                    if (!cookie.hasExpired() && cookies.size() < 32) {
                        cookies.add(cookie);
                    }
                }
            } catch (Exception error) {
                throw new CryptoUtil.CryptoException("QQ 音乐授权会话无法建立，正在重试");
            }
        }
        LinkedHashMap<String, String> form = new LinkedHashMap<String, String>();
        form.put("response_type", "code");
        form.put("client_id", "100497308");
        form.put("redirect_uri", endpoints.redirectUri);
        form.put("scope", "get_user_info,get_app_friends");
        form.put("state", oauthState);
        form.put("switch", "");
        form.put("from_ptlogin", "1");
        form.put("src", "1");
        form.put("update_auth", "1");
        form.put("openapi", "1010_1030");
        form.put("g_tk", String.valueOf(gtk));
        form.put("auth_time", String.valueOf(System.currentTimeMillis()));
        form.put("ui", uiValue);
        LinkedHashMap<String, String> formHeaders = new LinkedHashMap<String, String>();
        formHeaders.put("Origin", endpoints.graphOrigin);
        formHeaders.put("Referer", oauthPageUrl);
        formHeaders.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        formHeaders.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        // Form encoding matches buildQueryUrl but has no leading separator. Pairs keep insertion
        // order and empty values become "key=".
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> item : form.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(urlEncode(item.getKey())).append('=').append(urlEncode(item.getValue()));
        }
        // With maxRedirects 0, sendRequest returns the 3xx response itself, and its Location is
        // carried in the result.
        HttpResult authorizeResult = sendRequest("POST", endpoints.oauthAuthorizeUrl, formHeaders,
                body.toString().getBytes(StandardCharsets.UTF_8), 0, 1048576);
        if (authorizeResult.statusCode != 301 && authorizeResult.statusCode != 302) {
            throw new CryptoUtil.CryptoException("QQ 音乐授权没有返回登录凭证，正在重试");
        }
        String loginCallback;
        try {
            // Location is resolved against the authorize URL so relative redirects work.
            // validateUrl then requires an allowed https URL, and the host and path test narrows
            // it to the redirect page only. Any failure becomes the untrusted-callback message.
            loginCallback = validateUrl(new URL(new URL(endpoints.oauthAuthorizeUrl),
                    authorizeResult.location).toString());
            URI callbackUri = new URI(loginCallback);
            String callbackHost = callbackUri.getHost();
            String callbackPath = callbackUri.getPath();
            if (!"y.qq.com".equalsIgnoreCase(callbackHost != null ? callbackHost : "")
                    || !"/portal/wx_redirect.html".equals(callbackPath != null ? callbackPath : "")) {
                throw new Exception();
            }
        } catch (CryptoUtil.CryptoException error) {
            throw error;
        } catch (Exception error) {
            throw new CryptoUtil.CryptoException("QQ 音乐返回了不受信任的登录回调");
        }
        String code = "";
        try {
            // The raw query is scanned so an encoded '&' or '=' inside a value does not split
            // pairs. Key and value are decoded separately, the first "code" key wins, and a key
            // without '=' yields an empty value. A decoding error leaves code empty, which the
            // check below rejects.
            String query = new URI(loginCallback).getRawQuery();
            for (String pair : (query != null ? query : "").split("&")) {
                int separator = pair.indexOf('=');
                String key = URLDecoder.decode(separator >= 0 ? pair.substring(0, separator) : pair, "UTF-8");
                if ("code".equals(key)) {
                    code = URLDecoder.decode(separator >= 0 ? pair.substring(separator + 1) : "", "UTF-8");
                    break;
                }
            }
        } catch (Exception ignored) {
        }
        if (!isValidText(4096, code)) {
            throw new CryptoUtil.CryptoException("QQ 音乐授权没有返回登录凭证，正在重试");
        }
        // The callback page is still requested so that its cookies are stored, and any status of
        // 400 or above aborts before the code is returned.
        HttpResult callbackResult = sendRequest("GET", loginCallback, pageHeaders(endpoints.graphReferer),
                null, 5, 1048576);
        if (callbackResult.statusCode < 200 || callbackResult.statusCode >= 400) {
            throw new CryptoUtil.CryptoException("QQ 音乐登录回调暂时不可用，正在重试");
        }
        return code;
    }

    /**
     * Posts the code to the music API as JSON and builds a cookie-header credential from the
     * returned account data. It succeeds only when the top-level code and the request code are
     * both 0, data exists, musickey is a valid cookie value and the uin has 4 to 20 digits. The
     * nickname comes from the earlier scan state, not from this response.
     */
    public final QrPollResult exchangeCredential(String code) {
        JSONObject comm = new JSONObject();
        JSONObject request = new JSONObject();
        JSONObject param = new JSONObject();
        JSONObject payload = new JSONObject();
        try {
            comm.put("g_tk", 0);
            comm.put("platform", "yqq.json");
            comm.put("ct", 24);
            comm.put("cv", 0);
            comm.put("tmeLoginType", 2);
            param.put("code", code);
            request.put("module", "QQConnectLogin.LoginServer");
            request.put("method", "QQLogin");
            request.put("param", param);
            payload.put("comm", comm);
            payload.put("req_0", request);
        } catch (Exception error) {
            throw new CryptoUtil.CryptoException("QQ 音乐登录请求无法准备");
        }
        LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("Origin", endpoints.musicOrigin);
        headers.put("Referer", endpoints.musicReferer);
        headers.put("Accept", "application/json,text/plain,*/*");
        headers.put("Content-Type", "application/json; charset=UTF-8");
        // A timestamp parameter is appended with '?' or '&', depending on whether musicApiUrl
        // already holds a query.
        StringBuilder url = new StringBuilder(endpoints.musicApiUrl)
                .append(endpoints.musicApiUrl.indexOf('?') >= 0 ? '&' : '?').append("_=")
                .append(System.currentTimeMillis());
        HttpResult result = sendRequest("POST", url.toString(), headers,
                payload.toString().getBytes(StandardCharsets.UTF_8), 0, 1048576);
        if (result.statusCode != 200) {
            throw new CryptoUtil.CryptoException("QQ 音乐账号凭证换取失败，正在重试");
        }
        String responseText = new String(result.body, StandardCharsets.UTF_8);
        String responseNickname = nickname;
        try {
            JSONObject root = new JSONObject(responseText);
            // Reads the reply under req_0, the key the request used, and falls back to req.
            JSONObject response = root.optJSONObject("req_0") != null ? root.optJSONObject("req_0")
                    : root.optJSONObject("req");
            JSONObject data = response != null ? response.optJSONObject("data") : null;
            if (root.optInt("code", -1) != 0 || response == null || response.optInt("code", -1) != 0 || data == null) {
                throw new CryptoUtil.CryptoException("QQ 音乐没有返回可用的账号凭证");
            }
            String musicKey = optFirstString(data, "musickey", "musicKey");
            String uin = optFirstString(data, "str_musicid", "musicid", "uin");
            // For example, the uin "12345" passes and "12a45" or "123" is rejected.
            if (!isValidCookieValue(musicKey) || !uin.matches("[0-9]{4,20}")) {
                throw new CryptoUtil.CryptoException("QQ 音乐没有返回可用的账号凭证");
            }
            LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
            // The music key is stored under two cookie names. Optional fields are added only when
            // present and valid, in insertion order, giving for example "qqmusic_key=K;
            // qm_keyst=K; uin=12345; login_type=1".
            putIfValid(values, "qqmusic_key", musicKey);
            putIfValid(values, "qm_keyst", musicKey);
            putIfValid(values, "uin", uin);
            putIfValid(values, "euin", optFirstString(data, "encryptUin", "encrypt_uin"));
            putIfValid(values, "tmeLoginType", optFirstString(data, "loginType", "tmeLoginType"));
            putIfValid(values, "psrf_qqopenid", optFirstString(data, "openid"));
            putIfValid(values, "psrf_qqaccess_token", optFirstString(data, "access_token", "accessToken"));
            putIfValid(values, "psrf_qqunionid", optFirstString(data, "unionid"));
            putIfValid(values, "psrf_qqrefresh_token", optFirstString(data, "refresh_token", "refreshToken"));
            putIfValid(values, "psrf_musickey_createtime", optFirstString(data, "musickeyCreateTime",
                    "musickey_create_time"));
            putIfValid(values, "login_type", "1");
            String credential = toCookieHeader(values);
            // The 32768-character cap matches the limit QrPollResult applies, so an accepted
            // credential is not blanked there.
            if (credential.length() == 0 || credential.length() > 32768) {
                throw new CryptoUtil.CryptoException("QQ 音乐没有返回可用的账号凭证");
            }
            return new QrPollResult(true, false, "登录成功", credential, uin,
                    limitText(160, responseNickname));
        } catch (CryptoUtil.CryptoException error) {
            throw error;
        } catch (Exception error) {
            throw new CryptoUtil.CryptoException("QQ 音乐账号凭证无法读取");
        }
    }

    /**
     * Queries the scan state once and parses the JSONP-style reply. It sends ptqrToken and the
     * pt_login_sig cookie with fixed client parameters. The code comes from the first argument,
     * the URL from the third, the message from the fifth and the nickname from the sixth.
     */
    public final QrLoginState queryQrState() {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("u1", endpoints.loginJumpUrl);
        params.put("ptqrtoken", String.valueOf(ptqrToken));
        params.put("ptredirect", "0");
        params.put("h", "1");
        params.put("t", "1");
        params.put("g", "1");
        params.put("from_ui", "1");
        params.put("ptlang", "2052");
        params.put("js_ver", "25100115");
        params.put("js_type", "1");
        params.put("login_sig", getCookieValue("pt_login_sig"));
        params.put("pt_uistyle", "40");
        params.put("aid", "716027609");
        params.put("daid", "383");
        params.put("pt_3rd_aid", "100497308");
        params.put("pt_js_version", "28d22679");
        // The action value ends in the current milliseconds, so each poll carries a fresh value.
        params.put("action", "0-0-" + System.currentTimeMillis());
        LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("Referer", endpoints.xuiRefererUrl);
        headers.put("Accept", "*/*");
        HttpResult result = sendRequest("GET", buildQueryUrl(endpoints.qrLoginUrl, params), headers,
                null, 0, 1048576);
        if (result.statusCode != 200) {
            throw new CryptoUtil.CryptoException("QQ 登录状态读取失败，正在重试");
        }
        // The reply must contain "ptuiCB(" and be at most 65536 characters after trimming;
        // anything before the call is ignored.
        String responseText = new String(result.body, StandardCharsets.UTF_8).trim();
        int callbackIndex = responseText.indexOf("ptuiCB(");
        if (callbackIndex < 0 || responseText.length() > 65536) {
            throw new CryptoUtil.CryptoException("QQ 登录状态无法读取，正在重试");
        }
        // Reads the single-quoted arguments of the ptuiCB(...) callback
        ArrayList<String> arguments = new ArrayList<String>();
        // Each pass skips commas and whitespace, stops at ')' or end of text, and reads one quoted
        // argument; at most 10 are kept. For ptuiCB('66','0','','0','wait', '') it yields six
        // strings with code 66 and an empty URL.
        int position = callbackIndex + "ptuiCB(".length();
        while (position < responseText.length() && arguments.size() < 10) {
            while (position < responseText.length()) {
                char item = responseText.charAt(position);
                if (item != ',' && !Character.isWhitespace(item)) {
                    break;
                }
                position++;
            }
            if (position >= responseText.length() || responseText.charAt(position) == ')') {
                break;
            }
            // An unquoted argument, such as a bare number, rejects the whole reply instead of
            // being skipped.
            if (responseText.charAt(position) != '\'') {
                throw new CryptoUtil.CryptoException("QQ 登录状态无法读取，正在重试");
            }
            position++;
            StringBuilder text = new StringBuilder();
            boolean closed = false;
            while (position < responseText.length()) {
                char item = responseText.charAt(position++);
                // After a backslash, n, r and t become control characters and any other character
                // is kept literally, so \' yields a quote that does not close the argument. A
                // backslash as the final character is appended as-is, and the argument then counts
                // as unterminated.
                if (item == '\\' && position < responseText.length()) {
                    char escaped = responseText.charAt(position++);
                    if (escaped == 'n') {
                        text.append('\n');
                    } else if (escaped == 'r') {
                        text.append('\r');
                    } else if (escaped == 't') {
                        text.append('\t');
                    } else {
                        text.append(escaped);
                    }
                    continue;
                }
                if (item == '\'') {
                    closed = true;
                    break;
                }
                text.append(item);
            }
            if (!closed) {
                throw new CryptoUtil.CryptoException("QQ 登录状态无法读取，正在重试");
            }
            arguments.add(text.toString());
        }
        // The 1-3 digit check guarantees that parseInt succeeds; the catch below only guards it.
        if (arguments.size() < 6 || !arguments.get(0).matches("[0-9]{1,3}")) {
            throw new CryptoUtil.CryptoException("QQ 登录状态无法读取，正在重试");
        }
        int state;
        try {
            state = Integer.parseInt(arguments.get(0));
        } catch (Exception error) {
            throw new CryptoUtil.CryptoException("QQ 登录状态无法读取，正在重试");
        }
        // The URL becomes empty if it holds whitespace or control characters, and pollQrLogin
        // treats code 0 with an empty URL as a failure.
        return new QrLoginState(state, cleanValue(8192, arguments.get(2)), limitText(160, arguments.get(4)),
                limitText(160, arguments.get(5)));
    }

    /**
     * Appends URL-encoded pairs in insertion order, starting with '&' when the base already
     * contains '?'. A null base counts as empty. For example {a: "1 2"} appends "?a=1+2". An empty
     * map still leaves the trailing separator.
     */
    public static String buildQueryUrl(String baseUrl, LinkedHashMap<String, String> values) {
        StringBuilder url = new StringBuilder(baseUrl != null ? baseUrl : "");
        url.append(url.indexOf("?") >= 0 ? '&' : '?');
        boolean first = true;
        for (Map.Entry<String, String> item : values.entrySet()) {
            if (!first) {
                url.append('&');
            }
            url.append(urlEncode(item.getKey())).append('=').append(urlEncode(item.getValue()));
            first = false;
        }
        return url.toString();
    }

    /**
     * A null value becomes an empty string; URLEncoder turns a space into '+' and other reserved
     * characters into %XX.
     */
    public static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value != null ? value : "", "UTF-8");
        } catch (Exception error) {
            throw new CryptoUtil.CryptoException("QQ 登录参数无法准备");
        }
    }

    /**
     * Returns the first named field that holds a string or number whose trimmed text is neither
     * empty nor the literal "null". For example, a numeric musicid of 123456 yields "123456".
     * Returns "" when none match, never null.
     */
    public static String optFirstString(JSONObject source, String... names) {
        for (String name : names) {
            Object value = source.opt(name);
            if (value instanceof String || value instanceof Number) {
                String text = String.valueOf(value).trim();
                if (text.length() > 0 && !"null".equalsIgnoreCase(text)) {
                    return text;
                }
            }
        }
        return "";
    }

    /**
     * A new mutable map on every call, so callers cannot change each other's headers.
     */
    public static LinkedHashMap<String, String> pageHeaders(String referer) {
        LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("Referer", referer);
        headers.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        return headers;
    }

    /**
     * Compares the first 8 bytes with the standard PNG file signature; the first byte is masked
     * because Java bytes are signed.
     */
    public static boolean isPng(byte[] data) {
        return data != null && data.length >= 8
                && (data[0] & 255) == 137 && data[1] == 80 && data[2] == 78 && data[3] == 71
                && data[4] == 13 && data[5] == 10 && data[6] == 26 && data[7] == 10;
    }

    /**
     * Joins pairs as "a=1; b=2" without any encoding, so values must already pass
     * isValidCookieValue.
     */
    public static String toCookieHeader(LinkedHashMap<String, String> values) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> item : values.entrySet()) {
            if (builder.length() > 0) {
                builder.append("; ");
            }
            builder.append(item.getKey()).append('=').append(item.getValue());
        }
        return builder.toString();
    }

    /**
     * value must be non-null; it is trimmed before validation, and an invalid or empty value is
     * skipped without error.
     */
    public static void putIfValid(LinkedHashMap<String, String> values, String name, String value) {
        String text = value.trim();
        if (text.length() > 0 && isValidCookieValue(text)) {
            values.put(name, text);
        }
    }

    /**
     * Accepts 1 to 8192 printable ASCII characters with no space and no ';'. The value is not
     * trimmed, so " a" fails, and so do "a b" and "a;b".
     */
    public static boolean isValidCookieValue(String value) {
        String text = value != null ? value : "";
        if (text.length() == 0 || text.length() > 8192) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char item = text.charAt(i);
            if (item < 33 || item > 126 || item == ';') {
                return false;
            }
        }
        return true;
    }

    /**
     * Trims first, then rejects empty or over-long text and any control character or inner space.
     * Characters above 127 are allowed, so non-ASCII text passes.
     */
    public static boolean isValidText(int maxLength, String value) {
        String text = value != null ? value : "";
        text = text.trim();
        if (text.length() == 0 || text.length() > maxLength) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char item = text.charAt(i);
            if (item < 33 || item == 127) {
                return false;
            }
        }
        return true;
    }

    /**
     * Drops control characters except CR, LF and tab, then removes CR as well, so LF and tab
     * survive. The text is trimmed, cut to maxLength and trimmed again; for example, "a\rb " with
     * maxLength 160 becomes "ab".
     */
    public static String limitText(int maxLength, String value) {
        String text = value != null ? value : "";
        text = text.replaceAll("[\\p{Cntrl}&&[^\\r\\n\\t]]", "").replace("\r", "").trim();
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength).trim();
        }
        return text;
    }

    /**
     * All or nothing: text that fails isValidText becomes "" instead of being truncated, so
     * callers test for emptiness.
     */
    public static String cleanValue(int maxLength, String value) {
        String text = value != null ? value.trim() : "";
        if (!isValidText(maxLength, text)) {
            return "";
        }
        return text;
    }

    /**
     * Reads the whole stream but refuses to exceed max(1024, maxBytes) bytes. A null stream yields
     * an empty array, which covers a missing error stream.
     */
    public static byte[] readLimited(InputStream input, int maxBytes) throws IOException {
        if (input == null) {
            return new byte[0];
        }
        int limit = Math.max(1024, maxBytes);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (true) {
            int read = input.read(buffer);
            if (read < 0) {
                return output.toByteArray();
            }
            if (read == 0) {
                continue;
            }
            // The check is written as size > limit - read so the sum cannot overflow. With limit
            // 1024 and 1000 bytes held, a 30-byte read throws; with 994 held, it fills exactly
            // 1024 and is accepted.
            if (output.size() > limit - read) {
                throw new CryptoUtil.CryptoException("QQ 登录返回的数据过大");
            }
            output.write(buffer, 0, read);
        }
    }

    /**
     * Performs one logical request, following at most maxRedirects (clamped to 0..10) redirects by
     * hand so that every hop passes validateUrl and has its cookies stored. It returns the final
     * status, cleaned Location and a size-limited body. Cancellation, untrusted URLs and oversized
     * bodies surface as their own CryptoExceptions; any other failure becomes a network message.
     */
    public final HttpResult sendRequest(String method, String rawUrl, LinkedHashMap<String, String> headers,
                                        byte[] body, int maxRedirects, int maxBytes) {
        String currentUrl = validateUrl(rawUrl);
        // Any method other than exactly "POST" is sent as GET.
        String currentMethod = "POST".equals(method) ? "POST" : "GET";
        byte[] currentBody = body;
        LinkedHashMap<String, String> currentHeaders = new LinkedHashMap<String, String>();
        // A copy, so dropping headers on redirect does not change the caller's map.
        currentHeaders.putAll(headers);
        int remainingRedirects = Math.max(0, Math.min(10, maxRedirects));
        while (true) {
            throwIfCancelled();
            HttpURLConnection connection = null;
            InputStream input = null;
            try {
                URL url = new URL(currentUrl);
                // The connection opens on the address returned by Nat64MirrorUtils.map. The
                // unmapped url is still used for cookie matching, cookie storage and resolving
                // relative Locations.
                connection = (HttpURLConnection) new URL(Nat64MirrorUtils.map(currentUrl)).openConnection();
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(20000);
                // Automatic redirects are off, since the loop below handles them itself.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setRequestMethod(currentMethod);
                connection.setRequestProperty("User-Agent", USER_AGENT);
                connection.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9");
                connection.setRequestProperty("Connection", "close");
                for (Map.Entry<String, String> item : currentHeaders.entrySet()) {
                    if (item.getKey() != null && item.getValue() != null) {
                        connection.setRequestProperty(item.getKey(), item.getValue());
                    }
                }
                // Added after the caller's headers. When any cookie matches, this Cookie header
                // replaces one the caller set.
                attachCookies(connection, url);
                if ("POST".equals(currentMethod)) {
                    byte[] requestBody = currentBody != null ? currentBody : new byte[0];
                    connection.setDoOutput(true);
                    // Fixed-length mode sends Content-Length, and an empty array is sent when no
                    // body was given.
                    connection.setFixedLengthStreamingMode(requestBody.length);
                    OutputStream output = connection.getOutputStream();
                    try {
                        output.write(requestBody);
                        output.flush();
                    } finally {
                        output.close();
                    }
                }
                int statusCode = connection.getResponseCode();
                // Cookies are stored on every hop, redirects included, so cookies set partway
                // through a chain reach later hops.
                storeResponseCookies(url, connection.getHeaderFields());
                // Bodies of responses with status 400 or above come from the error stream, which
                // may be null and then reads as empty.
                input = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
                byte[] responseBody = readLimited(input, maxBytes);
                String location = cleanValue(16384, connection.getHeaderField("Location"));
                boolean redirect = statusCode == 301 || statusCode == 302 || statusCode == 303
                        || statusCode == 307 || statusCode == 308;
                // A redirect is followed only while budget remains and a clean Location exists.
                // Otherwise the 3xx response is returned with its Location, which fetchAuthCode
                // relies on.
                if (redirect && remainingRedirects > 0 && location.length() > 0) {
                    currentUrl = validateUrl(new URL(url, location).toString());
                    remainingRedirects--;
                    // 301, 302 and 303 are retried as GET without body, Content-Type or Origin;
                    // 307 and 308 resend the same method, body and headers.
                    if (statusCode == 301 || statusCode == 302 || statusCode == 303) {
                        currentHeaders.remove("Content-Type");
                        currentHeaders.remove("Origin");
                        currentMethod = "GET";
                        currentBody = null;
                    }
                    // continue still runs the finally block, so each hop's stream is closed and
                    // its connection disconnected before the next.
                    continue;
                }
                throwIfCancelled();
                return new HttpResult(statusCode, location, responseBody);
            } catch (CryptoUtil.CryptoException error) {
                throw error;
            } catch (Exception error) {
                throw new CryptoUtil.CryptoException("QQ 登录网络连接失败，正在重试");
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (Exception ignored) {
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Builds one Cookie header from the jar entries that match the request's host, path and
     * scheme. An empty path counts as "/". No header is set when nothing matches.
     */
    public final void attachCookies(HttpURLConnection connection, URL url) {
        String host = url.getHost();
        host = (host != null ? host : "").toLowerCase(Locale.US);
        String path = url.getPath();
        if (path == null) {
            path = "";
        }
        if (path.length() == 0) {
            path = "/";
        }
        boolean https = "https".equalsIgnoreCase(url.getProtocol());
        StringBuilder header = new StringBuilder();
        synchronized (cookies) {
            for (HttpCookie cookie : cookies) {
                if (!cookieMatches(cookie, host, path, https)) {
                    continue;
                }
                if (header.length() > 0) {
                    header.append("; ");
                }
                header.append(cookie.getName()).append('=').append(cookie.getValue());
            }
        }
        if (header.length() > 0) {
            connection.setRequestProperty("Cookie", header.toString());
        }
    }

    /**
     * Only Set-Cookie entries are read, with the header name matched without regard to case, so
     * the null-keyed status line is skipped. A header value that fails to parse is ignored and the
     * rest are still processed.
     */
    public final void storeResponseCookies(URL url, Map<String, List<String>> headers) {
        if (headers == null) {
            return;
        }
        String host = url.getHost();
        host = (host != null ? host : "").toLowerCase(Locale.US);
        for (Map.Entry<String, List<String>> item : headers.entrySet()) {
            if (item.getKey() == null || !"Set-Cookie".equalsIgnoreCase(item.getKey()) || item.getValue() == null) {
                continue;
            }
            for (String headerValue : item.getValue()) {
                try {
                    for (HttpCookie cookie : HttpCookie.parse(headerValue != null ? headerValue : "")) {
                        storeCookie(host, cookie);
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Stores a cookie only when its name is a 1-128 character token, its value passes
     * isValidCookieValue and its domain is the responding host or a parent of it inside qq.com.
     * Its path falls back to "/".
     */
    public final void storeCookie(String responseHost, HttpCookie cookie) {
        if (cookie == null) {
            return;
        }
        String name = cookie.getName();
        name = name != null ? name : "";
        if (!name.matches("[!#$%&'*+\\-.^_`|~0-9A-Za-z]{1,128}") || !isValidCookieValue(cookie.getValue())) {
            return;
        }
        String domain = cookie.getDomain();
        domain = (domain != null ? domain : "").trim().toLowerCase(Locale.US);
        // Leading dots are stripped so ".qq.com" and "qq.com" are stored and matched the same way.
        while (domain.startsWith(".")) {
            domain = domain.substring(1);
        }
        if (domain.length() == 0) {
            domain = responseHost;
        }
        // For example, host ssl.ptlogin2.qq.com may set qq.com or ptlogin2.qq.com but not
        // y.qq.com.
        if (!responseHost.equals(domain) && !responseHost.endsWith("." + domain)) {
            return;
        }
        if (!"qq.com".equals(domain) && !domain.endsWith(".qq.com")) {
            return;
        }
        String path = cookie.getPath();
        path = (path != null ? path : "").trim();
        // A missing path, a relative path or one longer than 512 characters becomes "/".
        if (!path.startsWith("/") || path.length() > 512) {
            path = "/";
        }
        cookie.setDomain(domain);
        cookie.setPath(path);
        synchronized (cookies) {
            removeMatchingCookie(cookie);
            // The old copy is removed before the test, so Max-Age 0 or an expired cookie deletes a
            // stored one. A new cookie is dropped while the jar holds 32.
            if (cookie.getMaxAge() != 0 && !cookie.hasExpired() && cookies.size() < 32) {
                cookies.add(cookie);
            }
        }
    }

    /**
     * The caller must hold the cookies monitor. Names and domains are compared without regard to
     * case and paths exactly. Iterating backwards keeps the remaining indices valid after a
     * removal.
     */
    public final void removeMatchingCookie(HttpCookie replacement) {
        if (replacement == null) {
            return;
        }
        String replacementDomain = replacement.getDomain();
        replacementDomain = (replacementDomain != null ? replacementDomain : "").toLowerCase(Locale.US);
        String replacementPath = replacement.getPath();
        replacementPath = replacementPath != null ? replacementPath : "";
        for (int index = cookies.size() - 1; index >= 0; index--) {
            HttpCookie existing = cookies.get(index);
            if (existing == null || !replacement.getName().equalsIgnoreCase(existing.getName())) {
                continue;
            }
            String existingDomain = existing.getDomain();
            existingDomain = (existingDomain != null ? existingDomain : "").toLowerCase(Locale.US);
            String existingPath = existing.getPath();
            existingPath = existingPath != null ? existingPath : "";
            if (replacementDomain.equals(existingDomain) && replacementPath.equals(existingPath)) {
                cookies.remove(index);
            }
        }
    }

    /**
     * Rejects expired cookies and secure cookies on plain connections. The domain must equal the
     * host or be a dot-suffix of it. The path matches when the cookie path is "/", is equal to the
     * request path, or is a segment prefix; "/ssl" matches "/ssl/ptqrlogin" but not "/sslx".
     */
    public static boolean cookieMatches(HttpCookie cookie, String host, String path, boolean secure) {
        if (cookie == null || cookie.hasExpired() || cookie.getSecure() && !secure) {
            return false;
        }
        String domain = cookie.getDomain();
        domain = (domain != null ? domain : "").toLowerCase(Locale.US);
        if (!host.equals(domain) && !host.endsWith("." + domain)) {
            return false;
        }
        String cookiePath = cookie.getPath();
        cookiePath = cookiePath != null ? cookiePath : "";
        if (cookiePath.length() == 0) {
            cookiePath = "/";
        }
        if ("/".equals(cookiePath) || path.equals(cookiePath)) {
            return true;
        }
        String prefix = cookiePath.endsWith("/") ? cookiePath : cookiePath + "/";
        return path.startsWith(prefix);
    }

    /**
     * Searches from the newest entry because additions append. Expired cookies are skipped.
     * Returns "" when nothing is found, or when the value holds whitespace, control characters or
     * more than 8192 characters.
     */
    public final String getCookieValue(String cookieName) {
        synchronized (cookies) {
            for (int index = cookies.size() - 1; index >= 0; index--) {
                HttpCookie cookie = cookies.get(index);
                if (cookie != null && !cookie.hasExpired() && cookieName.equalsIgnoreCase(cookie.getName())) {
                    return cleanValue(8192, cookie.getValue());
                }
            }
        }
        return "";
    }

    /**
     * Accepts only https on the default port or 443, with no user info and a host and path pair
     * from the fixed list below. It returns the trimmed URI in normalized form, and any parse
     * error or mismatch throws.
     */
    public final String validateUrl(String value) {
        try {
            URI uri = new URI((value != null ? value : "").trim());
            String scheme = uri.getScheme();
            scheme = (scheme != null ? scheme : "").toLowerCase(Locale.US);
            String host = uri.getHost();
            host = (host != null ? host : "").toLowerCase(Locale.US);
            int port = uri.getPort();
            if (uri.getUserInfo() != null || host.length() == 0 || !"https".equals(scheme)
                    || port != -1 && port != 443) {
                throw new Exception();
            }
            String path = uri.getPath();
            path = path != null ? path : "";
            // Each host is allowed only the exact paths or path prefixes used by this flow. Adding
            // an endpoint needs a matching entry here, or every request to it is rejected.
            boolean trusted = ("xui.ptlogin2.qq.com".equals(host) && ("/cgi-bin/xlogin".equals(path)
                    || path.startsWith("/ssl/ptqr")))
                    || ("ssl.ptlogin2.qq.com".equals(host) && (path.startsWith("/ptqr")
                    || "/check_sig".equals(path)))
                    || ("ssl.ptlogin2.graph.qq.com".equals(host) && "/check_sig".equals(path))
                    || ("graph.qq.com".equals(host) && path.startsWith("/oauth2.0/"))
                    || ("y.qq.com".equals(host) && (path.length() == 0 || "/".equals(path)
                    || "/portal/wx_redirect.html".equals(path)))
                    || ("u.y.qq.com".equals(host) && "/cgi-bin/musicu.fcg".equals(path));
            if (!trusted) {
                throw new Exception();
            }
            return uri.toString();
        } catch (Exception error) {
            throw new CryptoUtil.CryptoException("QQ 登录返回了不受信任的地址");
        }
    }

    /**
     * Narrows validateUrl to the check_sig path on the two login hosts, so a state reply cannot
     * point the code flow anywhere else.
     */
    public final String validateCheckSigUrl(String value) {
        String checked = validateUrl(value);
        try {
            URI uri = new URI(checked);
            String host = uri.getHost();
            host = (host != null ? host : "").toLowerCase(Locale.US);
            String path = uri.getPath();
            if ((!"ssl.ptlogin2.graph.qq.com".equals(host) && !"ssl.ptlogin2.qq.com".equals(host))
                    || !"/check_sig".equals(path != null ? path : "")) {
                throw new Exception();
            }
            return checked;
        } catch (Exception error) {
            throw new CryptoUtil.CryptoException("QQ 登录返回了不受信任的确认地址");
        }
    }

    /**
     * The unchecked exception unwinds the current step; the entry points do not reset the flag.
     */
    public final void throwIfCancelled() {
        if (cancelled) {
            throw new CryptoUtil.CryptoException("QQ 登录已取消");
        }
    }

    /**
     * Fixed endpoints of the flow. Every URL that is actually requested must pass validateUrl,
     * while the referer and origin values are only sent as headers and loginJumpUrl only as a
     * parameter.
     */
    public static final class LoginEndpoints {
        public final String loginPageUrl = "https://xui.ptlogin2.qq.com/cgi-bin/xlogin";
        public final String qrShowUrl = "https://xui.ptlogin2.qq.com/ssl/ptqrshow";
        public final String qrLoginUrl = "https://xui.ptlogin2.qq.com/ssl/ptqrlogin";
        public final String xuiRefererUrl = "https://xui.ptlogin2.qq.com/";
        public final String loginJumpUrl = "https://graph.qq.com/oauth2.0/login_jump";
        public final String oauthShowUrl = "https://graph.qq.com/oauth2.0/show";
        public final String oauthAuthorizeUrl = "https://graph.qq.com/oauth2.0/authorize";
        public final String graphOrigin = "https://graph.qq.com";
        public final String graphReferer = "https://graph.qq.com/";
        public final String redirectUri = LOGIN_REDIRECT_URL;
        public final String musicApiUrl = "https://u.y.qq.com/cgi-bin/musicu.fcg";
        public final String musicOrigin = "https://y.qq.com";
        public final String musicReferer = "https://y.qq.com/";
    }

    /**
     * Immutable result of sendRequest. A null body becomes an empty array, and location is empty
     * when absent or invalid.
     */
    public static final class HttpResult {
        public final int statusCode;
        public final byte[] body;
        public final String location;

        public HttpResult(int statusCode, String location, byte[] body) {
            this.statusCode = statusCode;
            this.body = body != null ? body : new byte[0];
            this.location = cleanValue(16384, location);
        }
    }

    /**
     * Parsed scan state. The URL is emptied when invalid, and message and nickname are cut to 160
     * characters.
     */
    public static final class QrLoginState {
        public final int code;
        public final String url;
        public final String message;
        public final String nickname;

        public QrLoginState(int code, String url, String message, String nickname) {
            this.code = code;
            this.url = cleanValue(8192, url);
            this.message = limitText(160, message);
            this.nickname = limitText(160, nickname);
        }
    }

    /**
     * The constructor clones the bytes so later changes to the source array do not alter the
     * image. expireTime is wall-clock milliseconds.
     */
    public static final class QrCodeImage {
        public final byte[] imageBytes;
        public final long expireTime;

        public QrCodeImage(byte[] imageBytes, long expireTime) {
            this.imageBytes = imageBytes != null ? imageBytes.clone() : new byte[0];
            this.expireTime = expireTime;
        }
    }

    /**
     * Outcome of one poll. When success is true, credential holds a cookie-header string;
     * needsRefresh tells the caller to fetch a new code.
     */
    public static final class QrPollResult {
        public final boolean success;
        public final boolean needsRefresh;
        public final String message;
        public final String credential;
        public final String uin;
        public final String nickname;

        public QrPollResult(boolean success, boolean needsRefresh, String message,
                            String credential, String uin, String nickname) {
            this.success = success;
            this.needsRefresh = needsRefresh;
            this.message = limitText(200, message);
            // Spaces are allowed here since the credential is a "k=v; k=v" cookie string
            String text = credential.trim();
            // credential must be non-null. Any character below space, or DEL, blanks the whole
            // credential, as does a length over 32768; the constructor never throws for these.
            boolean valid = text.length() != 0 && text.length() <= 32768;
            for (int i = 0; valid && i < text.length(); i++) {
                char item = text.charAt(i);
                if (item < ' ' || item == 127) {
                    valid = false;
                }
            }
            this.credential = valid ? text : "";
            // The uin is emptied rather than cut when it exceeds 256 characters or holds
            // whitespace.
            this.uin = cleanValue(256, uin);
            this.nickname = limitText(160, nickname);
        }

        /**
         * Prints only success and a placeholder, so logging the result never exposes the
         * credential, uin or nickname.
         */
        @Override
        public String toString() {
            return "QqMusicQrPollResult{success=" + success + ", credential=<redacted>}";
        }
    }
}
