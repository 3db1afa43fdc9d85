/*
 * Turns JSON skip-rule text into SkipRule records that hold opening and ending skip times, and
 * picks the rule that best fits a video by its detail URL and title. parseRules hands each JSON
 * object to parseRule, which reads alternative key spellings through optFirstText, readSkipMillis
 * and readPositiveLong, and then drops rules that isUsableRule rejects. findBestRule keeps only
 * rules whose ruleSourceKey equals the key sourceKeyFromUrl derives from the page URL. It compares
 * titles only after both sides pass through normalizeTitle. All methods are static and share no
 * state.
 */
package com.jalnevia.app;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Rules {

    /**
     * Null becomes "", so callers can use length, equals or isEmpty on the result without a null
     * check.
     */
    public static String trimToEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    /** 同一来源下优先按详情 URL 精确匹配，其次按规范化剧名匹配；同类命中取更新时间最新的规则。 */
    public static SkipRule findBestRule(String detailUrl, String videoTitle, ArrayList<SkipRule> rules) {
        if (rules == null) return null;
        // The page key is "" when the URL fails to parse or is neither web nor hzres vod; then
        // only rules whose own key is also "" pass the filter, and title matching is disabled by
        // the key check below.
        String key = sourceKeyFromUrl(detailUrl);
        String url = trimToEmpty(detailUrl);
        String title = normalizeTitle(videoTitle);
        SkipRule urlRule = null;
        SkipRule titleRule = null;
        for (SkipRule rule : rules) {
            if (rule == null || !key.equals(ruleSourceKey(rule))) continue;
            if (!url.isEmpty() && url.equals(trimToEmpty(rule.detailUrl))) {
                // Using >= lets a later rule with the same updatedAt replace an earlier one, so
                // ties go to list order.
                if (urlRule == null || rule.updatedAt >= urlRule.updatedAt) urlRule = rule;
                continue;
            }
            if (!key.isEmpty() && !title.isEmpty()) {
                String normalizedRuleTitle =
                        normalizeTitle(rule.titleKey.isEmpty() ? rule.titleContains : rule.titleKey);
                if (title.equals(normalizedRuleTitle) && (titleRule == null || rule.updatedAt >= titleRule.updatedAt)) {
                    titleRule = rule;
                }
            }
        }
        // An exact URL match wins over a title match even when the title match is newer.
        return urlRule != null ? urlRule : titleRule;
    }

    /**
     * Millisecond keys are tried first and second keys only when none is positive, so
     * {"openingSec": 90} gives 90000; missing, zero, negative or unparseable values give 0.
     */
    public static int readSkipMillis(JSONObject item, String[] milliKeys, String[] secondKeys) {
        long millis = readPositiveLong(item, milliKeys);
        if (millis <= 0L) {
            long seconds = readPositiveLong(item, secondKeys);
            millis = seconds <= 0L ? 0L : 1000L * seconds;
        }
        if (millis <= 0L) return 0;
        // 超出 int 范围的值钳位到 Integer.MAX_VALUE。
        return millis > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) millis;
    }

    /**
     * The first strictly positive value wins. Numbers are truncated, so 12.9 reads as 12. Other
     * values must parse as a whole integer, so "12.5" counts as 0 and the next key is tried.
     * Negatives clamp to 0 and are skipped, and null keys are ignored.
     */
    public static long readPositiveLong(JSONObject item, String[] keys) {
        for (String key : keys) {
            long value = 0L;
            if (key != null && item.has(key)) {
                Object raw = item.opt(key);
                if (raw instanceof Number) {
                    value = Math.max(0L, ((Number) raw).longValue());
                } else {
                    try {
                        value = Math.max(0L, Long.parseLong(trimToEmpty(String.valueOf(raw))));
                    } catch (Exception ignored) {
                        value = 0L;
                    }
                }
            }
            if (value > 0L) return value;
        }
        return 0L;
    }

    /**
     * The literal word null in any letter case counts as missing, like a blank value.
     */
    public static String optFirstText(JSONObject item, String... keys) {
        for (String key : keys) {
            String value = trimToEmpty(item.optString(key, ""));
            if (value.length() > 0 && !"null".equalsIgnoreCase(value)) return value;
        }
        return "";
    }

    /**
     * A rule needs something to match on and at least one positive skip; a title with only
     * endingMs 5000 is usable, while a rule with both skips at 0 is not.
     */
    public static boolean isUsableRule(SkipRule rule) {
        boolean hasIdentity = trimToEmpty(rule.detailUrl).length() > 0
                || trimToEmpty(rule.titleKey).length() > 0
                || trimToEmpty(rule.titleContains).length() > 0;
        boolean hasSkip = Math.max(0, rule.openingMs) > 0 || Math.max(0, rule.endingMs) > 0;
        return hasIdentity && hasSkip;
    }

    /** 标题在分隔符之后是否带有集数状态或资源来源标签。 */
    public static boolean hasCompletionSuffix(String title) {
        // The first segment is the name itself and is never tested, so "Show - HD" gives true
        // while a bare "HD" gives false.
        String[] parts = trimToEmpty(title).split("\\s*[-\u2013\u2014|\uff5c]\\s*");
        if (parts.length <= 1) return false;
        for (int i = 1; i < parts.length; i += 1) {
            if (isCompletionTag(parts[i])) return true;
        }
        return false;
    }

    /** 集数状态/资源来源标签，不属于剧名本身。 */
    public static boolean isCompletionTag(String segment) {
        String value = trimToEmpty(segment).toLowerCase(Locale.US);
        if (value.isEmpty()) return false;
        // The whole lowercased segment must be one status, episode-count or quality tag; "更新至"
        // matches with any text after it.
        if (value.matches("(?i)^(已?完结|全集|连载|更新至.*|全\\d+集|第?\\d+集|正片|高清|hd|bd|dvd|1080p|720p|4k)$")) return true;
        String[] knownSources = new String[] {
                "资源", "线路", "m3u8", "电影天堂", "量子", "非凡", "暴风", "西瓜", "如意", "卧龙",
                "无尽", "红牛", "天空", "飞速", "索尼", "光速", "淘片", "快车", "新浪"
        };
        // Source names match anywhere in the segment, so "m3u8线路2" counts as a tag.
        for (String source : knownSources) {
            if (value.indexOf(source) >= 0) return true;
        }
        return false;
    }

    /** 规则的来源键；未声明有效来源时从详情 URL 推断。 */
    public static String ruleSourceKey(SkipRule rule) {
        // An absent or unlisted declared key lets the rule's detail URL decide, which can yield
        // "all" for an unrecognized web host or "" for no usable URL.
        String key = normalizeSourceKey(rule.sourceKey);
        return key.isEmpty() ? sourceKeyFromUrl(rule.detailUrl) : key;
    }

    public static ArrayList<SkipRule> parseRules(String raw) throws JSONException {
        ArrayList<SkipRule> result = new ArrayList<>();
        // Blank input becomes an empty object and ends as an empty list, because the single rule
        // it yields has no identity; malformed JSON throws JSONException.
        JSONObject root = new JSONObject(trimToEmpty(raw).length() == 0 ? "{}" : trimToEmpty(raw));
        if (!root.optBoolean("enabled", true)) return result;
        JSONArray items = root.optJSONArray("rules");
        // "rules" takes precedence over "items"; when neither is an array the root itself is read
        // as one rule.
        if (items == null) items = root.optJSONArray("items");
        if (items == null) {
            SkipRule rule = parseRule(root);
            if (isUsableRule(rule)) result.add(rule);
            return result;
        }
        for (int i = 0; i < items.length(); i += 1) {
            JSONObject item = items.optJSONObject(i);
            // Non-object entries, entries with enabled false, and unusable rules are skipped, so
            // the result can be shorter than the array.
            if (item == null || !item.optBoolean("enabled", true)) continue;
            SkipRule rule = parseRule(item);
            if (isUsableRule(rule)) result.add(rule);
        }
        return result;
    }

    public static SkipRule parseRule(JSONObject item) {
        SkipRule rule = new SkipRule();
        rule.sourceKey = normalizeSourceKey(optFirstText(item, "sourceKey", "source_key"));
        rule.detailUrl = optFirstText(item, "detailUrl", "detail_url", "url", "videoUrl", "video_url");
        rule.titleContains = optFirstText(item, "titleContains", "title_contains", "titleKeyword", "title_keyword", "keyword");
        String itemTitle = optFirstText(item, "videoTitle", "video_title", "title");
        if (rule.titleContains.length() == 0) rule.titleContains = itemTitle;
        rule.titleKey = normalizeTitle(itemTitle.length() > 0 ? itemTitle : rule.titleContains);
        String listingTitleKey = normalizeTitle(optFirstText(item, "titleKey", "title_key", "titleNormalized",
                "title_normalized", "normalizedTitle", "normalized_title"));
        // A listing key replaces the derived key when the derived one is empty, or when neither
        // title text has a tag segment; for "某剧 - 已完结" the key derived from the stripped title is
        // kept.
        if (rule.titleKey.length() == 0 || (listingTitleKey.length() > 0
                && !hasCompletionSuffix(itemTitle) && !hasCompletionSuffix(rule.titleContains))) {
            rule.titleKey = listingTitleKey;
        }
        rule.openingMs = readSkipMillis(item,
                new String[] {
                        "openingMs", "opening_ms", "openingSkipMs", "opening_skip_ms",
                        "skipOpeningMs", "introMs"
                },
                new String[] {
                        "openingSec", "openingSeconds", "opening_sec", "opening_seconds",
                        "opening", "introSec"
                });
        rule.endingMs = readSkipMillis(item,
                new String[] {
                        "endingMs", "ending_ms", "endingSkipMs", "ending_skip_ms",
                        "skipEndingMs", "endingRemainingMs", "tailMs"
                },
                new String[] {
                        "endingSec", "endingSeconds", "ending_sec", "ending_seconds",
                        "ending", "tailSec"
                });
        // Without a positive timestamp a rule gets 0, so in findBestRule it loses to any dated
        // rule.
        rule.updatedAt = readPositiveLong(item, new String[] {
                "updatedAt", "updated_at", "createdAt", "created_at"
        });
        return rule;
    }

    /**
     * Matching ignores case and surrounding spaces, so " IQIYI " becomes "iqiyi"; unlisted values
     * become "".
     */
    public static String normalizeSourceKey(String value) {
        String key = trimToEmpty(value).toLowerCase(Locale.US);
        String[] known = new String[] {
                "all", "hongguo", "hhkan", "iqiyi", "txvideo", "pptv", "sohu",
                "bili", "mgtv", "youku"
        };
        for (String item : known) if (item.equals(key)) return item;
        return "";
    }

    public static String sourceKeyFromUrl(String detailUrl) {
        try {
            URI uri = new URI(trimToEmpty(detailUrl));
            String scheme = trimToEmpty(uri.getScheme()).toLowerCase(Locale.US);
            if ("hzres".equals(scheme) && "vod".equalsIgnoreCase(uri.getHost())) return "all";
            if (!"http".equals(scheme) && !"https".equals(scheme)) return "";
            String path = trimToEmpty(uri.getPath()).toLowerCase(Locale.US);
            // On these paths a source query parameter overrides the host; the first one that
            // decodes to a known key wins, and unknown values fall through to host matching.
            if (path.contains("/api/video/") || path.contains("/api/tvbox/")
                    || path.endsWith("/play/resource.html")) {
                for (String pair : trimToEmpty(uri.getRawQuery()).split("&")) {
                    String[] values = pair.split("=", 2);
                    if (values.length != 2 || !"source".equals(URLDecoder.decode(values[0], "UTF-8"))) continue;
                    String key = normalizeSourceKey(URLDecoder.decode(values[1], "UTF-8"));
                    if (!key.isEmpty()) return key;
                }
            }
            String host = trimToEmpty(uri.getHost()).toLowerCase(Locale.US);
            if (host.isEmpty()) return "";
            String[] domains = new String[] {
                    "hongguoduanju.com", "hhkan0.com", "iqiyi.com", "v.qq.com",
                    "pptv.com", "sohu.com", "bilibili.com", "mgtv.com", "youku.com"
            };
            String[] keys = new String[] {
                    "hongguo", "hhkan", "iqiyi", "txvideo",
                    "pptv", "sohu", "bili", "mgtv", "youku"
            };
            for (int i = 0; i < domains.length; i += 1) {
                if (host.equals(domains[i]) || host.endsWith("." + domains[i])) return keys[i];
            }
            // Any other web host counts as a third-party resource site under "all".
            return "all";
        } catch (Exception e) {
            return "";
        }
    }

    public static String sourceLabel(String detailUrl) {
        // An empty key matches no entry and gets the generic fallback label.
        String key = sourceKeyFromUrl(detailUrl);
        String[] keys = new String[] {
                "all", "hongguo", "hhkan", "iqiyi", "txvideo", "pptv", "sohu",
                "bili", "mgtv", "youku"
        };
        String[] labels = new String[] {
                "三方资源站", "红果短剧", "好好看", "爱奇艺", "腾讯视频", "PPTV",
                "搜狐视频", "哔哩哔哩", "芒果TV", "优酷"
        };
        for (int i = 0; i < keys.length; i += 1) if (keys[i].equals(key)) return labels[i];
        return "当前来源";
    }

    /** 规范化剧名：去掉状态/来源分段与集数后缀，再去掉空白、标点和符号，最长 160 字符。 */
    public static String normalizeTitle(String value) {
        String title = trimToEmpty(value);
        if (title.length() == 0) return "";
        title = title.replaceAll("[\\u00a0\u3000]+", " ").replaceAll("\\s+", " ").trim();
        String[] parts = title.split("\\s*[-\u2013\u2014|\uff5c]\\s*");
        if (parts.length > 1) {
            boolean metadata = false;
            // Once any later segment is a tag, only the first segment is kept, so "Show - Part 2 -
            // HD" becomes "Show".
            for (int i = 1; i < parts.length && !metadata; i += 1) metadata = isCompletionTag(parts[i]);
            if (metadata) title = trimToEmpty(parts[0]);
        }
        // 去掉末尾的完结/全集/集数后缀。
        title = title.replaceAll(
                "(?i)(?:\\s*[-\u2013\u2014|\uff5c]\\s*)?(?:已?完结|全集|全\\d+集|更新至第?\\d+集|更新至\\d+集|第?\\d+集)\\s*$",
                ""
        );
        title = trimToEmpty(title);
        String key = title.toLowerCase(Locale.US);
        // A title that was only a suffix, such as "全30集", is empty here and yields "".
        if (key.length() == 0) return "";
        // 去掉空白、标点和符号。
        key = key.replaceAll("[\\s\\p{P}\\p{S}\u3000]+", "");
        return key.length() > 160 ? key.substring(0, 160) : key;
    }

    /**
     * parseRule fills every string field with a non-null value; the skip fields are milliseconds,
     * and 0 means no skip at that end.
     */
    public static final class SkipRule {
        public String sourceKey = "";
        public String detailUrl = "";
        public String titleKey = "";
        public String titleContains = "";
        public int openingMs = 0;
        public int endingMs = 0;
        public long updatedAt = 0L;
    }
}
