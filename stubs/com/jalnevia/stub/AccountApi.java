/*
 * Answers the account endpoints of a test server entirely from in-memory maps. handle strips
 * "/api/" and routes on the rest of the path to one handler; it returns null for paths it does not
 * own, such as a bare status call that carries a requestId, so another area can answer them. Users
 * are indexed by phone and by id, and sessions by access token and by refresh token. sessionFor
 * turns a request's token back into a Session, or throws StubServer.Fail with the 401 code the
 * client expects. Changes to one account mostly synchronize on its User object, while
 * registration, manager create and VIP transfer lock the AccountApi itself. The test-only methods
 * (addUser, grantAdmin, grantVip, addPoints, markPaid, announce) set up state directly, and a
 * top-up order stays pending in orders until markPaid credits it.
 */
package com.jalnevia.stub;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the account part of the app's API (base .../app_api/public/index.php and its
 * sibling bases): SMS codes, registration, login with device slots, token refresh, logout,
 * profile, heartbeat, secondary devices, wallet and points, VIP transfer, the lucky draw, the
 * administrator tools (/api/manager/...), activity reports, the startup notice and beta access.
 *
 * Paths (POST with a JSON body unless marked GET; the token in "Authorization: Bearer T"):
 *   /api/register-code/send {phone}            /api/password-reset-code/send {phone}
 *   /api/register {phone,code,nickname,gender,password}
 *   /api/login {phone|username,password,deviceId (a slot: main | secondary:ID, or the physical
 *        id),clientDeviceId (physical id),platform,replaceDevice}
 *        -> {ok,token,refreshToken,expiresAt,user} or {ok,requiresDeviceSelection,account,devices}
 *   /api/token/refresh {refreshToken,platform,deviceId} (also /api/refresh, /api/session/refresh)
 *   /api/password-reset {phone|username,code,password}     /api/logout
 *   GET /api/profile | /api/account | /api/me -> {ok,user}; POST /api/profile {nickname,gender,profileRevision}
 *   /api/heartbeat   GET /api/secondary-devices   GET|POST /api/wallet, /api/wallet/ledger,
 *   /api/wallet/topup {amountYuan,operationId?} (stays pending until StubServer.markPaid)
 *   /api/vip-transfer/preview {sourceId,targetPhone} | confirm {six fields,requestId,reason}
 *   (administrators)   /api/lucky-draw/status|draw|records
 *   /api/manager/users/lookup|create|vip|vip-records|reset-password|delete|secondary-devices|topup|ledger
 *   (also without manager/); users/vip {userId,phone,action:days|forever|cancel,days}
 *   /api/manager/ai-points/lookup {phone} | preview {userId,amountYuan} | confirm {userId,
 *   amountYuan,operationId} (-> receipt, state pending until paid) | recover {operationId} | ledger
 *   /api/activity {sequence,items}   GET /api/startup-unavailable-message   /api/beta/access
 *   /api/playback-status {kind,title,source,key} (kind "" = nothing plays) | GET
 *        -> {ok,playing,item:{kind,title,source,key,updatedAt}|null}
 *   GET /api/announcements?sinceVersion=|id= -> {ok,version,items:[{id,title,content,publishedAt,
 *   endTime}]}
 *   /api/doudizhu/access -> {ok,allowed (VIP),remainingMs}; /api/doudizhu/coins {kind:profile |
 *   settle {requestId,delta} | daily} -> {ok,nickname,coins}
 * Errors: HTTP status with {ok:false,error,message}; 401 codes unauthorized, invalid_token,
 * session_replaced, account_banned; 403 vip_required, forbidden.
 */
public final class AccountApi {
    public static final long TOKEN_LIFETIME = 2 * 3600;
    /** Seconds a new access token lasts (TOKEN_LIFETIME; a test may shorten it to see refreshes). */
    public volatile long tokenLifetime = TOKEN_LIFETIME;
    public static final int MAX_SECONDARY = 5;
    /** Permanent VIP is stored as this expiry (2100-01-01), as the app's formatters read it. */
    public static final long PERMANENT = 4102444800L;

    public static final class User {
        public long id;
        public String phone = "";
        public String nickname = "";
        public String gender = "secret";
        public String passwordHash = "";
        public boolean admin;
        public boolean banned;
        public boolean betaTester;
        /** Seconds; 0 none, PERMANENT or later for permanent. */
        public long vipExpireAt;
        public long profileRevision = 1;
        /** When the membership last changed (ms), bumped by setVip. */
        public long vipUpdated = 1;
        public long points;
        public long reserved;
        public long activitySequence;
        /** What the app last reported the user doing (/api/activity items); null before any report. */
        public JSONArray activityItems;
        /** What the account plays now (/api/playback-status); null when nothing plays. */
        public JSONObject nowPlaying;
        public final List<JSONObject> ledger = new ArrayList<>();
        public final List<Secondary> secondaries = new ArrayList<>();
        public final List<JSONObject> draws = new ArrayList<>();
        /** VIP grants (days or forever) this administrator made, oldest first. */
        public final List<JSONObject> vipGrants = new ArrayList<>();
        public final Map<String, JSONObject> drawRequests = new LinkedHashMap<>();
        /** Dou Dizhu coins, opened with 10000 on first use. */
        public boolean coinsOpened;
        public long coins;
        public long coinsDailyDay;
        public final java.util.Set<String> coinRequests = new java.util.HashSet<>();

        public boolean isVip() {
            return vipExpireAt > StubServer.now();
        }
    }

    public static final class Secondary {
        public String id;
        public String platform;
        public String label;
        public long createdAt;
        public boolean enabled = true;
    }

    public static final class Session {
        public String token;
        public String refreshToken;
        public long expiresAt;
        public User user;
        public String slot;
        public String deviceId;
        public String platform;
        public long lastSeen;
        /** Set when the session ended: the 401 code its token now gets. */
        public String endedCode;
    }

    public final StubServer server;
    public final Map<String, User> usersByPhone = new ConcurrentHashMap<>();
    public final Map<Long, User> usersById = new ConcurrentHashMap<>();
    public final Map<String, Session> sessions = new ConcurrentHashMap<>();
    public final Map<String, Session> refreshes = new ConcurrentHashMap<>();
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    /** "purpose:phone" -> {issued at, wrong tries}. */
    public final Map<String, long[]> smsIssued = new ConcurrentHashMap<>();
    public final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    public final SecureRandom random = new SecureRandom();
    public long nextUserId = 10001;
    public String drawEpoch = "e" + StubServer.now();
    /** Announcements, oldest first ({id,title,content,publishedAt}); tests add with announce. */
    public final List<JSONObject> announcements = new ArrayList<>();
    /** What GET /api/startup-unavailable-message answers; null means not configured. */
    public volatile String startupNoticeTitle;
    public volatile String startupNoticeMessage;

    public AccountApi(StubServer server) {
        this.server = server;
    }

    // ---- test-only ----

