/*
 * Turns raw playlist channel titles into canonical names and answers simple classification
 * questions about them. The static block fills ALIAS_MAP once and stores every spelling under its
 * normalizeKey form, so every lookup must pass through the same normalization. normalizeKey runs
 * cleanName, which unescapes the title, drops a region prefix and strips trailing tags. It then
 * removes separators and passes the result to PlaylistParser.normalizeName. canonicalName also
 * strips a country suffix from CCTV, CGTN and CETV names before the lookup. The kids, Hong
 * Kong/Taiwan, province and sports checks apply regex tests to the name or the category.
 */
package com.jalnevia.app;

import ai.onnxruntime.providers.b_2;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

public final class ChannelNames {
    /**
     * Keys are normalizeKey forms and values are canonical names. The static block needs the
     * patterns declared above it, because each addAlias call runs normalizeKey; patterns declared
     * below the block are still null while the table is built.
     */
    public static final HashMap<String, String> ALIAS_MAP;
    /**
     * Exact-match list used by isProvince.
     */
    public static final String[] PROVINCES;
    /**
     * A name whose separator-free form matches this keeps its 4K/8K ending in cleanName, so "CCTV
     * 4K" is not cut down to "CCTV".
     */
    public static final Pattern CCTV_4K = Pattern.compile("(?i)(?:CCTV[48]K|苏州4K)");
    public static final Pattern SEPARATORS = Pattern.compile("[\\s_-]");
    /**
     * Trailing channel word plus index, e.g. "湖南电视台1" loses "电视台1". When nothing matches, it
     * matches empty at the end and leaves the text unchanged.
     */
    public static final Pattern TRAILING_INDEX = Pattern.compile("(?:专区|地方|频道|电视台|电视)?[0-9①-⑳]*$");
    public static final Pattern CIRCLED_DIGITS_SUFFIX = Pattern.compile("[①-⑳]+$");
    public static final Pattern NOT_24_7_TAG = Pattern.compile("(?i)\\s*\\[(?:NOT 24/7|GEO-BLOCKED)\\]\\s*$");
    /**
     * Only bracketed tags at the very end are removed, e.g. "广东卫视 [1080P]" becomes "广东卫视".
     */
    public static final Pattern QUALITY_TAG = Pattern.compile("(?i)\\s*[\\[(](?:[0-9]{3,4}[PI]|[48]K|UHD|FHD|HD|SD|H\\.?26[45]|HEVC|AVC|IPV[46]|HDR|高清|超高清|超清|标清)[\\])]\\s*$");
    /**
     * Unbracketed suffix with no space needed, e.g. "CCTV1HD" becomes "CCTV1".
     */
    public static final Pattern QUALITY_SUFFIX = Pattern.compile("(?i)(?:[0-9]{3,4}[PI]|[48]K|UHD|FHD|HD|SD|超高清|高清|超清|蓝光|标清|频道)$");
    public static final Pattern COUNTRY_SUFFIX = Pattern.compile("(?i)\\.[a-z]{2}(?:@[^ ]+)?$");
    /**
     * Only names like "CCTV13.cn" or "CCTV13.cn@tag" qualify for the COUNTRY_SUFFIX strip.
     */
    public static final Pattern CCTV_PREFIX = Pattern.compile("(?i)^(?:CCTV|CGTN|CETV).+\\.[a-z]{2}(?:@[^ ]+)?$");
    public static final Pattern CATEGORY_WORDS = Pattern.compile("(?:都市|新闻|综合|新闻综合|经济|公共|生活|影视|文艺|教育|少儿|体育|科教|经济生活|文旅)");

