/*
 * Selects wanted channels from M3U playlists and plain "name,url" lists, keeping only URLs that
 * pass a chain of scheme, path and substring checks. parseM3u walks the lines in order: an #EXTINF
 * line becomes a pending ExtInfo through parseExtInf, later #EXTVLCOPT lines add request headers
 * to it, and the next non-comment line is matched against it as the URL. Names are compared as
 * keys built by normalizeName, as alias keys from addNameVariants, and as ChannelNames canonical
 * forms. isPlayableUrl, isPlaylistUrl and isPhpStreamUrl decide which URLs are kept, and they all
 * rely on extractPath. extractAttribute reads quoted attributes through the shared
 * ATTRIBUTE_PATTERNS map of precompiled regexes.
 */
package com.jalnevia.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PlaylistParser {
    /**
     * Immutable stream entry. Every constructor ends in the eight-argument one, which turns null
     * into "" and trims each value, so no field is ever null; the shorter constructors pass "" for
     * the headers, group and id they omit.
     */
    public static final class Channel {
        public final String name;
        public final String url;
        public final String referer;
        public final String origin;
        public final String userAgent;
        public final String cookie;
        public final String group;
        public final String tvgId;

        public Channel(String name, String url) {
            this(name, url, "", "", "", "");
        }

        public Channel(String name, String url, String referer, String origin, String userAgent, String cookie) {
            this(name, url, referer, origin, userAgent, cookie, "", "");
        }

        public Channel(String name, String url, String referer, String origin, String userAgent, String cookie, String group, String tvgId) {
            this.name = name == null ? "" : name.trim();
            this.url = url == null ? "" : url.trim();
            this.referer = referer == null ? "" : referer.trim();
            this.origin = origin == null ? "" : origin.trim();
            this.userAgent = userAgent == null ? "" : userAgent.trim();
            this.cookie = cookie == null ? "" : cookie.trim();
            this.group = group == null ? "" : group.trim();
            this.tvgId = tvgId == null ? "" : tvgId.trim();
        }
    }

    /**
     * Mutable state for one #EXTINF line, which later #EXTVLCOPT lines can overwrite. The strings
     * start as "", and aliases holds normalized keys rather than raw names.
     */
    public static final class ExtInfo {
        public final ArrayList<String> aliases = new ArrayList<String>();
        public String groupTitle = "";
        public String tvgName = "";
        public String tvgId = "";
        public String displayName = "";
        public String referer = "";
        public String origin = "";
        public String userAgent = "";
        public String cookie = "";
    }

    /**
     * Keys are lowercase attribute names. extractAttribute lowercases its argument before the
     * lookup, so "Cookie" resolves to the "cookie" entry.
     */
    public static final HashMap<String, Pattern> ATTRIBUTE_PATTERNS = buildPatterns(
        "group-title",
        "tvg-name",
        "tvg-id",
        "http-user-agent",
        "user-agent",
        "http-referrer",
        "http-referer",
        "referer",
        "referrer",
        "http-origin",
        "origin",
        "http-cookie",
        "cookie"
    );

    private static HashMap<String, Pattern> buildPatterns(String... names) {
        HashMap<String, Pattern> out = new HashMap<String, Pattern>();
        for (String name : names) {
            // Matches a word boundary, the literal name, optional spaces around '=' and a
            // double-quoted value, which becomes group 1 without its quotes; single-quoted or
            // unquoted values never match. Because a hyphen followed by a letter is a word
            // boundary, the "user-agent" pattern also finds the value inside
            // http-user-agent="...".
            out.put(name, Pattern.compile("\\b" + Pattern.quote(name) + "\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE));
        }
        return out;
    }

    /**
     * Adds the entry only when the cleaned name is non-empty and the URL passes isPlayableUrl, and
     * only once per dedupe key. The caller owns seen and must pass the same set on every call for
     * entries to be deduplicated across calls.
     */
    public static void addUniqueChannel(ArrayList<Channel> out, HashSet<String> seen, String name, String url, String referer, String origin, String userAgent, String cookie, String group, String tvgId) {
        // Entities are decoded before trimming, so a name written as "A &amp; B" is stored as "A &
        // B".
        String cleanName = unescapeHtml(name == null ? "" : name).trim();
        String cleanUrl = (url == null ? "" : url).trim();
        if (cleanName.length() == 0 || !isPlayableUrl(cleanUrl)) {
            return;
        }
        // Deduplicate on group, canonical name, URL and request headers
        String dedupeKey = ai.onnxruntime.a_2.k(group, "\n")
            .append(ChannelNames.canonicalName(cleanName))
            .append("\n")
            .append(joinFields(cleanUrl, referer, origin, userAgent, cookie))
            .toString();
        // Two spellings with the same canonical name, group, URL and headers count as one entry,
        // but a different referer or cookie makes the entry distinct.
        if (seen.contains(dedupeKey)) {
            return;
        }
        seen.add(dedupeKey);
        out.add(new Channel(cleanName, cleanUrl, referer, origin, userAgent, cookie, group, tvgId));
    }

    /**
     * Lowercases the trimmed key and returns the display spellings to search for. "cctv5+" is
     * folded into "cctv5plus" first, and some pairs of keys share one list, such as cctv9 and
     * cctvjilu. For example, " CCTV1 " becomes "cctv1" and returns four spellings.
     */
    public static String[] cctvNameAliases(String channelKey) {
        String key = (channelKey == null ? "" : channelKey.trim()).toLowerCase(Locale.US);
        if ("cctv5+".equals(key)) {
            key = "cctv5plus";
        }
        if ("cctv1".equals(key)) return new String[] { "CCTV1", "CCTV-1", "CCTV1综合", "CCTV-1 综合" };
        if ("cctv2".equals(key)) return new String[] { "CCTV2", "CCTV-2", "CCTV2财经", "CCTV-2 财经" };
        if ("cctv3".equals(key)) return new String[] { "CCTV3", "CCTV-3", "CCTV3综艺", "CCTV-3 综艺" };
        if ("cctv4".equals(key)) return new String[] { "CCTV4", "CCTV-4", "CCTV4中文国际", "CCTV-4 中文国际" };
        if ("cctv4asia".equals(key)) return new String[] { "CCTV-4 中文国际（亚）", "CCTV4中文国际亚", "CCTV-4中文国际亚洲" };
        if ("cctv4europe".equals(key)) return new String[] { "CCTV-4 中文国际（欧）", "CCTV4中文国际欧", "CCTV-4中文国际欧洲" };
        if ("cctv4america".equals(key)) return new String[] { "CCTV-4 中文国际（美）", "CCTV4中文国际美", "CCTV-4中文国际美洲" };
        if ("cctv4k".equals(key)) return new String[] { "CCTV4K", "CCTV-4K", "CCTV4K超高清", "CCTV-4K 超高清" };
        if ("cctv5".equals(key)) return new String[] { "CCTV5", "CCTV-5", "CCTV5体育", "CCTV-5 体育" };
        if ("cctv5plus".equals(key)) return new String[] { "CCTV5+", "CCTV-5+", "CCTV5PLUS", "CCTV5+体育赛事", "CCTV-5+ 体育赛事" };
        if ("cctv6".equals(key)) return new String[] { "CCTV6", "CCTV-6", "CCTV6电影", "CCTV-6 电影" };
        if ("cctv7".equals(key)) return new String[] { "CCTV7", "CCTV-7", "CCTV7国防军事", "CCTV-7 国防军事" };
        if ("cctv8".equals(key)) return new String[] { "CCTV8", "CCTV-8", "CCTV8电视剧", "CCTV-8 电视剧" };
        if ("cctv8k".equals(key)) return new String[] { "CCTV8K", "CCTV-8K", "CCTV8K超高清", "CCTV-8K 超高清" };
        if ("cctv9".equals(key) || "cctvjilu".equals(key)) return new String[] { "CCTV9", "CCTV-9", "CCTV9纪录", "CCTV-9 纪录" };
        if ("cctv10".equals(key)) return new String[] { "CCTV10", "CCTV-10", "CCTV10科教", "CCTV-10 科教" };
        if ("cctv11".equals(key)) return new String[] { "CCTV11", "CCTV-11", "CCTV11戏曲", "CCTV-11 戏曲" };
        if ("cctv12".equals(key)) return new String[] { "CCTV12", "CCTV-12", "CCTV12社会与法", "CCTV-12 社会与法" };
        if ("cctv13".equals(key)) return new String[] { "CCTV13", "CCTV-13", "CCTV13新闻", "CCTV-13 新闻" };
        if ("cctv14".equals(key) || "cctvchild".equals(key)) return new String[] { "CCTV14", "CCTV-14", "CCTV14少儿", "CCTV-14 少儿" };
        if ("cctv15".equals(key)) return new String[] { "CCTV15", "CCTV-15", "CCTV15音乐", "CCTV-15 音乐" };
        if ("cctv16".equals(key)) return new String[] { "CCTV16", "CCTV-16", "CCTV16奥林匹克", "CCTV-16 奥林匹克" };
        if ("cctv17".equals(key)) return new String[] { "CCTV17", "CCTV-17", "CCTV17农业农村", "CCTV-17 农业农村" };
        if ("cctvfyjc".equals(key)) return new String[] { "CCTV风云剧场", "CCTV 风云剧场" };
        if ("cctvdyjc".equals(key)) return new String[] { "CCTV第一剧场", "CCTV 第一剧场" };
        if ("cctvhjjc".equals(key)) return new String[] { "CCTV怀旧剧场", "CCTV 怀旧剧场" };
        if ("cctvtaiqiu".equals(key)) return new String[] { "CCTV央视台球", "CCTV 央视台球", "CCTV台球", "CCTV-Billiards" };
        if ("cctvwhjp".equals(key)) return new String[] { "CCTV文化精品", "CCTV 文化精品", "CCTV-Culture of Quality" };
        if ("cctvgolf".equals(key)) return new String[] { "CCTV高尔夫网球", "CCTV 高尔夫网球", "CCTV-Golf & Tennis" };
        if ("cctvhealth".equals(key)) return new String[] { "CCTV卫生健康", "CCTV 卫生健康", "CCTV-Health" };
        if ("cctvnvxing".equals(key)) return new String[] { "CCTV女性时尚", "CCTV 女性时尚", "CCTV-Women's Fashion" };
        if ("cctvtvguide".equals(key)) return new String[] { "CCTV电视指南", "CCTV 电视指南" };
        if ("cctvbingqi".equals(key)) return new String[] { "CCTV兵器科技", "CCTV 兵器科技", "CCTV-Weapon & Technology" };
        if ("cctvworldgeo".equals(key)) return new String[] { "CCTV世界地理", "CCTV 世界地理", "CCTV-World Geography" };
        if ("cctvfyzq".equals(key)) return new String[] { "CCTV风云足球", "CCTV 风云足球", "CCTV-Storm Football" };
        if ("cctvfyyy".equals(key)) return new String[] { "CCTV风云音乐", "CCTV 风云音乐", "CCTV-Storm Music" };
        // Unknown keys return the argument as given, untrimmed and in its original case, or "" for
        // null.
        return new String[] { channelKey == null ? "" : channelKey };
    }

    /**
     * Checks run in a fixed order: scheme, then substrings anywhere in the URL, then path endings,
     * then the special host rules. Accepted playlist-host URLs return true before the .php test.
     * Any other .php URL must pass isPhpStreamUrl, and every other http(s) URL is accepted.
     */
    public static boolean isPlayableUrl(String url) {
        String u = (url == null ? "" : url.trim());
        if (u.length() == 0) {
            return false;
        }
        String lower = u.toLowerCase(Locale.US);
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
            return false;
        }
        // Tested on the whole lowercased URL, so ".mp4" anywhere in the query string also rejects
        // it.
        if (lower.contains(".mp4")) {
            return false;
        }
        // Tested on the whole lowercased URL, so these strings rule it out even inside a query
        // parameter of an http link.
        if (lower.contains("udp://") || lower.contains("rtp://") || lower.contains("multicast")) {
            return false;
        }
        if (isDetailOrParseApi(lower)) {
            return false;
        }
        if (lower.contains("ottrrs.hl.chinamobile.com")) {
            return false;
        }
        if (lower.contains("/pltv/88888888/224/322122")) {
            return false;
        }
        // The path excludes the query, so a path ending in ".json" is rejected here even when a
        // query string follows it.
        String path = extractPath(lower);
        if (path.endsWith(".html") || path.endsWith(".htm") || path.endsWith(".txt") || path.endsWith(".json")) {
            return false;
        }
        if (isHqcdxljUrl(lower)) {
            return false;
        }
        // Must run before the .php test, because isPlaylistUrl accepts URLs that isPhpStreamUrl
        // would not.
        if (isPlaylistUrl(lower)) {
            return true;
        }
        if (lower.contains(".php")) {
            return isPhpStreamUrl(lower);
        }
        return true;
    }

    /**
     * Calls trim directly, so url must not be null. It accepts only URLs on the single
     * channel-source host. After the rejections it accepts the three marker paths, and otherwise
     * requires both "b64=" and "id=" somewhere in the URL.
     */
    public static boolean isPlaylistUrl(String url) {
        String u = url.trim().toLowerCase(Locale.US);
        if (!isChannelSourceHost(u)) {
            return false;
        }
        if (isHqcdxljUrl(u)) {
            return false;
        }
        if (u.endsWith(".html") || u.endsWith(".htm") || u.endsWith(".txt") || u.endsWith(".json")) {
            return false;
        }
        if (u.contains(".mp4")) {
            return false;
        }
        String path = extractPath(u);
        if ("/m3u.php".equals(path) || "/txt.php".equals(path) || path.endsWith("/m3u.php") || path.endsWith("/txt.php")) {
            return false;
        }
        // Each marker includes the '?', so these paths qualify only when a query string follows
        // them.
        if (u.contains("/hqcdxlj?") || u.contains("/cs_hqcdxlj?") || u.contains("/play_cdx?")) {
            return true;
        }
        return u.contains("b64=") && u.contains("id=");
    }

    /**
     * The key is compared case-sensitively against the two exact uppercase keys, so a lowercase or
     * otherwise unnormalized key never reports a mismatch. A null url is treated as "".
     */
    public static boolean isCgtnAmericaMismatch(String channelKey, String url) {
        String lowerUrl = (url == null ? "" : url).toLowerCase(Locale.US);
        return ("CCTV4".equals(channelKey) || "CCTV4ASIA".equals(channelKey)) && lowerUrl.contains("cgtn-america");
    }

    /**
     * Calls trim directly, so url must not be null. After ".php" passes and the API, text and
     * list-script rejections, any single stream hint accepts the URL. "play" and "live" are plain
     * substrings, so they also match text in the host or query; for example, a path of /live/x.php
     * is accepted.
     */
    public static boolean isPhpStreamUrl(String url) {
        String u = url.trim().toLowerCase(Locale.US);
        if (!u.contains(".php")) {
            return false;
        }
        if (isDetailOrParseApi(u)) {
            return false;
        }
        // These endings are checked on the full URL with its query, unlike the path check just
        // below.
        if (u.endsWith(".txt") || u.endsWith(".json") || u.endsWith(".html") || u.endsWith(".htm")) {
            return false;
        }
        String path = extractPath(u);
        if (path.endsWith("/m3u.php") || path.endsWith("/txt.php") || path.endsWith("/m3ulist.php")) {
            return false;
        }
        return u.contains(".m3u8") ||
            u.contains("type=m3u8") ||
            u.contains("format=m3u8") ||
            u.contains("play") ||
            u.contains("live") ||
            (u.contains("id=") && (u.contains("token=") || u.contains("line=") || u.contains("url="))) ||
            u.startsWith("http://relay.stream-host.example/ptv/ftv.php") ||
            u.startsWith("https://relay.stream-host.example/ptv/ftv.php");
    }

    /**
     * Works on the lowercased path without the query, so matching ignores case and query values.
     * Each API is matched as the final path segment or with a further path after a slash.
     */
    public static boolean isDetailOrParseApi(String url) {
        String path = extractPath(url);
        return path.endsWith("/api/video/parse") ||
            path.endsWith("/api/video/detail") ||
            path.endsWith("/api/video/play") ||
            path.endsWith("/video/detail") ||
            path.endsWith("/play/resource.html") ||
            path.indexOf("/api/video/parse/") >= 0 ||
            path.indexOf("/api/video/detail/") >= 0 ||
            path.indexOf("/api/video/play/") >= 0 ||
            path.indexOf("/video/detail/") >= 0 ||
            path.indexOf("/play/resource.html") >= 0;
    }

    /**
     * Requires the channel-source host and a path that ends in /v_hqcdxlj. The query is ignored,
     * so "/v_hqcdxlj?x=1" still counts.
     */
    public static boolean isHqcdxljUrl(String url) {
        if (!isChannelSourceHost(url)) {
            return false;
        }
        String path = extractPath(url);
        return "/v_hqcdxlj".equals(path) || path.endsWith("/v_hqcdxlj");
    }

    /**
     * Handles null and ignores case. It requires the slash right after the host name, so the bare
     * host, or the host with a port, does not match.
     */
    public static boolean isChannelSourceHost(String url) {
        String u = (url == null ? "" : url.trim()).toLowerCase(Locale.US);
        return u.startsWith("https://live.playlist-source.example/") || u.startsWith("http://live.playlist-source.example/");
    }

    public static String extractPath(String url) {
        try {
            String u = (url == null ? "" : url.trim()).toLowerCase(Locale.US);
            int schemeEnd = u.indexOf("://");
            if (schemeEnd < 0) {
                return "";
            }
            int pathStart = u.indexOf('/', schemeEnd + 3);
            if (pathStart < 0) {
                return "/";
            }
            int query = u.indexOf('?', pathStart);
            if (query >= 0) {
                return u.substring(pathStart, query);
            }
            return u.substring(pathStart);
        } catch (Exception err) {
            return "";
        }
    }

    /**
     * Returns an empty list when no names are wanted. Each URL line clears the pending #EXTINF
     * entry whether or not it matched, so a stream is credited to at most one #EXTINF. A line with
     * no pending entry, or whose pending entry has no aliases, is handled by the plain "name,url"
     * branch, and that branch leaves pending as it is.
     */
    public static ArrayList<Channel> parseM3u(String[] channelNames, String text) {
        ArrayList<Channel> out = new ArrayList<Channel>();
        HashSet<String> wanted = new HashSet<String>();
        if (channelNames != null) {
            for (String name : channelNames) {
                String canonical = ChannelNames.canonicalName(name);
                wanted.add(canonical);
                // Names whose canonical form is this value are registered only in canonical form.
                // normalizeName would strip the 4K suffix and leave "苏州", which would also match
                // the plain channel.
                if (canonical.equals("苏州4K")) {
                    continue;
                }
                String key = normalizeName(name);
                if (key.length() > 0) {
                    addWanted(wanted, key);
                }
            }
        }
        if (wanted.size() == 0) {
            return out;
        }
        // Turning '\r' into '\n' handles CRLF and lone CR endings. CRLF leaves empty lines, which
        // the length check below skips.
        String[] lines = (text == null ? "" : text).replace('\r', '\n').split("\n");
        ExtInfo pending = null;
        for (String rawLine : lines) {
            String line = rawLine == null ? "" : rawLine.trim();
            if (line.length() == 0) {
                continue;
            }
            // The test ignores case. A new #EXTINF replaces any pending entry that was never
            // consumed, so its headers do not carry over.
            if (line.toUpperCase(Locale.US).startsWith("#EXTINF")) {
                pending = parseExtInf(line, true);
                continue;
            }
            // Options that come before any #EXTINF line are dropped.
            if (line.toUpperCase(Locale.US).startsWith("#EXTVLCOPT:")) {
                if (pending != null) {
                    applyVlcOpt(pending, line);
                }
                continue;
            }
            if (line.startsWith("#")) {
                continue;
            }
            if (pending != null && pending.aliases.size() > 0) {
                String url = line.trim();
                if (isPlayableUrl(url)) {
                    // Uses the text after the last comma and falls back to tvg-name when that text
                    // is empty.
                    String displayName = pending.displayName.length() > 0 ? pending.displayName : pending.tvgName;
                    String displayKey = ChannelNames.canonicalName(displayName);
                    if (!isCgtnAmericaMismatch(displayKey, url)) {
                        boolean known = ChannelNames.isKnownChannel(displayName);
                        // A known channel that is not wanted is dropped at once, without checking
                        // aliases. This keeps an alias such as a shared group word from pulling in
                        // another known channel.
                        if (known && !wanted.contains(displayKey)) {
                            pending = null;
                            continue;
                        }
                        if (wanted.contains(displayKey)) {
                            out.add(new Channel(displayNameOf(pending), url, pending.referer, pending.origin, pending.userAgent, pending.cookie, pending.groupTitle, pending.tvgId));
                            pending = null;
                            continue;
                        }
                        // Fall back to any alias collected from the #EXTINF line
                        boolean matched = false;
                        // Alias entries are already normalized keys. Each is tried as is and in
                        // canonical form, and the mismatch check is repeated per alias because the
                        // display key may differ.
                        for (String alias : pending.aliases) {
                            if ((wanted.contains(alias) || wanted.contains(ChannelNames.canonicalName(alias)))
                                && !isCgtnAmericaMismatch(alias, url)) {
                                matched = true;
                                break;
                            }
                        }
                        if (matched) {
                            out.add(new Channel(displayNameOf(pending), url, pending.referer, pending.origin, pending.userAgent, pending.cookie, pending.groupTitle, pending.tvgId));
                        }
                        pending = null;
                        continue;
                    }
                }
                // Reached when the URL is not playable or the display key mismatches; the pending
                // entry is dropped either way.
                pending = null;
                continue;
            }
            // Plain "name,url" line
            int comma = line.indexOf(',');
            // Needs a comma that is neither the first nor the last character. The name is the text
            // before the first comma, so commas inside the URL are kept.
            if (comma <= 0 || comma >= line.length() - 1) {
                continue;
            }
            String name = line.substring(0, comma).trim();
            String key = normalizeName(name);
            // Applies the same known-but-unwanted rule as the #EXTINF branch, using the raw name.
            if (ChannelNames.isKnownChannel(name) && !wanted.contains(ChannelNames.canonicalName(name))) {
                continue;
            }
            if (!wanted.contains(key)
                && !wanted.contains(ChannelNames.canonicalName(name))) {
                continue;
            }
            String url = line.substring(comma + 1).trim();
            if (isPlayableUrl(url) && !isCgtnAmericaMismatch(ChannelNames.canonicalName(name), url)) {
                // Plain entries carry no headers, group or id; those fields become "".
                out.add(new Channel(name, url));
            }
        }
        return out;
    }

    /**
     * Keys that contain "PLUS" are also stored with '+', so a wanted "CCTV5PLUS" also matches a
     * playlist name that normalizes to "CCTV5+".
     */
    private static void addWanted(HashSet<String> wanted, String key) {
        wanted.add(key);
        if (key.indexOf("PLUS") >= 0) {
            wanted.add(key.replace("PLUS", "+"));
        }
    }

    /**
     * Expects a non-null value. "&amp;" is replaced last, so "&amp;lt;" ends as "&lt;".
     */
    public static String unescapeHtml(String value) {
        // Only these five named forms are decoded; numeric references other than &#39; stay as
        // written.
        return value
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&amp;", "&");
    }

    /**
     * Null and "" give the same result, because each part is null-checked and trimmed. Newlines
     * separate the five parts.
     */
    public static String joinFields(String first, String second, String third, String fourth, String fifth) {
        return (first == null ? "" : first).trim() + "\n"
            + (second == null ? "" : second).trim() + "\n"
            + (third == null ? "" : third).trim() + "\n"
            + (fourth == null ? "" : fourth).trim() + "\n"
            + (fifth == null ? "" : fifth).trim();
    }

    /**
     * Trims the name, maps the full-width plus to '+', uppercases with Locale.US and drops
     * whitespace, '-', '_' and '.'; it then strips quality suffixes. For example, "CCTV-5+ HD"
     * becomes "CCTV5+HD" and then "CCTV5+".
     */
    public static String normalizeName(String name) {
        String normalized = (name == null ? "" : name.trim()).replace('＋', '+').toUpperCase(Locale.US);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < normalized.length(); i++) {
            char c = normalized.charAt(i);
            if (Character.isWhitespace(c) || c == '-' || c == '_' || c == '.') {
                continue;
            }
            out.append(c);
        }
        String compact = out == null ? "" : out.toString().trim();
        if (compact.length() == 0) {
            return compact;
        }
        // Strip quality suffixes repeatedly, but keep CCTV4K / CCTV8K intact
        String[] suffixes = new String[] { "8K", "4K", "1080P", "720P", "HD", "超高清", "高清", "超清", "蓝光", "标清", "频道" };
        boolean removed = true;
        // Loops until a full pass removes nothing. For example, "CCTV13 1080P HD" compacts to
        // "CCTV131080PHD", loses "HD" and then "1080P", and ends as "CCTV13".
        while (removed && compact.length() > 0) {
            removed = false;
            for (String suffix : suffixes) {
                // The exemption applies only when the whole key is exactly CCTV4K or CCTV8K.
                // "CCTV4K高清" first loses "高清", and the exemption then keeps "CCTV4K".
                if ("4K".equals(suffix) || "8K".equals(suffix)) {
                    if (compact.equals("CCTV4K") || compact.equals("CCTV8K")) {
                        continue;
                    }
                }
                // A suffix is never removed when it is the whole string, so "HD" stays "HD" and
                // the result is never empty.
                if (compact.endsWith(suffix) && compact.length() > suffix.length()) {
                    compact = compact.substring(0, compact.length() - suffix.length());
                    removed = true;
                    // The break restarts the suffix list from the top after each removal, so the
                    // list order sets priority.
                    break;
                }
            }
        }
        return compact;
    }

    /**
     * Prefixes the group when both the group and the name are present and differ; for example,
     * group "News" and name "CCTV13" give "News CCTV13". The name falls back to tvg-name, and a
     * lone group is returned as is.
     */
    public static String displayNameOf(ExtInfo info) {
        String group = (info.groupTitle == null ? "" : info.groupTitle.trim());
        String main = (info.displayName == null ? "" : info.displayName.trim());
        String tvg = (info.tvgName == null ? "" : info.tvgName.trim());
        if (main.length() <= 0) {
            main = tvg;
        }
        if (group.length() > 0 && main.length() > 0 && !group.equals(main)) {
            return group + " " + main;
        }
        return main.length() > 0 ? main : group;
    }

    /**
     * Each header takes the first non-empty value among its attribute spellings. The display name
     * is the text after the last comma, so a trailing comma leaves it "", and a name that itself
     * contains a comma keeps only its last part. Aliases are filled only when collectAliases is
     * true.
     */
    public static ExtInfo parseExtInf(String line, boolean collectAliases) {
        ExtInfo info = new ExtInfo();
        info.groupTitle = extractAttribute(line, "group-title");
        info.tvgName = extractAttribute(line, "tvg-name");
        info.tvgId = extractAttribute(line, "tvg-id");
        info.userAgent = firstAttribute(new String[] { "http-user-agent", "user-agent", "User-Agent" }, line);
        info.referer = firstAttribute(new String[] { "http-referrer", "http-referer", "referer", "referrer", "Referer" }, line);
        info.origin = firstAttribute(new String[] { "http-origin", "origin", "Origin" }, line);
        info.cookie = firstAttribute(new String[] { "http-cookie", "cookie", "Cookie" }, line);
        int comma = line.lastIndexOf(',');
        if (comma >= 0 && comma < line.length() - 1) {
            info.displayName = line.substring(comma + 1).trim();
        }
        if (collectAliases) {
            addNameVariants(info.tvgName, info.aliases);
            addNameVariants(info.tvgId, info.aliases);
            addNameVariants(info.displayName, info.aliases);
        }
        return info;
    }

    /**
     * Order sets priority, and empty values are skipped. For example, referer="" falls through to
     * the next spelling.
     */
    public static String firstAttribute(String[] names, String line) {
        for (String name : names) {
            String value = extractAttribute(line, name);
            if (value != null && value.length() > 0) {
                return value;
            }
        }
        return "";
    }

    /**
     * Takes the text after the first colon and splits it at the first '=', so the value may itself
     * contain '='. The key is lowercased, and only the listed header keys change info; a
     * recognised key overwrites the value read from #EXTINF.
     */
    public static void applyVlcOpt(ExtInfo info, String line) {
        String value = line;
        int colon = value.indexOf(':');
        if (colon >= 0) {
            value = value.substring(colon + 1).trim();
        }
        int equal = value.indexOf('=');
        // Rejects a missing key or an empty value, such as "http-origin=".
        if (equal <= 0 || equal >= value.length() - 1) {
            return;
        }
        String key = value.substring(0, equal).trim().toLowerCase(Locale.US);
        String raw = value.substring(equal + 1).trim();
        if (raw.length() == 0) {
            return;
        }
        if ("http-user-agent".equals(key)) {
            info.userAgent = raw;
        } else if ("http-referrer".equals(key) || "http-referer".equals(key)) {
            info.referer = raw;
        } else if ("http-origin".equals(key)) {
            info.origin = raw;
        } else if ("http-cookie".equals(key)) {
            info.cookie = raw;
        }
    }

    /**
     * Builds raw spellings, then stores each as a normalized key along with its '+' form. For
     * example, "CCTV-13 (News) [HD]" gives the keys CCTV13(NEWS)[HD], CCTV13(NEWS), CCTV13 and
     * NEWS. A null out list or an empty value adds nothing.
     */
    public static void addNameVariants(String value, ArrayList<String> out) {
        if (out == null) {
            return;
        }
        ArrayList<String> variants = new ArrayList<String>();
        String raw = unescapeHtml(value == null ? "" : value).trim();
        if (raw.length() == 0) {
            return;
        }
        addIfAbsent(raw, variants);
        // Bracketed tags become a space; spacing does not matter, because normalizeName drops
        // whitespace.
        String unbracketed = raw.replaceAll("\\s*\\[[^\\]]+\\]\\s*", " ").trim();
        addIfAbsent(unbracketed, variants);
        // Removes only a final parenthesized quality tag such as "(1080p)" or "(HD)", ignoring
        // case.
        String unqualified = unbracketed.replaceAll("(?i)\\s*\\((?:\\d{3,4}p|\\d{3,4}i|4K|8K|HD|SD)\\)\\s*$", "").trim();
        addIfAbsent(unqualified, variants);
        Matcher trailing = Pattern.compile("^(.*?)\\s*\\([^\\)]*\\)\\s*$").matcher(unqualified);
        if (trailing.find()) {
            addIfAbsent(trailing.group(1).trim(), variants);
        }
        // Runs on the unbracketed text. Each parenthesized part of 1 to 80 characters becomes its
        // own variant unless it is only a quality tag.
        Matcher parens = Pattern.compile("\\(([^\\)]{1,80})\\)").matcher(unbracketed);
        while (parens.find()) {
            String part = parens.group(1).trim();
            if (part.length() > 0 && !part.trim().matches("(?i)^(?:\\d{3,4}p|\\d{3,4}i|4K|8K|HD|SD)$")) {
                addIfAbsent(part, variants);
            }
        }
        // Cuts at the first '.' or '@', turning an id like "CCTV1.cn" into "CCTV1". The result is
        // added only when something was cut.
        String beforeDot = unbracketed.replaceAll("[.@].*$", "").trim();
        if (beforeDot.length() > 0 && beforeDot.length() != unbracketed.length()) {
            addIfAbsent(beforeDot, variants);
        }
        for (String item : variants) {
            String key = normalizeName(item);
            if (key.length() > 0 && !out.contains(key)) {
                out.add(key);
            }
            if (key.indexOf("PLUS") >= 0) {
                String plus = key.replace("PLUS", "+");
                if (!out.contains(plus)) {
                    out.add(plus);
                }
            }
        }
    }

    /**
     * Trims the value and skips empty or duplicate values; the duplicate check is a linear scan of
     * the list.
     */
    public static void addIfAbsent(String value, ArrayList<String> out) {
        String item = value == null ? "" : value.trim();
        if (item.length() > 0 && !out.contains(item)) {
            out.add(item);
        }
    }

    /**
     * name must not be null, because it is lowercased directly. Names not in the map get a pattern
     * of the same shape compiled on each call. The first match in the line wins, and its value is
     * trimmed; "" means the attribute is absent or has an empty value.
     */
    public static String extractAttribute(String line, String name) {
        Pattern p = ATTRIBUTE_PATTERNS.get(name.toLowerCase(Locale.US));
        if (p == null) {
            p = Pattern.compile("\\b" + Pattern.quote(name) + "\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
        }
        Matcher m = p.matcher(line);
        if (m.find()) {
            String value = m.group(1);
            return value == null ? "" : value.trim();
        }
        return "";
    }
}