    public String lastSmsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** An account registered elsewhere (another phone); refused like /api/register when taken. */
    public synchronized User addUser(String phone, String nickname, String password) {
        if (usersByPhone.containsKey(phone)) throw new IllegalArgumentException("taken: " + phone);
        User u = new User();
        u.id = nextUserId++;
        u.phone = phone;
        u.nickname = nickname;
        u.passwordHash = hash(password);
        usersByPhone.put(phone, u);
        usersById.put(u.id, u);
        return u;
    }

    public void grantAdmin(String phone) {
        requireByPhone(phone).admin = true;
    }

    public void grantVip(String phone, int days) {
        User u = requireByPhone(phone);
        extendVip(u, days);
    }

    public void addPoints(String phone, long units) {
        User u = requireByPhone(phone);
        synchronized (u) {
            u.points += units;
            ledger(u, "adjust", units, "测试加点");
        }
    }

    public boolean markPaid(String orderId) {
        JSONObject order = orders.get(orderId);
        if (order == null) return false;
        synchronized (order) {
            if (!"pending".equals(order.optString("state"))) return false;
            User u = usersById.get(order.optLong("userId"));
            long units = order.optLong("units");
            synchronized (u) {
                u.points += units;
                ledger(u, "topup", units, "充值 " + order.optString("amountYuan") + " 元");
            }
            put(order, "state", "completed");
            put(order, "balanceText", unitsText(u.points));
            put(order, "paidAt", StubServer.now());
            return true;
        }
    }

    public void announce(String title, String content) {
        synchronized (announcements) {
            JSONObject a = new JSONObject();
            put(a, "id", announcements.size() + 1);
            put(a, "title", title);
            put(a, "content", content);
            put(a, "publishedAt", StubServer.now());
            // Shown for 30 days from publication.
            put(a, "endTime", StubServer.now() + 30 * 86400L);
            announcements.add(a);
        }
    }

    public User requireByPhone(String phone) {
        User u = usersByPhone.get(phone);
        if (u == null) throw new IllegalArgumentException("no account for " + phone);
        return u;
    }

    // ---- helpers used by the other areas ----

    /** The session behind the request's token; 401 when missing, expired or ended. */
    public Session session(StubServer.Call call) {
        return sessionFor(call.token());
    }

    public Session sessionFor(String token) {
        if (token == null || token.isEmpty()) throw new StubServer.Fail(401, "unauthorized", "请先登录");
        Session s = sessions.get(token);
        if (s == null) throw new StubServer.Fail(401, "invalid_token", "登录已失效，请重新登录");
        if (s.endedCode != null) {
            throw new StubServer.Fail(401, s.endedCode, "session_replaced".equals(s.endedCode)
                    ? "账号已在其他设备登录" : "登录已失效，请重新登录");
        }
        if (s.user.banned) throw new StubServer.Fail(401, "account_banned", "此账号暂时无法登录，请联系管理员。");
        if (s.expiresAt <= StubServer.now()) throw new StubServer.Fail(401, "invalid_token", "登录已过期，请重新登录");
        s.lastSeen = StubServer.now();
        return s;
    }

    public User user(StubServer.Call call) {
        return session(call).user;
    }

    /** The signed-in user, who must have VIP (403 vip_required otherwise). */
    public User vipUser(StubServer.Call call) {
        User u = user(call);
        if (!u.isVip()) throw new StubServer.Fail(403, "vip_required", "会员已到期或尚未开通");
        return u;
    }

    public User admin(StubServer.Call call) {
        User u = user(call);
        if (!u.admin) throw new StubServer.Fail(403, "forbidden", "需要管理员权限");
        return u;
    }

    public JSONObject userJson(User u, Session s) {
        JSONObject o = new JSONObject();
        put(o, "id", u.id);
        put(o, "userId", u.id);
        put(o, "phone", u.phone);
        put(o, "username", u.phone);
        put(o, "phoneTail", u.phone.length() >= 4 ? u.phone.substring(u.phone.length() - 4) : u.phone);
        put(o, "nickname", u.nickname);
        put(o, "gender", u.gender);
        put(o, "isVip", u.isVip());
        put(o, "vipExpireAt", u.vipExpireAt);
        put(o, "vipExpiresAt", u.vipExpireAt);
        put(o, "vipText", vipText(u));
        put(o, "vipRemainingText", remainingText(u.vipExpireAt));
        put(o, "remainingDays", remainingDays(u.vipExpireAt));
        put(o, "vipCustomerService", u.admin);
        put(o, "isManager", u.admin);
        put(o, "isAdmin", u.admin);
        put(o, "profileRevision", u.profileRevision);
        put(o, "points", u.points);
        if (s != null && s.slot.startsWith("secondary:")) {
            JSONObject d = new JSONObject();
            put(d, "id", s.slot);
            put(d, "platform", s.platform);
            put(o, "secondaryDevice", d);
        }
        return o;
    }

    public static String vipText(User u) {
        if (u.vipExpireAt >= PERMANENT) return "永久会员";
        if (u.isVip()) return "会员，剩余" + remainingText(u.vipExpireAt);
        return u.vipExpireAt > 0 ? "会员已到期" : "未开通会员";
    }

    public static int remainingDays(long expireAt) {
        if (expireAt >= PERMANENT) return 36500;
        long left = expireAt - StubServer.now();
        return left <= 0 ? 0 : (int) ((left + 86399) / 86400);
    }

    public static String remainingText(long expireAt) {
        if (expireAt >= PERMANENT) return "永久";
        int days = remainingDays(expireAt);
        return days <= 0 ? "0天" : days + "天";
    }

    /** Every membership change goes through here, so vipUpdated tells a stale preview apart. */
    public static void setVip(User u, long expireAt) {
        synchronized (u) {
            u.vipExpireAt = expireAt;
            u.vipUpdated = Math.max(System.currentTimeMillis(), u.vipUpdated + 1);
        }
    }

    public void extendVip(User u, int days) {
        synchronized (u) {
            if (days <= 0) setVip(u, PERMANENT);
            else if (u.vipExpireAt < PERMANENT) setVip(u, Math.min(PERMANENT, Math.max(u.vipExpireAt, StubServer.now()) + days * 86400L));
        }
    }

    public void ledger(User u, String kind, long units, String note) {
        JSONObject e = new JSONObject();
        put(e, "id", u.ledger.size() + 1);
        put(e, "sequence", u.ledger.size() + 1);
        put(e, "kind", kind);
        put(e, "units", units);
        put(e, "unitsText", unitsText(units));
        put(e, "balanceAfter", u.points);
        put(e, "balanceText", unitsText(u.points));
        put(e, "note", note);
        put(e, "createdAt", StubServer.now());
        // The names the points page reads (PointsLedgerCallback): the signed change, the balance
        // after it and the time in seconds.
        put(e, "deltaUnits", units);
        put(e, "balanceUnits", u.points);
        put(e, "at", StubServer.now());
        u.ledger.add(e);
    }