    // Alias table: normalized spelling -> canonical channel name
    static {
        String key;
        // PROVINCES is assigned before the first addAlias call because normalizeKey reaches
        // stripRegionPrefix, which can call isProvince.
        String[] provinces = new String[32];
        provinces[0] = "北京";
        provinces[1] = "上海";
        provinces[2] = "天津";
        provinces[3] = "河北";
        provinces[4] = "安徽";
        provinces[5] = "福建";
        provinces[6] = "山东";
        provinces[7] = "陕西";
        provinces[8] = "黑龙江";
        provinces[9] = "广西";
        provinces[10] = "海南";
        provinces[11] = "江苏";
        provinces[12] = "浙江";
        provinces[13] = "广东";
        provinces[14] = "深圳";
        provinces[15] = "辽宁";
        provinces[16] = "湖南";
        provinces[17] = "湖北";
        provinces[18] = "四川";
        provinces[19] = "吉林";
        provinces[20] = "山西";
        provinces[21] = "河南";
        provinces[22] = "云南";
        provinces[23] = "甘肃";
        provinces[24] = "西藏";
        provinces[25] = "江西";
        provinces[26] = "新疆";
        provinces[27] = "宁夏";
        provinces[28] = "内蒙古";
        provinces[29] = "贵州";
        provinces[30] = "青海";
        provinces[31] = "重庆";
        PROVINCES = provinces;
        HashMap<String, String> map = new HashMap<String, String>();
        int n;
        for (n = 1; n <= 17; ++n) {
            String lower = b_2.a("cctv", n);
            // Aliases generated for number 4 are filed under CCTV4ASIA, not a plain CCTV4
            // canonical name.
            if (n == 4) {
                key = "CCTV4ASIA";
            } else {
                key = lower.toUpperCase(Locale.US);
            }
            addAlias(map, key, PlaylistParser.cctvNameAliases(lower));
        }
        String[] ids = new String[16];
        ids[0] = "cctv5plus";
        ids[1] = "cctv4k";
        ids[2] = "cctv8k";
        ids[3] = "cctvfyjc";
        ids[4] = "cctvdyjc";
        ids[5] = "cctvhjjc";
        ids[6] = "cctvtaiqiu";
        ids[7] = "cctvwhjp";
        ids[8] = "cctvgolf";
        ids[9] = "cctvhealth";
        ids[10] = "cctvnvxing";
        ids[11] = "cctvtvguide";
        ids[12] = "cctvbingqi";
        ids[13] = "cctvworldgeo";
        ids[14] = "cctvfyzq";
        ids[15] = "cctvfyyy";
        for (n = 0; n < ids.length; ++n) {
            String id = ids[n];
            String canonical;
            // The plus sign cannot come from upper-casing, so this id gets its canonical "CCTV5+"
            // by hand.
            if (id.equals("cctv5plus")) {
                canonical = "CCTV5+";
            } else {
                canonical = id.toUpperCase(Locale.US);
            }
            addAlias(map, canonical, PlaylistParser.cctvNameAliases(id));
        }
        String[] regions = new String[3];
        regions[0] = "asia";
        regions[1] = "europe";
        regions[2] = "america";
        for (n = 0; n < regions.length; ++n) {
            String region = regions[n];
            // For example, "europe" gives the canonical name CCTV4EUROPE.
            key = "CCTV4" + region.toUpperCase(Locale.US);
            addAlias(map, key, PlaylistParser.cctvNameAliases("cctv4".concat(region)));
        }
        // A later addAlias for the same canonical name only adds spellings. When two canonical
        // names share a normalized alias, the later put wins, so the order of these calls settles
        // conflicts.
        addAlias(map, "CCTV4ASIA", new String[]{"CCTV4ASIA", "CCTV4亚", "CCTV4亚洲", "CCTV4(亚洲)", "CCTV4(亚)", "CCTV4中文国际(亚洲)"});
        addAlias(map, "CCTV4EUROPE", new String[]{"CCTV4EUROPE", "CCTV4欧", "CCTV4欧洲", "CCTV4(欧洲)", "CCTV4(欧)", "CCTV4中文国际(欧洲)"});
        addAlias(map, "CCTV4AMERICA", new String[]{"CCTV4AMERICA", "CCTV4美", "CCTV4美洲", "CCTV4(美洲)", "CCTV4(美)", "CCTV4中文国际(美洲)"});
        addAlias(map, "CGTN", new String[]{"CGTN", "CGTN新闻", "CGTN英语", "CGTNENGLISH"});
        addAlias(map, "CGTNDOCUMENTARY", new String[]{"CGTNDOCUMENTARY", "CGTN纪录", "CGTN外语纪录"});
        addAlias(map, "CGTNFRENCH", new String[]{"CGTNFRENCH", "CGTN法语", "CGTNFRANÇAIS"});
        addAlias(map, "CGTNRUSSIAN", new String[]{"CGTNRUSSIAN", "CGTN俄语", "CGTNРУССКИЙ"});
        addAlias(map, "CGTNSPANISH", new String[]{"CGTNSPANISH", "CGTN西班牙语", "CGTNESPAÑOL"});
        addAlias(map, "CGTNARABIC", new String[]{"CGTNARABIC", "CGTN阿拉伯语", "CGTN\u0627\u0644\u0639\u0631\u0628\u064a\u0629"});
        for (n = 1; n <= 4; ++n) {
            String cetv = b_2.a("CETV", n);
            String[] cetvAliases = new String[4];
            cetvAliases[0] = cetv;
            cetvAliases[1] = cetv;
            cetvAliases[2] = b_2.a("中国教育", n);
            cetvAliases[3] = cetv + "中国教育" + n;
            addAlias(map, cetv, cetvAliases);
        }
        addAlias(map, "CETV1", new String[]{"CETV1综合教育"});
        addAlias(map, "CETV2", new String[]{"CETV2教育教学"});
        addAlias(map, "CETV4", new String[]{"CETV4职业教育"});
        addAlias(map, "CCTV+1", new String[]{"CCTV+1", "CCTVPLUS1"});
        addAlias(map, "CCTV+2", new String[]{"CCTV+2", "CCTVPLUS2"});
        addAlias(map, "东南卫视", new String[]{"东南卫视", "福建东南卫视"});
        addAlias(map, "中国农林卫视", new String[]{"中国农林卫视", "农林卫视", "陕西农林卫视"});
        addAlias(map, "CCTVWORLDGEO", new String[]{"世界地理"});
        addAlias(map, "CCTVTAIQIU", new String[]{"央视台球"});
        addAlias(map, "CCTVWHJP", new String[]{"央视文化精品", "文化精品"});
        addAlias(map, "CCTVFYZQ", new String[]{"风云足球"});
        addAlias(map, "CCTVFYYY", new String[]{"风云音乐"});
        addAlias(map, "CCTVFYJC", new String[]{"风云剧场"});
        addAlias(map, "CCTVDYJC", new String[]{"第一剧场"});
        addAlias(map, "CCTVHJJC", new String[]{"怀旧剧场"});
        addAlias(map, "CCTVBINGQI", new String[]{"兵器科技"});
        addAlias(map, "CCTVNVXING", new String[]{"女性时尚"});
        addAlias(map, "CCTVHEALTH", new String[]{"卫生健康"});
        for (n = 1; n <= 4; ++n) {
            key = b_2.a("CETV", n);
            addAlias(map, key, new String[]{b_2.a("中国教育电视台", n)});
        }
        addAlias(map, "CCTVHJJC", new String[]{"CCTV-Nostalgia Theater"});
        addAlias(map, "CCTVFYJC", new String[]{"CCTV-Storm Theater"});
        addAlias(map, "CCTVDYJC", new String[]{"CCTV-The First Theater"});
        addAlias(map, "CHC影迷电影", new String[]{"CHC影迷电影", "CHC高清电影"});
        addAlias(map, "北京卫视", new String[]{"北京卫视", "BRTV北京卫视"});
        addAlias(map, "海南卫视", new String[]{"海南卫视", "旅游卫视"});
        addAlias(map, "大湾区卫视", new String[]{"大湾区卫视", "广东大湾区"});
        addAlias(map, "大湾区卫视(海外版)", new String[]{"大湾区卫视(海外版)", "大湾区海外"});
        addAlias(map, "内蒙古蒙语卫视", new String[]{"内蒙古蒙语卫视", "内蒙古蒙古语综合", "内蒙古蒙语新闻综合"});
        // RTHK channels 31 to 35 each get traditional and simplified spellings, with and without
        // parentheses.
        for (n = 31; n <= 35; ++n) {
            key = b_2.a("RTHKTV", n);
            String[] rthkAliases = new String[8];
            rthkAliases[0] = key;
            rthkAliases[1] = key;
            rthkAliases[2] = b_2.a("港台電視", n);
            rthkAliases[3] = b_2.a("港台电视", n);
            rthkAliases[4] = key + "(港台電視" + n + ")";
            rthkAliases[5] = key + "(港台电视" + n + ")";
            rthkAliases[6] = key + "港台電視" + n;
            rthkAliases[7] = key + "港台电视" + n;
            addAlias(map, key, rthkAliases);
        }
        addAlias(map, "凤凰中文", new String[]{"凤凰中文", "凤凰中文台", "凤凰卫视中文台"});
        addAlias(map, "凤凰资讯", new String[]{"凤凰资讯", "凤凰资讯台", "凤凰卫视资讯台"});
        addAlias(map, "凤凰香港", new String[]{"凤凰香港", "凤凰香港台", "凤凰卫视香港台"});
        addAlias(map, "TVBS新闻", new String[]{"TVBS新聞", "TVBS新聞台", "TVBS新闻台", "TVBS News", "TVBS News TVBS新聞台"});
        addAlias(map, "靖天映画", new String[]{"靖天映畫"});
        addAlias(map, "靖洋戏剧台", new String[]{"靖洋戲劇台"});
        addAlias(map, "金光布袋戏", new String[]{"金光布袋戲"});
        addAlias(map, "海南少儿", new String[]{"海南广播电视总台少儿频道"});
        for (n = 31; n <= 35; ++n) {
            key = b_2.a("RTHKTV", n);
            addAlias(map, key, new String[]{b_2.a("RTHK", n)});
        }
        addAlias(map, "体育日报", new String[]{"咪咕-体育日报"});
        addAlias(map, "24小时城市联赛轮播台", new String[]{"咪咕-24小时城市联赛轮播台"});
        addAlias(map, "赛事最经典", new String[]{"咪咕-赛事最经典"});
        addAlias(map, "体坛名栏汇", new String[]{"咪咕-体坛名栏汇"});
        // The field is set only after every entry is in place.
        ALIAS_MAP = map;
    }

