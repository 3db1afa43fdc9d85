/*
 * Builds and checks what is needed to read a user's personal sections from a remote API: profile
 * and section request URLs with their status texts, cache keys of prefix, section, colon and uid,
 * and a UserProfile parsed from a JSON envelope. Checks go through requireUid, requireLoginState
 * and normalizeSection, which accepts four section names; rejected input raises ContentException
 * with a message text. Every field is a static constant, so the helpers keep no state.
 */
package com.jalnevia.app;

import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

public final class PersonalContent {
    private static final String APP_BASE = "https://vbus.cc/";
    private static final String API_BASE = APP_BASE + "api/v1/";
    /**
     * Cache keys are this prefix, a normalized section name, a colon and a uid; extractSection and
     * extractUid parse the same shape, matching the prefix case-insensitively.
     */
    private static final String CACHE_PREFIX = "vbus-personal-section:";
    /**
     * Allows 1 to 200 ASCII letters, digits, underscores or hyphens; it is used with
     * String.matches, so the whole value must fit.
     */
    private static final String UID_PATTERN = "[A-Za-z0-9_-]{1,200}";
    private static final int MAX_LOGIN_LENGTH = 4096;
    public static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }
    public static boolean isValidSectionKey(String value) {
        // True only for keys in the cache-key shape whose section is one of the four known names
        // and whose uid matches UID_PATTERN.
        return extractSection(value).length() > 0 && extractUid(value).length() > 0;
    }
    public static String optString(String key, JSONObject data) {
        if (!data.has(key) || data.isNull(key)) return "";
        Object value = data.opt(key);
        // Nested objects and arrays are treated as missing; a number 12 gives "12" and true gives
        // "true".
        if (!(value instanceof String) && !(value instanceof Number) && !(value instanceof Boolean)) return "";
        return String.valueOf(value);
    }
    /**
     * Decodes a few HTML entities, then turns each run of whitespace or control characters into
     * one space and stops at length chars. For example, "  a&nbsp;&nbsp;b\n" with length 10 gives
     * "a b".
     */
    public static String excerpt(int length, String value) {
        // &amp; is decoded last, so the input &amp;lt; becomes the text &lt; rather than <.
        String clean = trimOrEmpty(value).replace("&nbsp;", " ")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
        StringBuilder builder = new StringBuilder();
        boolean space = false;
        // The loop stops once length chars are collected, so a space appended as the last char is
        // dropped by the final trim and the result can be shorter than length.
        for (int i = 0; i < clean.length() && builder.length() < length; i++) {
            char item = clean.charAt(i);
            boolean control = Character.isWhitespace(item) || Character.isISOControl(item);
            if (control) {
                if (!space && builder.length() > 0) builder.append(' ');
                space = true;
            } else {
                builder.append(item);
                space = false;
            }
        }
        return builder.toString().trim();
    }
    public static int optPositiveInt(String key, JSONObject data) {
        String value = trimOrEmpty(optString(key, data));
        // Blank, non-numeric, zero and negative values all give 0; e.g. "3.5" gives 0, and
        // "5000000000" is clamped to 2147483647, while text past the long range fails to parse and
        // gives 0.
        if (value.length() == 0) return 0;
        try {
            long number = Long.parseLong(value);
            return number <= 0 ? 0 : (int) Math.min(number, Integer.MAX_VALUE);
        } catch (Exception ignored) {
            return 0;
        }
    }
    public static String normalizeSection(String value) {
        // Matching ignores surrounding spaces and case under Locale.US, so " Albums " gives
        // "albums"; anything else, including null, gives an empty string, which callers treat as
        // rejected.
        String section = trimOrEmpty(value).toLowerCase(Locale.US);
        if ("programs".equals(section)) return "programs";
        if ("albums".equals(section)) return "albums";
        if ("liked".equals(section)) return "liked";
        if ("collected".equals(section)) return "collected";
        return "";
    }
    /**
     * Profile values for display; the constructor turns null text into empty strings and negative
     * counts into 0, but keeps uid as given.
     */
    public static final class UserProfile {
        public final String nickname;
        public final String uid;
        public final String groupName;
        public final int programCount;
        public final int albumCount;
        public final String createdAt;
        public UserProfile(int programCount, int albumCount, String nickname,
                String uid, String groupName, String createdAt) {
            this.nickname = nickname == null ? "" : nickname;
            this.uid = uid;
            this.groupName = groupName == null ? "" : groupName;
            this.programCount = Math.max(0, programCount);
            this.albumCount = Math.max(0, albumCount);
            this.createdAt = createdAt == null ? "" : createdAt;
        }
        public final String describe() {
            String user = nickname.length() == 0 ? "未设置昵称" : nickname;
            String group = groupName.length() == 0 ? "未提供" : groupName;
            String date = createdAt.length() == 0 ? "未提供" : createdAt;
            return "昵称：" + user + "，UID：" + uid
                    + "，用户组：" + group
                    + "，节目数量：" + programCount
                    + "，专辑数量：" + albumCount
                    + "，注册时间：" + date;
        }
        @Override public final String toString() {
            return describe();
        }
    }
    public static UserProfile parseUserProfile(String source) {
        String text = trimOrEmpty(source);
        if (text.length() == 0) throw new ContentException("声音巴士没有返回个人资料");
        try {
            JSONObject envelope = new JSONObject(text);
            // Any code other than 1, or a missing code, rejects the reply before the payload is
            // read.
            if (envelope.optInt("code", 0) != 1) throw new ContentException("声音巴士个人资料暂时不可用");
            JSONObject payload = envelope.optJSONObject("data");
            JSONObject user = payload == null ? null : payload.optJSONObject("user");
            // Accepts either data.user or a flat data object carrying at least one of uid,
            // username or group_name; a flat object with only other keys is rejected.
            if (user == null && payload != null && (payload.has("uid")
                    || payload.has("username") || payload.has("group_name"))) {
                user = payload;
            }
            if (user == null) throw new ContentException("声音巴士个人资料返回的数据无法读取");
            String uid = trimOrEmpty(optString("uid", user));
            // An unmatched uid is blanked so it falls into the same error as a missing one.
            if (!uid.matches(UID_PATTERN)) uid = "";
            if (uid.length() == 0) throw new ContentException("声音巴士个人资料缺少可用 UID");
            // Text fields pass through excerpt to decode entities, collapse whitespace and cap
            // length at 200, or 100 for the creation time.
            String nickname = excerpt(200, optString("username", user));
            String group = excerpt(200, optString("group_name", user));
            int programCount = optPositiveInt("program_count", user);
            int albumCount = optPositiveInt("album_count", user);
            String created = excerpt(100, optString("created", user));
            return new UserProfile(programCount, albumCount, nickname, uid, group, created);
        } catch (ContentException error) {
            throw error;
        } catch (Exception error) {
            throw new ContentException("声音巴士个人资料返回的数据无法读取");
        }
    }
    public static RequestDescriptor profileRequest(String uid, String loginState) {
        // Both checks run before the URL is built, so a bad uid or login state fails with its own
        // message; the login state is only checked and is not put into the descriptor.
        String safeUid = requireUid(uid);
        requireLoginState(loginState);
        StringBuilder builder = new StringBuilder(API_BASE + "user/profile?uid=");
        String encoded;
        try {
            encoded = URLEncoder.encode(trimOrEmpty(safeUid), "UTF-8");
        } catch (Exception error) {
            throw new ContentException("声音巴士个人内容请求无法准备");
        }
        String url = builder.append(encoded).toString();
        return new RequestDescriptor(url, "profile", safeUid, 0, "profile",
                "正在加载声音巴士个人资料",
                "声音巴士个人资料加载失败，请稍后重试");
    }
    public static String requireUid(String value) {
        String uid = trimOrEmpty(value);
        if (!uid.matches(UID_PATTERN)) uid = "";
        if (uid.length() == 0) throw new ContentException("声音巴士账号没有可用 UID");
        return uid;
    }
    public static void requireLoginState(String value) {
        String state = trimOrEmpty(value);
        if (state.length() == 0) throw new ContentException("请先登录声音巴士账号");
        // Overlong values and values with control characters are rejected.
        boolean valid = state.length() <= MAX_LOGIN_LENGTH;
        for (int i = 0; valid && i < state.length(); i++) {
            if (Character.isISOControl(state.charAt(i))) valid = false;
        }
        if (!valid) throw new ContentException("声音巴士登录状态不可用，请重新登录");
    }
    public static String resultKind(String section) {
        // albums maps to albums; programs, liked and collected all map to programs; an unknown
        // section maps to an empty string.
        if ("albums".equals(normalizeSection(section))) return "albums";
        return normalizeSection(section).length() > 0 ? "programs" : "";
    }
    public static SectionEntry sectionEntry(String section, String uid) {
        String name = normalizeSection(section);
        if (name.length() == 0) throw new ContentException("声音巴士个人内容入口不可用");
        String safeUid = requireUid(uid);
        String title = sectionTitle(name);
        // Built from the normalized name and trimmed uid: section " Liked " and uid "u_1" give the
        // prefix followed by liked:u_1, which extractSection and extractUid read back.
        String key = CACHE_PREFIX + name + ":" + safeUid;
        resultKind(name);
        return new SectionEntry(name, title, key, safeUid);
    }
    public static String sectionTitle(String section) {
        String name = normalizeSection(section);
        if ("programs".equals(name)) return "我的节目";
        if ("albums".equals(name)) return "我的专辑";
        if ("liked".equals(name)) return "我点赞的节目";
        if ("collected".equals(name)) return "我收藏的节目";
        return "";
    }
    public static RequestDescriptor sectionRequest(int page, String section, String uid, String loginState) {
        String name = normalizeSection(section);
        if (name.length() == 0) throw new ContentException("声音巴士个人内容入口不可用");
        String safeUid = requireUid(uid);
        requireLoginState(loginState);
        // Pages below 1, including 0 and negatives, are raised to 1.
        int safePage = Math.max(1, page);
        // collected is the fallback branch; only the four known names reach here, since an empty
        // name was rejected above.
        String path = "programs".equals(name) ? "user/program"
                : "albums".equals(name) ? "user/album"
                : "liked".equals(name) ? "user/attitude" : "user/collection";
        String title = sectionTitle(name);
        StringBuilder builder = new StringBuilder(API_BASE + path + "?uid=");
        String encoded;
        try {
            encoded = URLEncoder.encode(trimOrEmpty(safeUid), "UTF-8");
        } catch (Exception error) {
            throw new ContentException("声音巴士个人内容请求无法准备");
        }
        String url = builder.append(encoded).append("&page=").append(safePage).toString();
        String kind = resultKind(name);
        String loading = "正在加载" + title + "，第 " + safePage + " 页";
        String error = title.concat("加载失败，请稍后重试");
        return new RequestDescriptor(url, name, safeUid, safePage, kind, loading, error);
    }
    public static String extractSection(String value) {
        String text = trimOrEmpty(value);
        if (!text.toLowerCase(Locale.US).startsWith(CACHE_PREFIX)) return "";
        String rest = text.substring(CACHE_PREFIX.length());
        int colon = rest.indexOf(':');
        // Requires exactly one colon after the prefix with at least one char before it; the uid
        // part is not checked here, which is why isValidSectionKey also calls extractUid.
        if (colon > 0 && rest.indexOf(':', colon + 1) < 0) return normalizeSection(rest.substring(0, colon));
        return "";
    }
    public static String extractUid(String value) {
        String text = trimOrEmpty(value);
        if (!text.toLowerCase(Locale.US).startsWith(CACHE_PREFIX)) return "";
        String rest = text.substring(CACHE_PREFIX.length());
        int colon = rest.indexOf(':');
        // Rejects a missing or leading colon, an empty uid and any second colon; the prefix plus
        // liked:u_1 gives u_1, while the prefix plus liked:a:b gives an empty string.
        if (colon <= 0 || colon >= rest.length() - 1 || rest.indexOf(':', colon + 1) >= 0) return "";
        if (normalizeSection(rest.substring(0, colon)).length() == 0) return "";
        String uid = trimOrEmpty(rest.substring(colon + 1));
        return uid.matches(UID_PATTERN) ? uid : "";
    }
    /**
     * Everything one request needs: the URL, the normalized section and uid it was built for, the
     * page (0 for the profile), the result kind, and the texts to show while loading and on
     * failure.
     */
    public static final class RequestDescriptor {
        public final String url;
        public final String section;
        public final String uid;
        public final int page;
        public final String kind;
        public final String loadingMessage;
        public final String errorMessage;
        public RequestDescriptor(String url, String section, String uid,
                int page, String kind, String loading, String error) {
            this.url = url;
            this.section = section;
            this.uid = uid;
            this.page = page;
            this.kind = kind;
            this.loadingMessage = loading;
            this.errorMessage = error;
        }
        public final String statusMessage(int count) {
            // Negative counts count as 0; the profile kind has its own two texts, while any other
            // kind reports the section title, the page and, when above 0, the count with an album
            // or program unit chosen by kind.
            int safeCount = Math.max(0, count);
            if ("profile".equals(kind)) {
                return safeCount > 0
                        ? "声音巴士个人资料已加载"
                        : "声音巴士个人资料没有可显示内容";
            }
            String title = sectionTitle(section);
            if (safeCount == 0) return title + "，第 " + Math.max(1, page) + " 页，没有内容";
            return title + "，第 " + Math.max(1, page) + " 页，已加载 "
                    + safeCount + ("albums".equals(kind) ? " 个专辑" : " 个节目");
        }
        @Override public final String toString() {
            return "RequestDescriptor{" + section + ", page=" + page + ", authenticated=true}";
        }
    }
    public static final class SectionEntry {
        public final String section;
        public final String title;
        public final String cacheKey;
        public final String uid;
        public SectionEntry(String section, String title, String cacheKey, String uid) {
            this.section = section;
            this.title = title;
            this.cacheKey = cacheKey;
            this.uid = uid;
        }
        @Override public final String toString() {
            return "SectionEntry{" + section + ", uid=" + uid + "}";
        }
    }
    public static final class ContentException extends RuntimeException {
        public ContentException(String message) {
            super(message);
        }
    }
}