    /**
     * Whether a ledger entry is in the points page's filter (all | topup | consumption |
     * adjustment, 明细筛选), or the older in / out.
     */
    static boolean inFilter(JSONObject e, String filter) {
        String kind = e.optString("kind");
        long units = e.optLong("units");
        switch (filter) {
            case "in": return units >= 0;
            case "out": return units < 0;
            case "topup": return "topup".equals(kind);
            case "consumption": return "settle".equals(kind) || "spend".equals(kind);
            case "adjustment": return !"topup".equals(kind) && !"settle".equals(kind) && !"spend".equals(kind);
            default: return true;
        }
    }

    public static String unitsText(long units) {
        return String.format(java.util.Locale.ROOT, "%.2f 积分", units / 100.0);
    }

    /** Spends points for a paid service; 402 insufficient_points when the wallet is short. */
    public void charge(User u, long units, String note) {
        synchronized (u) {
            if (u.points - u.reserved < units) throw new StubServer.Fail(402, "insufficient_points", "积分不足，请先充值");
            u.points -= units;
            ledger(u, "spend", -units, note);
        }
    }

    static void put(JSONObject o, String k, Object v) {
        try {
            o.put(k, v);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String str(JSONObject o, String... keys) {
        for (String k : keys) {
            String v = o.optString(k, "").trim();
            if (!v.isEmpty()) return v;
        }
        return "";
    }

    static String hash(String password) {
        return StubServer.sha256("jalnevia-salt:" + password);
    }

    String newCode() {
        return String.format("%06d", random.nextInt(1000000));
    }

    String newToken() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        return StubServer.hex(b);
    }

    static boolean validPhone(String phone) {
        return phone.matches("^1[3-9]\\d{9}$");
    }

    static String normGender(String g) {
        switch (g.trim().toLowerCase(java.util.Locale.ROOT)) {
            case "male": case "男": case "男性": case "m": case "1": return "male";
            case "female": case "女": case "女性": case "f": case "2": return "female";
            case "secret": case "保密": case "3": return "secret";
            default: return "";
        }
    }

    // ---- routing ----

    public StubServer.Reply handle(StubServer.Call c) throws Exception {
        String p = c.path;
        if (!p.startsWith("/api/")) return null;
        String rest = p.substring(5);
        if (rest.startsWith("manager/")) {
            String sub = rest.substring(8);
            if (sub.startsWith("ai-points/")) return aiPoints(c, sub.substring(10));
            if (sub.startsWith("users/")) return manager(c, sub.substring(6));
            return null;
        }
        if (rest.startsWith("users/")) return manager(c, rest.substring(6));
        switch (rest) {
            case "register-code/send": case "register/code": case "sms/register":
                return sendCode(c, false);
            case "password-reset-code/send":
                return sendCode(c, true);
            case "register":
                return register(c);
            case "login":
                return login(c);
            case "token/refresh": case "refresh": case "session/refresh": case "auth/refresh":
                return refresh(c);
            case "password-reset": case "password/reset":
                return resetPassword(c);
            case "logout": {
                Session s = sessions.get(c.token());
                if (s != null && s.endedCode == null) s.endedCode = "invalid_token";
                return StubServer.okReply();
            }
            case "profile": case "account": case "me": case "user":
                return "POST".equals(c.method) && p.equals("/api/profile") ? updateProfile(c) : profile(c);
            case "heartbeat": {
                Session s = session(c);
                JSONObject b = c.json();
                if (!b.optString("deviceId").isEmpty()) s.deviceId = b.optString("deviceId");
                return StubServer.okReply("serverTime", StubServer.now(), "user", userJson(s.user, s));
            }
            case "secondary-devices":
                return secondaryStatus(c);
            case "wallet":
                return wallet(c, user(c));
            case "wallet/ledger": case "ledger":
                return ledgerPage(c, user(c));
            case "wallet/topup":
                return topup(user(c), c.json());
            case "vip-transfer/preview":
                return vipTransfer(c, false);
            case "vip-transfer/confirm":
                return vipTransfer(c, true);
            case "lucky-draw/status":
                return drawStatus(c);
            case "status":
                // Bare /api/status is asked by the lucky draw (empty body) and by the paid chat
                // for one request (requestId), which ChatApi answers.
                if (c.json().has("requestId")) return null;
                return drawStatus(c);
            case "lucky-draw/draw": case "draw":
                return draw(c);
            case "lucky-draw/records": case "records":
                return drawRecords(c);
            case "activity":
                return activity(c);
            case "playback-status":
                return playbackStatus(c);
            case "startup-unavailable-message": {
                JSONObject config = new JSONObject();
                put(config, "configured", startupNoticeMessage != null);
                if (startupNoticeMessage != null) {
                    put(config, "title", startupNoticeTitle == null ? "服务通知" : startupNoticeTitle);
                    put(config, "message", startupNoticeMessage);
                }
                return StubServer.okReply("config", config);
            }
            case "announcements": {
                // Newest first; the version is the newest id, so a client can tell what is new.
                // ?id= reads that one announcement (none when it is gone); ended ones are not listed.
                long since = MediaApi.parseInt(c.q("sinceVersion"), 0);
                long only = MediaApi.parseInt(c.q("id"), 0);
                JSONArray items = new JSONArray();
                long version = 0;
                synchronized (announcements) {
                    for (int i = announcements.size() - 1; i >= 0; i--) {
                        JSONObject a = announcements.get(i);
                        version = Math.max(version, a.optLong("id"));
                        if (a.optLong("endTime") <= StubServer.now()) continue;
                        if (only > 0 ? a.optLong("id") == only : a.optLong("id") > since) items.put(a);
                    }
                }
                return StubServer.okReply("version", version, "items", items);
            }
            case "doudizhu/access": {
                // The card game is a membership benefit: allowed while VIP lasts.
                User u = user(c);
                long left = u.isVip() ? Math.min(30_000L, (u.vipExpireAt - StubServer.now()) * 1000L) : 0;
                return StubServer.okReply("allowed", u.isVip(), "remainingMs", left,
                        "message", u.isVip() ? "" : "斗地主为会员功能，请先开通会员。");
            }
            case "doudizhu/coins":
                return coins(c);
            case "beta/access": {
                User u = user(c);
                return StubServer.okReply("allowed", u.admin || u.betaTester);
            }
            default:
                return null;
        }
    }

    StubServer.Reply sendCode(StubServer.Call c, boolean reset) {
        String phone = str(c.json(), "phone", "mobile");
        if (!validPhone(phone)) throw new StubServer.Fail(400, "invalid_phone", "手机号格式不正确。");
        boolean exists = usersByPhone.containsKey(phone);
        if (reset && !exists) throw new StubServer.Fail(404, "user_not_found", "该手机号尚未注册。");
        if (!reset && exists) throw new StubServer.Fail(409, "phone_registered", "该手机号已注册，请直接登录。");
        // One code per phone and purpose; a new send replaces the old one.
        String key = (reset ? "reset:" : "register:") + phone;
        smsCodes.put(phone, newCode());
        smsCodes.put(key, smsCodes.get(phone));
        smsIssued.put(key, new long[]{StubServer.now(), 0});
        return StubServer.okReply("message", "验证码已发送，请查收短信。", "retryAfter", 60);
    }

    /** A code is good for 10 minutes and 5 wrong tries, and is spent by its first use. */
    void checkCode(String purpose, String phone, String code) {
        String key = purpose + ":" + phone;
        String expected = smsCodes.get(key);
        long[] issued = smsIssued.get(key);
        if (expected != null && issued != null && (issued[0] < StubServer.now() - 600 || issued[1] >= 5)) {
            smsCodes.remove(key);
            expected = null;
        }
        if (expected == null || !expected.equals(code)) {
            if (issued != null) issued[1]++;
            throw new StubServer.Fail(400, "invalid_code", "验证码错误或已失效。");
        }
        smsCodes.remove(key);
    }

    synchronized StubServer.Reply register(StubServer.Call c) {
        JSONObject b = c.json();
        String phone = str(b, "phone", "mobile");
        String code = str(b, "code", "captcha", "smsCode");
        String nickname = str(b, "nickname", "username", "name");
        String gender = normGender(str(b, "gender"));
        String password = b.optString("password", "");
        if (!validPhone(phone)) throw new StubServer.Fail(400, "invalid_phone", "手机号格式不正确。");
        if (usersByPhone.containsKey(phone)) throw new StubServer.Fail(409, "phone_registered", "该手机号已注册，请直接登录。");
        if (gender.isEmpty()) throw new StubServer.Fail(400, "invalid_gender", "请选择性别：男性、女性或保密。");
        if (nickname.length() < 2) throw new StubServer.Fail(400, "invalid_nickname", "昵称不少于 2 个字符。");
        if (password.length() < 6) throw new StubServer.Fail(400, "invalid_password", "密码至少 6 位。");
        checkCode("register", phone, code);
        User u = new User();
        u.id = nextUserId++;
        u.phone = phone;
        u.nickname = nickname;
        u.gender = gender;
        u.passwordHash = hash(password);
        usersByPhone.put(phone, u);
        usersById.put(u.id, u);
        return StubServer.okReply("message", "账号注册成功。", "user", userJson(u, null));
    }

    StubServer.Reply resetPassword(StubServer.Call c) {
        JSONObject b = c.json();
        String phone = str(b, "phone", "username", "mobile");
        String password = b.optString("password", "");
        User u = usersByPhone.get(phone);
        if (u == null) throw new StubServer.Fail(404, "user_not_found", "该手机号尚未注册。");
        if (password.length() < 6) throw new StubServer.Fail(400, "invalid_password", "密码至少 6 位。");
        checkCode("reset", phone, str(b, "code", "verifyCode", "captcha"));
        synchronized (u) {
            u.passwordHash = hash(password);
            endSessions(u, null, "invalid_token");
        }
        return StubServer.okReply("message", "密码已重置，请使用新密码登录。");
    }

    void endSessions(User u, String slot, String code) {
        for (Session s : sessions.values()) {
            if (s.user == u && s.endedCode == null && (slot == null || slot.equals(s.slot))) s.endedCode = code;
        }
    }

    Session liveSession(User u, String slot) {
        for (Session s : sessions.values()) {
            if (s.user == u && s.endedCode == null && slot.equals(s.slot) && s.expiresAt > StubServer.now()) return s;
        }
        return null;
    }

    StubServer.Reply login(StubServer.Call c) {
        JSONObject b = c.json();
        String name = str(b, "username", "phone", "account");
        User u = usersByPhone.get(name);
        if (u == null || !u.passwordHash.equals(hash(b.optString("password", "")))) {
            throw new StubServer.Fail(401, "invalid_credentials", "手机号或密码错误。");
        }
        if (u.banned) throw new StubServer.Fail(403, "account_banned", "此账号暂时无法登录，请联系管理员。");
        // The physical device: clientDeviceId (or installId, clientId, device_id), or deviceId
        // when that is not a slot name. Unknown ("") never counts as the same device.
        String deviceId = str(b, "clientDeviceId", "installId", "clientId", "device_id");
        if (deviceId.isEmpty() && !str(b, "deviceId").matches("main|secondary:.*")) deviceId = str(b, "deviceId");
        String platform = str(b, "platform").isEmpty() ? "android" : str(b, "platform");
        String slot = "";
        for (String key : new String[]{"deviceSlot", "slot", "loginDevice", "device", "deviceId"}) {
            String v = b.optString(key, "");
            if (v.equals("main") || v.matches("secondary:[A-Za-z0-9_-]{1,128}")) {
                slot = v;
                break;
            }
        }
        synchronized (u) {
            List<Secondary> usable = new ArrayList<>();
            for (Secondary d : u.secondaries) if (d.enabled && d.platform.equals(platform)) usable.add(d);
            if (slot.isEmpty()) {
                Session main = liveSession(u, "main");
                boolean occupiedByOther = main != null && !sameDevice(main, deviceId);
                if (!usable.isEmpty() || occupiedByOther) {
                    JSONObject account = new JSONObject();
                    put(account, "phone", u.phone);
                    put(account, "username", u.phone);
                    put(account, "nickname", u.nickname);
                    JSONArray devices = new JSONArray();
                    devices.put(slotJson(u, "main", "主设备", deviceId));
                    for (Secondary d : usable) devices.put(slotJson(u, d.id, d.label, deviceId));
                    return StubServer.okReply("requiresDeviceSelection", true, "account", account,
                            "devices", devices);
                }
                slot = "main";
            }
            if (slot.startsWith("secondary:")) {
                boolean found = false;
                for (Secondary d : usable) found |= d.id.equals(slot);
                if (!found) throw new StubServer.Fail(403, "secondary_device_disabled", "附属设备不可用，请重新选择。");
            }
            Session held = liveSession(u, slot);
            if (held != null && !sameDevice(held, deviceId)) {
                if (!b.optBoolean("replaceDevice", false)) {
                    throw new StubServer.Fail(409, "device_limit", "该登录名额已被其他设备占用。");
                }
                held.endedCode = "session_replaced";
            } else if (held != null) {
                held.endedCode = "invalid_token";
            }
            Session s = newSession(u, slot, deviceId, platform);
            return StubServer.Reply.json(200, sessionJson(s));
        }
    }

    static boolean sameDevice(Session s, String deviceId) {
        return !deviceId.isEmpty() && deviceId.equals(s.deviceId);
    }

    JSONObject slotJson(User u, String id, String label, String deviceId) {
        JSONObject d = new JSONObject();
        Session s = liveSession(u, id);
        put(d, "id", id);
        put(d, "label", label);
        put(d, "current", s != null && sameDevice(s, deviceId));
        put(d, "occupied", s != null && !sameDevice(s, deviceId));
        return d;
    }

    Session newSession(User u, String slot, String deviceId, String platform) {
        Session s = new Session();
        s.user = u;
        s.slot = slot;
        s.deviceId = deviceId;
        s.platform = platform;
        s.token = newToken();
        s.refreshToken = newToken();
        s.expiresAt = StubServer.now() + tokenLifetime;
        s.lastSeen = StubServer.now();
        sessions.put(s.token, s);
        refreshes.put(s.refreshToken, s);
        return s;
    }

    JSONObject sessionJson(Session s) {
        return StubServer.ok("token", s.token, "refreshToken", s.refreshToken, "expiresAt", s.expiresAt,
                "user", userJson(s.user, s), "device", s.slot);
    }

    StubServer.Reply refresh(StubServer.Call c) {
        JSONObject b = c.json();
        String rt = str(b, "refreshToken", "refresh_token");
        if (rt.isEmpty()) rt = c.token();
        Session old = refreshes.remove(rt);
        if (old == null) throw new StubServer.Fail(401, "invalid_token", "登录已失效，请重新登录");
        if (old.endedCode != null) throw new StubServer.Fail(401, old.endedCode, "登录已失效，请重新登录");
        if (old.user.banned) throw new StubServer.Fail(401, "account_banned", "此账号暂时无法登录，请联系管理员。");
        // The refresh token is spent: the old access token ends and a new pair is issued.
        old.endedCode = "invalid_token";
        Session s = newSession(old.user, old.slot, old.deviceId, old.platform);
        return StubServer.Reply.json(200, sessionJson(s));
    }

    StubServer.Reply profile(StubServer.Call c) {
        Session s = session(c);
        return StubServer.okReply("user", userJson(s.user, s));
    }

    StubServer.Reply updateProfile(StubServer.Call c) {
        Session s = session(c);
        if (s.slot.startsWith("secondary:")) throw new StubServer.Fail(403, "forbidden", "附属设备不能修改主账号资料。");
        JSONObject b = c.json();
        User u = s.user;
        synchronized (u) {
            long rev = b.optLong("profileRevision", b.optLong("revision", u.profileRevision));
            if (rev != u.profileRevision) throw new StubServer.Fail(409, "revision_conflict", "资料已在其他设备修改，请重新进入。");
            // A field left out keeps its value; one sent must be valid.
            String nickname = b.has("nickname") ? str(b, "nickname") : u.nickname;
            String gender = b.has("gender") ? normGender(str(b, "gender")) : u.gender;
            if (nickname.length() < 2) throw new StubServer.Fail(400, "invalid_nickname", "昵称不少于 2 个字符。");
            if (gender.isEmpty()) throw new StubServer.Fail(400, "invalid_gender", "请选择性别。");
            u.nickname = nickname;
            u.gender = gender;
            u.profileRevision++;
        }
        return StubServer.okReply("user", userJson(u, s), "message", "资料已保存。");
    }

    StubServer.Reply secondaryStatus(StubServer.Call c) {
        Session s = session(c);
        User u = s.user;
        JSONArray devices = new JSONArray();
        synchronized (u) {
            for (Secondary d : u.secondaries) devices.put(secondaryJson(u, d));
        }
        return StubServer.okReply("parentLabel", u.nickname + "（" + u.phone + "）",
                "remainingText", remainingText(u.vipExpireAt), "remainingDays", remainingDays(u.vipExpireAt), "androidLimit", 1, "desktopLimit", 1,
                "maxDevices", MAX_SECONDARY, "devices", devices);
    }

    JSONObject secondaryJson(User u, Secondary d) {
        JSONObject o = new JSONObject();
        Session live = liveSession(u, d.id);
        put(o, "id", d.id);
        put(o, "label", d.label);
        put(o, "platform", d.platform);
        put(o, "enabled", d.enabled);
        put(o, "online", live != null && live.lastSeen > StubServer.now() - 120);
        put(o, "remainingText", remainingText(u.vipExpireAt));
        put(o, "vipExpireAt", u.vipExpireAt);
        return o;
    }

    // ---- wallet, ledger, VIP transfer, lucky draw ----

    StubServer.Reply wallet(StubServer.Call c, User u) {
        JSONObject active = null;
        for (JSONObject o : orders.values()) {
            if (o.optLong("userId") == u.id && "pending".equals(o.optString("state"))) active = o;
        }
        return StubServer.okReply("user", userJson(u, null), "wallet", walletJson(u),
                "activeRequest", active == null ? JSONObject.NULL : active);
    }

    JSONObject walletJson(User u) {
        JSONObject w = new JSONObject();
        put(w, "balance", u.points);
        put(w, "available", u.points - u.reserved);
        put(w, "reserved", u.reserved);
        put(w, "balanceText", unitsText(u.points));
        put(w, "availableText", unitsText(u.points - u.reserved));
        put(w, "reservedText", unitsText(u.reserved));
        put(w, "paused", false);
        return w;
    }

    /** Newest first, 20 a page, before a sequence; filter as inFilter ("" = all). */
    StubServer.Reply ledgerPage(StubServer.Call c, User u) {
        JSONObject b = c.json();
        long before = b.optLong("beforeSequence", Long.parseLong(c.q("beforeSequence").isEmpty() ? "0" : c.q("beforeSequence")));
        String filter = str(b, "filter").isEmpty() ? c.q("filter") : str(b, "filter");
        JSONArray items = new JSONArray();
        long next = 0;
        synchronized (u) {
            for (int i = u.ledger.size() - 1; i >= 0; i--) {
                JSONObject e = u.ledger.get(i);
                long seq = e.optLong("sequence");
                if (before > 0 && seq >= before) continue;
                long units = e.optLong("units");
                if (!inFilter(e, filter)) continue;
                if (items.length() == 20) {
                    next = items.optJSONObject(19).optLong("sequence");
                    break;
                }
                items.put(e);
            }
        }
        return StubServer.okReply("items", items, "nextBeforeSequence", next, "wallet", walletJson(u),
                "user", userJson(u, null));
    }

    /** Confirmed transfers by requestId, so a repeated confirm answers the same receipt. */
    public final Map<String, JSONObject> transfers = new ConcurrentHashMap<>();

    JSONObject transferView(User source, User target) {
        long now = StubServer.now();
        boolean permanent = source.vipExpireAt >= PERMANENT;
        long left = permanent ? 0 : source.vipExpireAt - now;
        long after = permanent ? PERMANENT : Math.max(now, target.vipExpireAt) + left;
        JSONObject o = new JSONObject();
        put(o, "sourceId", source.id);
        put(o, "targetId", target.id);
        put(o, "sourceExpires", source.vipExpireAt);
        put(o, "targetExpires", target.vipExpireAt);
        put(o, "sourceUpdated", source.vipUpdated);
        put(o, "targetUpdated", target.vipUpdated);
        put(o, "sourceAfter", 0);
        put(o, "targetAfter", after);
        put(o, "serverTime", now);
        put(o, "permanent", permanent);
        put(o, "remainingSeconds", left);
        put(o, "sourceLabel", source.nickname + "（" + source.phone + "）");
        put(o, "targetLabel", target.nickname + "（" + target.phone + "）");
        put(o, "targetPhone", target.phone);
        put(o, "targetGender", target.gender);
        return o;
    }

    /**
     * An administrator moves one user's whole VIP (remaining time, or permanent) to another.
     * Preview {sourceId,targetPhone} -> {ok,preview}; confirm {sourceId,targetId,sourceExpires,
     * targetExpires,sourceUpdated,targetUpdated,requestId,reason} -> {ok,receipt} (the preview's
     * fields as they were, plus id = requestId and reason). A confirm whose six fields no longer
     * match is 409 "会员状态已变化"; a repeated requestId answers the first receipt.
     */
    StubServer.Reply vipTransfer(StubServer.Call c, boolean confirm) {
        admin(c);
        JSONObject b = c.json();
        synchronized (this) {
            if (confirm) {
                String requestId = str(b, "requestId");
                if (!requestId.matches("[a-f0-9]{32}")) throw new StubServer.Fail(400, "bad_request_id", "转移请求编号无效。");
                JSONObject done = transfers.get(requestId);
                if (done != null) return StubServer.okReply("receipt", done);
                User source = usersById.get(b.optLong("sourceId"));
                User target = usersById.get(b.optLong("targetId"));
                if (source == null || target == null) throw new StubServer.Fail(404, "user_not_found", "转移账号不存在。");
                JSONObject view = transferView(source, target);
                for (String k : new String[]{"sourceId", "targetId", "sourceExpires", "targetExpires", "sourceUpdated", "targetUpdated"}) {
                    if (view.optLong(k) != b.optLong(k, Long.MIN_VALUE)) {
                        throw new StubServer.Fail(409, "vip_changed", "会员状态已变化，请重新预览。");
                    }
                }
                if (!source.isVip()) throw new StubServer.Fail(409, "vip_changed", "会员状态已变化，请重新预览。");
                setVip(target, view.optLong("targetAfter"));
                setVip(source, 0);
                put(view, "id", requestId);
                put(view, "reason", str(b, "reason"));
                transfers.put(requestId, view);
                return StubServer.okReply("receipt", view);
            }
            User source = usersById.get(b.optLong("sourceId"));
            User target = usersByPhone.get(str(b, "targetPhone"));
            if (source == null) throw new StubServer.Fail(404, "user_not_found", "转出账号不存在。");
            if (target == null) throw new StubServer.Fail(404, "user_not_found", "接收账号不存在。");
            if (target == source) throw new StubServer.Fail(400, "same_account", "不能转移给同一账号。");
            if (!source.isVip()) throw new StubServer.Fail(409, "no_vip", "转出账号没有可转移的会员。");
            return StubServer.okReply("preview", transferView(source, target));
        }
    }

    static final String[] PRIZES = {"会员 1 天", "AI 积分 50 点", "会员 7 天"};

    StubServer.Reply drawStatus(StubServer.Call c) {
        User u = user(c);
        boolean can;
        synchronized (u) {
            can = countDrawsToday(u) < 3;
        }
        return StubServer.okReply("epoch", drawEpoch, "enabled", true, "canDraw", can,
                "rules", "每个账号每天可抽 3 次，奖品自动发放到账号。",
                "message", can ? "今天还可抽 " + (3 - countDrawsToday(u)) + " 次。" : "今天的抽奖次数已用完。");
    }

    int countDrawsToday(User u) {
        long day = StubServer.now() / 86400;
        int n = 0;
        for (JSONObject d : u.draws) if (d.optLong("createdAt") / 86400 == day) n++;
        return n;
    }

    StubServer.Reply draw(StubServer.Call c) {
        User u = user(c);
        JSONObject b = c.json();
        if (!drawEpoch.equals(b.optString("epoch"))) throw new StubServer.Fail(409, "epoch_changed", "活动已重置，请刷新。");
        String requestId = str(b, "requestId");
        if (requestId.isEmpty()) throw new StubServer.Fail(400, "bad_request", "缺少请求编号。");
        synchronized (u) {
            // A retried request id answers the first result instead of drawing again.
            JSONObject done = u.drawRequests.get(requestId);
            if (done != null) return StubServer.Reply.json(200, done);
            if (countDrawsToday(u) >= 3) throw new StubServer.Fail(429, "no_draws_left", "今天的抽奖次数已用完。");
            // Deterministic from the request: the SHA-256 of the request id picks the outcome.
            int roll = Integer.parseInt(StubServer.sha256(requestId).substring(0, 4), 16) % 4;
            boolean won = roll < 3;
            JSONObject r = StubServer.ok("epoch", drawEpoch, "won", won);
            if (won) {
                String receipt = "LD" + u.id + "-" + (u.draws.size() + 1);
                put(r, "prizeName", PRIZES[roll]);
                put(r, "receipt", receipt);
                // What the result dialog's 复制中奖信息 copies (CopyPrizeInfoListener), as the record has it.
                put(r, "copyText", "疯狂幸运抽：" + PRIZES[roll] + "，兑奖编号：" + receipt);
                if (roll == 0) extendVip(u, 1);
                if (roll == 2) extendVip(u, 7);
                if (roll == 1) {
                    u.points += 5000;
                    ledger(u, "prize", 5000, "幸运抽奖");
                }
                JSONObject rec = new JSONObject();
                put(rec, "receipt", receipt);
                put(rec, "prizeName", PRIZES[roll]);
                put(rec, "createdAt", StubServer.now());
                put(rec, "id", u.draws.size() + 1);
                put(rec, "text", PRIZES[roll] + "，兑奖编号 " + receipt);
                put(rec, "copyText", "疯狂幸运抽：" + PRIZES[roll] + "，兑奖编号：" + receipt);
                put(rec, "won", true);
                put(rec, "message", "奖品已发放到账号。");
                put(rec, "epoch", drawEpoch);
                u.draws.add(rec);
            } else {
                JSONObject rec = new JSONObject();
                put(rec, "createdAt", StubServer.now());
                put(rec, "none", true);
                u.draws.add(rec);
            }
            put(r, "message", won ? "奖品已发放到账号。" : "再接再厉。");
            u.drawRequests.put(requestId, r);
            return StubServer.Reply.json(200, r);
        }
    }

    StubServer.Reply drawRecords(StubServer.Call c) {
        User u = user(c);
        JSONObject b = c.json();
        long before = b.optLong("before", 0);
        JSONArray items = new JSONArray();
        long next = 0;
        synchronized (u) {
            for (int i = u.draws.size() - 1; i >= 0; i--) {
                JSONObject d = u.draws.get(i);
                if (!d.has("receipt")) continue;
                if (before > 0 && d.optLong("id") >= before) continue;
                if (items.length() == 20) {
                    next = items.optJSONObject(19).optLong("id");
                    break;
                }
                items.put(d);
            }
        }
        // "before" is the cursor of the next (older) page; 0 when there is none.
        return StubServer.okReply("epoch", drawEpoch, "items", items, "before", next);
    }

    StubServer.Reply activity(StubServer.Call c) {
        User u = user(c);
        JSONObject b = c.json();
        long seq = b.optLong("sequence");
        synchronized (u) {
            if (seq <= u.activitySequence) {
                return StubServer.okReply("accepted", false, "sequence", u.activitySequence);
            }
            u.activitySequence = seq;
            u.activityItems = b.optJSONArray("items");
        }
        return StubServer.okReply("accepted", true, "sequence", seq);
    }

    /**
     * The item the account plays now, as the app's playback-status thread sends it on each
     * change: POST {kind,title,source,key} replaces it (an empty kind clears it), GET reads it.
     */
    StubServer.Reply playbackStatus(StubServer.Call c) {
        User u = user(c);
        synchronized (u) {
            if ("POST".equals(c.method)) {
                JSONObject b = c.json();
                String kind = str(b, "kind");
                if (kind.isEmpty()) {
                    u.nowPlaying = null;
                } else {
                    JSONObject item = new JSONObject();
                    put(item, "kind", kind);
                    put(item, "title", str(b, "title"));
                    put(item, "source", str(b, "source"));
                    put(item, "key", str(b, "key"));
                    put(item, "updatedAt", StubServer.now());
                    u.nowPlaying = item;
                }
            }
            return StubServer.okReply("playing", u.nowPlaying != null,
                    "item", u.nowPlaying == null ? JSONObject.NULL : u.nowPlaying);
        }
    }

    /**
     * Dou Dizhu coins: every account starts with 10000. kind profile answers nickname and coins;
     * settle {requestId,delta} applies a round's win or loss once per requestId (never below 0);
     * daily grants 1000 once a day.
     */
    StubServer.Reply coins(StubServer.Call c) {
        User u = user(c);
        JSONObject b = c.json();
        synchronized (u) {
            if (!u.coinsOpened) {
                u.coinsOpened = true;
                u.coins = 10000;
            }
            String kind = b.optString("kind", "profile");
            switch (kind) {
                case "profile":
                    break;
                case "settle": {
                    String requestId = str(b, "requestId");
                    if (requestId.isEmpty()) throw new StubServer.Fail(400, "bad_request_id", "缺少请求编号。");
                    if (!u.coinRequests.contains(requestId)) {
                        u.coins = Math.max(0, u.coins + b.optLong("delta", 0));
                        u.coinRequests.add(requestId);
                    }
                    break;
                }
                case "daily": {
                    long day = StubServer.now() / 86400;
                    if (u.coinsDailyDay == day) {
                        return StubServer.okReply("nickname", u.nickname, "coins", u.coins, "granted", 0,
                                "message", "今天已经领取过了。", "requestId", str(b, "requestId"));
                    }
                    u.coinsDailyDay = day;
                    u.coins += 1000;
                    return StubServer.okReply("nickname", u.nickname, "coins", u.coins, "granted", 1000,
                            "message", "领取成功。", "requestId", str(b, "requestId"));
                }
                default:
                    throw new StubServer.Fail(400, "bad_kind", "不支持的金币操作。");
            }
            return StubServer.okReply("nickname", u.nickname, "coins", u.coins, "requestId", str(b, "requestId"));
        }
    }

    // ---- administrator tools ----

    User target(JSONObject b) {
        long id = b.optLong("userId", b.optLong("id", 0));
        User t = id > 0 ? usersById.get(id) : usersByPhone.get(str(b, "phone", "targetPhone"));
        if (t == null) throw new StubServer.Fail(404, "user_not_found", "用户不存在。");
        String phone = str(b, "phone", "targetPhone");
        if (!phone.isEmpty() && !phone.equals(t.phone)) throw new StubServer.Fail(409, "target_mismatch", "用户信息已变化，请重新查询。");
        return t;
    }

    StubServer.Reply manager(StubServer.Call c, String action) throws Exception {
        User admin = admin(c);
        JSONObject b = c.json();
        switch (action) {
            case "lookup": {
                User t = usersByPhone.get(str(b, "phone", "targetPhone"));
                if (t == null) return StubServer.okReply("userExists", false, "phone", str(b, "phone"));
                JSONObject o = userJson(t, null);
                put(o, "ok", true);
                put(o, "userExists", true);
                put(o, "maxDevices", MAX_SECONDARY);
                put(o, "secondaryCount", t.secondaries.size());
                put(o, "user", userJson(t, null));
                put(o, "wallet", walletJson(t));
                return StubServer.Reply.json(200, o);
            }
            case "create": {
                String phone = str(b, "phone");
                if (!validPhone(phone)) throw new StubServer.Fail(400, "invalid_phone", "手机号格式不正确。");
                synchronized (this) {
                    if (usersByPhone.containsKey(phone)) throw new StubServer.Fail(409, "phone_registered", "该手机号已注册。");
                    String password = b.optString("password", "");
                    if (password.length() < 6) throw new StubServer.Fail(400, "invalid_password", "密码至少 6 位。");
                    User u = new User();
                    u.id = nextUserId++;
                    u.phone = phone;
                    u.nickname = str(b, "nickname").isEmpty() ? "用户" + phone.substring(7) : str(b, "nickname");
                    u.gender = normGender(str(b, "gender")).isEmpty() ? "secret" : normGender(str(b, "gender"));
                    u.passwordHash = hash(password);
                    usersByPhone.put(phone, u);
                    usersById.put(u.id, u);
                    if (b.optInt("days", 0) != 0) extendVip(u, b.optInt("days"));
                    return StubServer.okReply("user", userJson(u, null), "userId", u.id, "message", "账号已创建。");
                }
            }
            case "vip": {
                User t = target(b);
                String act = str(b, "action");
                long before = t.vipExpireAt;
                if ("cancel".equals(act)) {
                    synchronized (t) {
                        setVip(t, 0);
                    }
                } else {
                    int days = "forever".equals(act) ? 0 : b.optInt("days", 0);
                    if (days < 0 || days == 0 && !"forever".equals(act)) throw new StubServer.Fail(400, "invalid_days", "天数无效。");
                    extendVip(t, days);
                }
                JSONObject rec = new JSONObject();
                put(rec, "nickname", t.nickname);
                put(rec, "phone", t.phone);
                put(rec, "userId", t.id);
                put(rec, "time", StubServer.now());
                put(rec, "action", "forever".equals(act) ? "forever" : "days");
                put(rec, "days", b.optInt("days", 0));
                put(rec, "oldVipExpireAt", before);
                put(rec, "newVipExpireAt", t.vipExpireAt);
                // vip-records lists grants only (the app reads each as days or forever): a
                // cancellation is not recorded there.
                if (!"cancel".equals(act)) {
                    synchronized (admin) {
                        admin.vipGrants.add(rec);
                    }
                }
                return StubServer.okReply("user", userJson(t, null), "remainingDays", remainingDays(t.vipExpireAt),
                        "vipExpireAt", t.vipExpireAt, "maxDevices", MAX_SECONDARY, "message", "会员已更新。");
            }
            case "vip-records": case "vip-history": {
                // The administrator's own grants, newest first, 20 a page from offset.
                int offset = Math.max(0, b.optInt("offset", MediaApi.parseInt(c.q("offset"), 0)));
                JSONArray items = new JSONArray();
                int next = -1;
                synchronized (admin) {
                    List<JSONObject> all = new ArrayList<>(admin.vipGrants);
                    java.util.Collections.reverse(all);
                    for (int i = offset; i < all.size(); i++) {
                        if (items.length() == 20) {
                            next = i;
                            break;
                        }
                        JSONObject r = new JSONObject(all.get(i).toString());
                        put(r, "userExists", usersById.containsKey(r.optLong("userId")));
                        items.put(r);
                    }
                }
                return StubServer.okReply("items", items, "nextOffset", next);
            }
            case "reset-password": {
                User t = target(b);
                String password = b.optString("password", "");
                if (password.length() < 6) throw new StubServer.Fail(400, "invalid_password", "密码至少 6 位。");
                synchronized (t) {
                    t.passwordHash = hash(password);
                    endSessions(t, null, "invalid_token");
                }
                return StubServer.okReply("message", "密码已重置。", "userId", t.id);
            }
            case "delete": {
                User t = target(b);
                if (t == admin) throw new StubServer.Fail(400, "cannot_delete_self", "不能删除自己的账号。");
                synchronized (t) {
                    endSessions(t, null, "invalid_token");
                }
                usersByPhone.remove(t.phone);
                usersById.remove(t.id);
                return StubServer.okReply("message", "用户已删除。", "userId", t.id, "deleted", true);
            }
            case "secondary-devices": {
                User t = target(b);
                String act = str(b, "action");
                synchronized (t) {
                    if (act.equals("create")) {
                        if (!t.isVip()) throw new StubServer.Fail(403, "vip_required", "主账号没有会员，不能开通附属设备。");
                        long expected = b.optLong("expectedVipExpireAt", t.vipExpireAt);
                        if (expected != t.vipExpireAt) throw new StubServer.Fail(409, "changed", "会员时间已变化，请重新查询。");
                        if (t.secondaries.size() >= MAX_SECONDARY) throw new StubServer.Fail(409, "device_limit", "附属设备已达上限。");
                        Secondary d = new Secondary();
                        d.id = "secondary:" + newToken().substring(0, 12);
                        d.platform = "desktop".equals(str(b, "platform")) ? "desktop" : "android";
                        d.label = "附属设备" + (t.secondaries.size() + 1);
                        d.createdAt = StubServer.now();
                        t.secondaries.add(d);
                    } else if (act.equals("update") || act.equals("cancel")) {
                        Secondary d = null;
                        for (Secondary x : t.secondaries) if (x.id.equals(str(b, "deviceId"))) d = x;
                        if (d == null) throw new StubServer.Fail(404, "device_not_found", "附属设备不存在。");
                        if (act.equals("cancel")) {
                            t.secondaries.remove(d);
                            endSessions(t, d.id, "secondary_device_disabled");
                        } else {
                            d.platform = "desktop".equals(str(b, "platform")) ? "desktop" : "android";
                        }
                    }
                    JSONArray devices = new JSONArray();
                    for (Secondary d : t.secondaries) devices.put(secondaryJson(t, d));
                    return StubServer.okReply("parentLabel", t.nickname + "（" + t.phone + "）",
                            "remainingText", remainingText(t.vipExpireAt), "remainingDays", remainingDays(t.vipExpireAt), "androidLimit", 1, "desktopLimit", 1,
                            "maxDevices", MAX_SECONDARY, "devices", devices, "vipExpireAt", t.vipExpireAt,
                            "user", userJson(t, null));
                }
            }
            case "topup": {
                User t = target(b);
                return topup(t, b);
            }
            case "ledger":
                return ledgerPage(c, target(b));
            default:
                return null;
        }
    }

    /**
     * A top-up creates an order that stays pending (unpaid) until a test calls markPaid with its
     * id; one yuan buys ten points (1000 units). A repeated operationId answers the same order.
     */
    JSONObject topupOrder(User t, JSONObject b) {
        double yuan = b.optDouble("amountYuan", 0);
        if (!(yuan > 0) || yuan > 10000) throw new StubServer.Fail(400, "invalid_amount", "充值金额无效。");
        String id = str(b, "operationId", "requestId");
        if (id.isEmpty()) id = "topup-" + UUID.randomUUID();
        JSONObject held = orders.get(id);
        if (held != null) {
            if (held.optLong("userId") != t.id) throw new StubServer.Fail(409, "operation_conflict", "订单编号已被使用。");
            return held;
        }
        JSONObject order = new JSONObject();
        long units = Math.round(yuan * 1000);
        put(order, "operationId", id);
        put(order, "requestId", id);
        put(order, "id", id);
        put(order, "userId", t.id);
        put(order, "amountYuan", b.optString("amountYuan"));
        put(order, "units", units);
        put(order, "unitsText", unitsText(units));
        put(order, "state", "pending");
        put(order, "createdAt", StubServer.now());
        orders.put(id, order);
        return order;
    }

    StubServer.Reply topup(User t, JSONObject b) {
        JSONObject order = topupOrder(t, b);
        return StubServer.okReply("request", order, "receipt", order, "operationId", order.optString("operationId"),
                "state", order.optString("state"), "paid", "completed".equals(order.optString("state")),
                "message", "订单已创建，等待付款。");
    }

    /**
     * The points desk: lookup a user by phone, preview a top-up, confirm it (an order that stays
     * pending until paid), recover an order's state by operationId, and the user's ledger.
     */
    StubServer.Reply aiPoints(StubServer.Call c, String action) {
        admin(c);
        JSONObject b = c.json();
        switch (action) {
            case "lookup": {
                User t = usersByPhone.get(str(b, "phone"));
                // No one with that phone: answered as users/lookup answers it (no user), not as a missing desk.
                if (t == null) return StubServer.okReply("userExists", false, "phone", str(b, "phone"));
                return StubServer.okReply("user", userJson(t, null), "wallet", walletJson(t));
            }
            case "preview": {
                User t = target(b);
                double yuan = b.optDouble("amountYuan", 0);
                if (!(yuan > 0) || yuan > 10000) throw new StubServer.Fail(400, "invalid_amount", "充值金额无效。");
                long units = Math.round(yuan * 1000);
                JSONObject preview = new JSONObject();
                put(preview, "amountYuan", b.optString("amountYuan"));
                put(preview, "units", units);
                put(preview, "unitsText", unitsText(units));
                put(preview, "balanceAfterText", unitsText(t.points + units));
                put(preview, "operationId", "op-" + UUID.randomUUID());
                return StubServer.okReply("preview", preview, "user", userJson(t, null), "wallet", walletJson(t),
                        "operationId", preview.optString("operationId"), "unitsText", unitsText(units));
            }
            case "confirm":
                return topup(target(b), b);
            case "recover": {
                JSONObject order = orders.get(str(b, "operationId"));
                if (order == null) return StubServer.okReply("operationId", str(b, "operationId"), "state", "not_committed");
                return StubServer.okReply("operationId", order.optString("operationId"), "state", order.optString("state"),
                        "receipt", order);
            }
            case "ledger":
                return ledgerPage(c, target(b));
            default:
                return null;
        }
    }
}