    /**
     * The canonical name is also stored under its own normalized key, so a canonical name always
     * resolves to itself. put overwrites any earlier canonical name for the same key.
     */
    public static void addAlias(HashMap<String, String> map, String canonical, String... aliases) {
        map.put(normalizeKey(canonical), canonical);
        for (String alias : aliases) {
            map.put(normalizeKey(alias), canonical);
        }
    }

    /**
     * Never returns null. A name missing from the table comes back as its normalized key, so
     * callers can compare results from either case.
     */
    public static String canonicalName(String name) {
        String value = name != null ? name : "";
        String trimmed = value.trim();
        String stripped = trimmed;
        // The suffix is stripped only when the whole name fits CCTV_PREFIX, so other names ending
        // in a dot and two letters keep that ending.
        if (CCTV_PREFIX.matcher(trimmed).matches()) {
            stripped = COUNTRY_SUFFIX.matcher(trimmed).replaceFirst("");
        }
        String key = normalizeKey(stripped);
        value = ALIAS_MAP.get(key);
        if (value == null) {
            value = key;
        }
        return value;
    }

    public static String cleanName(String name) {
        String value;
        if (name != null) {
            value = name;
        } else {
            value = "";
        }
        // "&amp;" is replaced last, so "&amp;quot;" becomes "&quot;" and not a quote mark.
        // Full-width plus and parentheses become ASCII so QUALITY_TAG's brackets match, e.g.
        // "（HD）".
        String unescaped = value.trim().replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&").replace('＋', '+').replace('（', '(').replace('）', ')');
        String current = stripRegionPrefix(unescaped);
        // Strip trailing tags repeatedly until the name stops changing
        while (true) {
            // One pass removes only one trailing tag, so the loop repeats. For example, "湖南卫视 高清
            // HD" loses "HD" on the first pass, "高清" on the second, and stops on the third. It
            // ends because each pass can only shorten the text.
            value = CIRCLED_DIGITS_SUFFIX.matcher(current).replaceAll("").trim();
            value = NOT_24_7_TAG.matcher(value).replaceAll("").trim();
            String withoutTag = QUALITY_TAG.matcher(value).replaceAll("").trim();
            String compact = SEPARATORS.matcher(withoutTag).replaceAll("");
            String next = withoutTag;
            // For 4K names the QUALITY_SUFFIX step is skipped, keeping "4K"/"8K".
            if (!CCTV_4K.matcher(compact).matches()) {
                next = QUALITY_SUFFIX.matcher(withoutTag).replaceFirst("").trim();
            }
            if (next.equals(current)) {
                current = next;
                break;
            }
            current = next;
        }
        // When stripping eats everything, the trimmed input is returned, e.g. "HD" stays "HD"
        // instead of becoming empty.
        if (current.isEmpty()) {
            if (name == null) {
                name = "";
            }
            return name.trim();
        }
        return current;
    }

    public static boolean isKnownChannel(String name) {
        boolean known;
        String key = normalizeKey(name);
        // Any key starting with CCTV, CGTN or CETV counts as known even if it is not in the table,
        // e.g. "CCTV99".
        if (!ALIAS_MAP.containsKey(key) && !key.equals("苏州4K") && !key.startsWith("CCTV") && !key.startsWith("CGTN") && !key.startsWith("CETV")) {
            known = false;
        } else {
            known = true;
        }
        return known;
    }

    /**
     * Case-insensitive and wider than KIDS_SIMPLE. The wide pattern is tested against names, the
     * narrow one against categories.
     */
    public static final Pattern KIDS_PATTERN = Pattern.compile("(?i).*(少儿|少兒|卡通|动漫|動漫|儿童|兒童|幼儿|幼兒|动画|動畫|親子|亲子|中学生|中學生|DreamWorks|Nick Jr|达文西|達文西).*");
    public static final Pattern KIDS_SIMPLE = Pattern.compile(".*(?:少儿|少兒|卡通|儿童|兒童).*");
    public static final Pattern HK_TW_PATTERN = Pattern.compile("(?i).*(凤凰|鳳凰|香港|港台|澳门|澳門|澳视|澳視|莲花|蓮花|TVB|翡翠|明珠|RTHK|HOY|台湾|台灣|中天|东森|東森|民视|民視|三立|台视|台視|华视|華視|中视|中視).*");
    public static final Pattern HK_TW_SIMPLE = Pattern.compile(".*(?:港澳|台湾|台灣).*");

    public static boolean isKidsChannel(String nameRaw, String categoryRaw) {
        String value;
        // CCTV14 counts as a kids channel by canonical name alone, whatever the category. Null
        // name or category is treated as empty.
        if (!canonicalName(nameRaw).equals("CCTV14")) {
            value = nameRaw;
            if (nameRaw == null) {
                value = "";
            }
            if (!KIDS_PATTERN.matcher(value).matches()) {
                value = categoryRaw;
                if (categoryRaw == null) {
                    value = "";
                }
                if (!KIDS_SIMPLE.matcher(value).matches()) return false;
            }
        }
        return true;
    }

    /**
     * True if the name matches the wide pattern or the category mentions 港澳, 台湾 or 台灣. Null inputs
     * are treated as empty.
     */
    public static boolean isHkTwChannel(String str, String str2) {
        String str3;
        String str4 = str;
        if (str == null) {
            str4 = "";
        }
        if (!HK_TW_PATTERN.matcher(str4).matches()) {
            str3 = str2;
            if (str2 == null) {
                str3 = "";
            }
            if (!HK_TW_SIMPLE.matcher(str3).matches()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only an exact match after trimming counts, so "广东省" returns false; extractProvince strips
     * 省/市 before calling this.
     */
    public static boolean isProvince(String name) {
        String value;
        if (name != null) {
            value = name;
        } else {
            value = "";
        }
        String trimmed = value.trim();
        boolean found = false;

        String[] provinces = PROVINCES;
        int count = provinces.length;
        for (int index = 0; index < count; ++index) {
            if (provinces[index].equals(trimmed)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Case-sensitive. With matches() it accepts exactly names such as "CCTV5+" or "CCTV16".
     */
    public static final Pattern CCTV_MAIN = Pattern.compile("CCTV(?:5|5[+]|16|FYZQ|TAIQIU|GOLF)");
    public static final Pattern SPORTS_PATTERN = Pattern.compile("(?i).*(体育|體育|运动|運動|SPORT|ESPORT|网球|網球|高球|博斯|垂钓|垂釣|钓鱼|釣魚|武术|武術|車迷TV|车迷TV).*");
    public static final Pattern SPORTS_CHANNEL = Pattern.compile(".*体育频道.*");
    public static final Pattern SPORTS_SPECIAL = Pattern.compile("体育日报|24小时城市联赛轮播台|赛事最经典|体坛名栏汇");
    /**
     * The "^体育[-－]" branch can only match at the very start of the name.
     */
    public static final Pattern RADIO_OR_SPORTS = Pattern.compile(".*(?:广播|电台|RADIO|影视轮播|春晚小品|电影专区|音乐专区|直播中国|电影直播|电视剧直播|综艺直播|纪录片直播|历年春晚|赛事|^体育[-－]|咪咕体育专区|🏀|⚽|🎾|🏓|🎱|⚾|🥊|🚴|🎮|🎣).*");

    /**
     * True only when the canonical name is one of these two exact values.
     */
    public static boolean isSportsPlaceholder(String str) {
        String str2 = canonicalName(str);
        return str2.equals("CCTV512") || str2.equals("咪咕体育在下面一组");
    }

    /**
     * Case-sensitive and usable with find(): "FM97" matches, but "FMTV" does not because an
     * upper-case letter follows.
     */
    public static final Pattern FM_PATTERN = Pattern.compile("(?:^|[^A-Z])FM(?:[^A-Z]|$)");

    /**
     * Takes the text before the first whitespace, drops a trailing channel word and index, then a
     * final 省 or 市. For example, "北京市 新闻" gives "北京", while "湖南卫视" gives "" because "湖南卫视" is not
     * in the list.
     */
    public static String extractProvince(String nameRaw) {
        String value = nameRaw;
        if (nameRaw == null) {
            value = "";
        }
        String trimmed = value.trim();
        int spaceIndex = -1;
        int position = 0;
        while (true) {
            if (position >= trimmed.length()) {
                break;
            }
            if (Character.isWhitespace(trimmed.charAt(position))) {
                spaceIndex = position;
                break;
            }
            ++position;
        }
        String firstWord;
        if (spaceIndex > 0) {
            firstWord = trimmed.substring(0, spaceIndex).trim();
        } else {
            firstWord = trimmed;
        }

        String withoutIndex = TRAILING_INDEX.matcher(firstWord).replaceFirst("");
        String region = withoutIndex;
        if (withoutIndex.endsWith("省") || withoutIndex.endsWith("市")) {
            region = withoutIndex.substring(0, withoutIndex.length() - 1);
        }
        if (isProvince(region)) return region;
        return "";
    }

    /**
     * Example: "苏州 4K" keeps "4K" in cleanName; its separator-free form "苏州4K" hits the special
     * case below.
     */
    public static String normalizeKey(String str) {
        String cleaned = cleanName(str);
        String val = SEPARATORS.matcher(cleaned).replaceAll("");

        if (val.equalsIgnoreCase("苏州4K")) {
            return "苏州4K";
        } else {
            // The separator-free upper-cased form is used only when PlaylistParser.normalizeName
            // returns empty.
            cleaned = PlaylistParser.normalizeName(cleaned);
            if (!cleaned.isEmpty()) {
                return cleaned;
            } else {
                return val.toUpperCase(Locale.US);
            }
        }
    }

    /**
     * Returns the text unchanged unless a first word "地方" or "<province>地方" is followed by more
     * text. For example, "广东地方 珠江频道" becomes "珠江频道".
     */
    public static String stripRegionPrefix(String name) {
        String value = name != null ? name : "";
        String trimmed = value.trim();
        int spaceIndex = -1;

        int position = 0;
        while (true) {
            if (position >= trimmed.length()) break;
            if (Character.isWhitespace(trimmed.charAt(position))) {
                spaceIndex = position;
                break;
            }
            ++position;
        }
        if (spaceIndex <= 0) return trimmed;

        String prefix = trimmed.substring(0, spaceIndex).trim();
        String rest = trimmed.substring(spaceIndex).trim();
        if (rest.length() == 0) return trimmed;

        if ("地方".equals(prefix)) return rest;
        if (!prefix.endsWith("地方")) return trimmed;

        // Two characters are removed to drop "地方" before the province check.
        return isProvince(prefix.substring(0, prefix.length() - 2)) ? rest : trimmed;
    }
}
