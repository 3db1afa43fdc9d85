package com.jalnevia.stub;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the live TV services: the permit (POST /api/live/hongkong-permit, VIP only,
 * answering the fixed endpoint https://203.0.113.10/app_live and a 64-hex permit), the live
 * configuration service under /app_live (requests carry "Authorization: Live PERMIT"), the line
 * catalogue (manifest GET /api/live/catalog, one source GET /api/live/catalog/{id}, each line
 * .../api/live/line/{id}/{64 hex}.m3u8), line resolution (POST /api/live/resolve
 * {lines:[{source,line}]} -> {ok,lines:[{source,line,url}]}), the play addresses
 * https://203.0.113.10/media_live/play/{line}/{stream}.m3u8?p=HEX with their segments, and the
 * replay/timeshift relay (/ptv/ftv.php) and the channel source (live.playlist-source.example:
 * /m3ulist.php, its 在线播单源 list naming /m3u.php (asks for its Referer) and /txt.php, the public
 * channel lists, each address /hqcdxlj?id=STREAM&line=public redirecting to the play address). The
 * catalogue lists a few channels with no line (entries without an address): the public ones.
 * Addresses are answered in the code's fixed form; the
 * app maps them onto this server through jalnevia.server.
 */
public final class LiveApi {
    public static final String CATALOG_BASE = "https://203.0.113.10/catalog_api/public/index.php";
    public static final String PLAY_BASE = "https://203.0.113.10/media_live/play/";

    /** source id -> channel name -> stream id (64 hex). */
    public final Map<String, LinkedHashMap<String, String>> sources = new LinkedHashMap<>();
    public final Map<String, String> sourceNames = new LinkedHashMap<>();
    /** Catalogue channels without a line of their own (name|group): looked up in the public lists. */
    public final String[][] publicChannels = {{"CCTV-5 体育", "央视"}, {"CCTV-5+ 体育赛事", "央视"}, {"东南卫视", "卫视"}};
    /**
     * The channel source's public list, as such lists spell it: title|tvg-name|group-title -> stream
     * id (64 hex). Names vary (CCTV5 / CCTV-5 体育 1080P, 福建东南卫视 高清); it has no CCTV-5+.
     */
    public final LinkedHashMap<String, String> publicList = new LinkedHashMap<>();
    /** The Referer the channel source's m3u list asks for. */
    public static final String SOURCE_REFERER = "https://live.playlist-source.example/";
    /** Lines (source ids) that are down: their play addresses answer 503, as a line whose servers fail. */
    public final java.util.Set<String> downLines = ConcurrentHashMap.newKeySet();
    /** permit -> {userId, expiresAt}. */
    public final Map<String, long[]> permits = new ConcurrentHashMap<>();
    public final StubServer server;

    public LiveApi(StubServer server) {
        this.server = server;
        String[][] cctv = {{"CCTV-1 综合", "央视"}, {"CCTV-13 新闻", "央视"}, {"北京卫视", "卫视"}, {"湖南卫视", "卫视"}};
        String[][] radio = {{"中国之声", "广播"}, {"经济之声", "广播"}};
        add("main", "主线路", cctv);
        add("backup", "备用线路", cctv);
        add("radio", "广播线路", radio);
        String[] listed = {"CCTV-1 综合 HD|CCTV1|央视频道", "CCTV5 体育|CCTV5|央视频道", "CCTV-5 体育 1080P|CCTV5|央视频道",
                "CCTV-13 新闻|CCTV13|央视频道", "BRTV北京卫视|北京卫视|卫视频道", "湖南卫视|湖南卫视|卫视频道",
                "福建东南卫视 高清|福建东南卫视|卫视频道", "广东卫视 HD|广东卫视|卫视频道"};
        for (String entry : listed) publicList.put(entry, StubServer.sha256("public/" + entry));
    }

    void add(String id, String name, String[][] channels) {
        LinkedHashMap<String, String> m = new LinkedHashMap<>();
        for (String[] ch : channels) m.put(ch[0] + "|" + ch[1], StubServer.sha256(id + "/" + ch[0]));
        sources.put(id, m);
        sourceNames.put(id, name);
    }

    public StubServer.Reply handle(StubServer.Call c) throws Exception {
        String p = c.path;
        if (p.startsWith("/app_live/")) {
            // The configuration service takes its paths both as /app_live/api/live/X and as
            // /app_live/X (the client's endpoint + "/catalog", "/resolve").
            p = p.substring("/app_live".length());
            if (!p.startsWith("/api/")) p = "/api/live" + p;
        }
        if (p.equals("/api/live/hongkong-permit")) return permit(c);
        if (p.equals("/api/live/catalog")) return manifest(c);
        String[] m = StubServer.match("/api/live/catalog/([A-Za-z0-9_-]{1,64})", p);
        if (m != null) return source(c, m[1]);
        m = StubServer.match("/api/live/line/([A-Za-z0-9_-]{1,64})/([a-f0-9]{64})\\.m3u8", p);
        if (m != null) return line(c, m[1], m[2]);
        if (p.equals("/api/live/resolve")) return resolve(c);
        m = StubServer.match("/media_live/play/([A-Za-z0-9_-]{1,64})/([a-f0-9]{64})\\.m3u8", p);
        if (m != null) return play(c, m[1], m[2]);
        m = StubServer.match("/media_live/play/([A-Za-z0-9_-]{1,64})/([a-f0-9]{64})-(\\d+)\\.ts", p);
        if (m != null) return StubServer.file(c, StubServer.bytes("live/" + m[2] + "/" + m[3], 188 * 32), "video/mp2t");
        if (p.equals("/ptv/ftv.php")) return relay(c);
        if (p.equals("/m3ulist.php")) return playlistSources();
        if (p.equals("/m3u.php") || p.equals("/txt.php")) return channelList(c, p.equals("/m3u.php"));
        if (p.equals("/hqcdxlj") || p.equals("/cs_hqcdxlj") || p.equals("/play_cdx")) return channelPlay(c);
        return null;
    }

    /**
     * The channel source's 在线播单源 list: its m3u list over https (with the Referer it asks for)
     * and its text list over plain http, the http one first as the source names them.
     */
    StubServer.Reply playlistSources() {
        JSONArray list = new JSONArray();
        JSONObject text = new JSONObject();
        AccountApi.put(text, "name", "公共频道（文本）");
        AccountApi.put(text, "url", "http://live.playlist-source.example/txt.php");
        list.put(text);
        JSONObject m3u = new JSONObject();
        AccountApi.put(m3u, "name", "公共频道");
        AccountApi.put(m3u, "m3u", "https://live.playlist-source.example/m3u.php");
        JSONObject headers = new JSONObject();
        AccountApi.put(headers, "Referer", SOURCE_REFERER);
        AccountApi.put(m3u, "headers", headers);
        list.put(m3u);
        JSONObject root = new JSONObject();
        AccountApi.put(root, "enabled", true);
        AccountApi.put(root, "sources", list);
        return StubServer.Reply.text(200, "application/json; charset=utf-8", root.toString());
    }

    /**
     * The channel source's public lists: an m3u with tvg-name and group-title (only for a request
     * with its Referer), or "name,url" text under "group,#genre#" rows.
     */
    StubServer.Reply channelList(StubServer.Call c, boolean m3u) {
        if (m3u && !c.header("Referer").equals(SOURCE_REFERER)) throw new StubServer.Fail(403, "forbidden", "来源不允许");
        StringBuilder sb = new StringBuilder(m3u ? "#EXTM3U\n" : "");
        String lastGroup = "";
        for (Map.Entry<String, String> e : publicList.entrySet()) {
            String[] entry = e.getKey().split("\\|");
            String url = "https://live.playlist-source.example/hqcdxlj?id=" + e.getValue() + "&line=public";
            if (m3u) {
                sb.append("#EXTINF:-1 tvg-name=\"").append(entry[1]).append("\" group-title=\"").append(entry[2]).append("\",")
                        .append(entry[0]).append('\n').append(url).append('\n');
            } else {
                if (!entry[2].equals(lastGroup)) sb.append(entry[2]).append(",#genre#\n");
                lastGroup = entry[2];
                sb.append(entry[0]).append(',').append(url).append('\n');
            }
        }
        return StubServer.Reply.text(200, m3u ? "audio/x-mpegurl; charset=utf-8" : "text/plain; charset=utf-8", sb.toString());
    }

    /** A channel-source play address answers the stream's live playlist. */
    StubServer.Reply channelPlay(StubServer.Call c) {
        String line = c.q("line").isEmpty() ? "main" : c.q("line");
        String stream = c.q("id");
        if (!known(line, stream)) throw new StubServer.Fail(404, "line_not_found", "频道不存在");
        StubServer.Reply r = new StubServer.Reply();
        r.status = 302;
        // A redirect is followed by the HTTP stack itself, so it names this server directly.
        r.headers.put("Location", server.baseUrl + playUrl(line, stream).substring("https://203.0.113.10".length()));
        return r;
    }

    StubServer.Reply permit(StubServer.Call c) {
        AccountApi.User u = server.accounts.vipUser(c);
        String node = c.json().optString("node", "");
        if (node.isEmpty()) throw new StubServer.Fail(400, "bad_node", "直播节点无效");
        String permit = StubServer.sha256("permit/" + u.id + "/" + node + "/" + System.nanoTime());
        permits.put(permit, new long[]{u.id, StubServer.now() + 3600});
        return StubServer.okReply("permit", permit, "endpoint", "https://203.0.113.10/app_live", "expiresAt", StubServer.now() + 3600);
    }

    /** A live request is allowed with a current Live permit, or with a VIP account's token. */
    void checkAccess(StubServer.Call c) {
        String auth = c.header("Authorization");
        if (auth.startsWith("Live ")) {
            long[] held = permits.get(auth.substring(5).trim());
            if (held == null || held[1] < StubServer.now()) throw new StubServer.Fail(401, "invalid_permit", "直播授权无效或已过期");
            return;
        }
        if (!c.query.containsKey("p")) server.accounts.vipUser(c);
    }

    String revision(String id) {
        return StubServer.sha256(playlist(id));
    }

    String playlist(String id) {
        StringBuilder sb = new StringBuilder("#EXTM3U\n");
        for (Map.Entry<String, String> e : sources.get(id).entrySet()) {
            String[] nameGroup = e.getKey().split("\\|");
            sb.append("#EXTINF:-1 tvg-name=\"").append(nameGroup[0]).append("\" group-title=\"").append(nameGroup[1])
                    .append("\",").append(nameGroup[0]).append('\n')
                    .append(CATALOG_BASE).append("/api/live/line/").append(id).append('/').append(e.getValue()).append(".m3u8\n");
        }
        // The public channels: entries with no address line.
        if (id.equals("main")) {
            for (String[] ch : publicChannels) {
                sb.append("#EXTINF:-1 tvg-name=\"").append(ch[0]).append("\" group-title=\"").append(ch[1]).append("\",").append(ch[0]).append('\n');
            }
        }
        return sb.toString();
    }

    StubServer.Reply manifest(StubServer.Call c) {
        checkAccess(c);
        JSONArray list = new JSONArray();
        for (String id : sources.keySet()) {
            JSONObject s = new JSONObject();
            AccountApi.put(s, "id", id);
            AccountApi.put(s, "name", sourceNames.get(id));
            AccountApi.put(s, "identity", StubServer.sha256("identity/" + id));
            AccountApi.put(s, "revision", revision(id));
            AccountApi.put(s, "available", true);
            list.put(s);
        }
        return StubServer.okReply("schema", 1, "enabled", true, "sources", list);
    }

    StubServer.Reply source(StubServer.Call c, String id) {
        checkAccess(c);
        if (!sources.containsKey(id)) throw new StubServer.Fail(404, "source_not_found", "直播源不存在");
        return StubServer.okReply("schema", 1, "id", id, "name", sourceNames.get(id),
                "identity", StubServer.sha256("identity/" + id), "revision", revision(id), "playlist", playlist(id));
    }

    /** The stream's play address: a signature p over line and stream ties it to this server. */
    String playUrl(String line, String stream) {
        return PLAY_BASE + line + "/" + stream + ".m3u8?p=" + StubServer.sha256("play/" + line + "/" + stream);
    }

    boolean known(String line, String stream) {
        Map<String, String> m = line.equals("public") ? publicList : sources.get(line);
        return m != null && m.containsValue(stream);
    }

    /** A line address answers the play address as a one-variant master playlist. */
    StubServer.Reply line(StubServer.Call c, String line, String stream) {
        checkAccess(c);
        if (!known(line, stream)) throw new StubServer.Fail(404, "line_not_found", "线路不存在");
        // Root-relative, so the player resolves it against whichever host it reached this one on.
        return StubServer.Reply.text(200, "application/vnd.apple.mpegurl",
                "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\n" + playUrl(line, stream).substring("https://203.0.113.10".length()) + "\n");
    }

    StubServer.Reply resolve(StubServer.Call c) {
        checkAccess(c);
        JSONArray req = c.json().optJSONArray("lines");
        if (req == null || req.length() > 256) throw new StubServer.Fail(400, "bad_request", "线路请求无效");
        JSONArray out = new JSONArray();
        for (int i = 0; i < req.length(); i++) {
            JSONObject r = req.optJSONObject(i);
            JSONObject o = new JSONObject();
            String source = r.optString("source");
            String line = r.optString("line");
            AccountApi.put(o, "source", source);
            AccountApi.put(o, "line", line);
            // An unknown line answers an empty url, which the app treats as unavailable.
            AccountApi.put(o, "url", known(source, line) ? playUrl(source, line) : "");
            out.put(o);
        }
        return StubServer.okReply("lines", out);
    }

    /** A live window of three 6-second segments that moves with the clock. */
    StubServer.Reply play(StubServer.Call c, String line, String stream) {
        if (!known(line, stream) || !c.q("p").equals(StubServer.sha256("play/" + line + "/" + stream))) {
            throw new StubServer.Fail(403, "bad_signature", "播放地址无效");
        }
        if (downLines.contains(line)) throw new StubServer.Fail(503, "line_down", "线路暂时不可用");
        long seq = StubServer.now() / 6;
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:" + seq + "\n");
        for (long s = seq; s < seq + 3; s++) sb.append("#EXTINF:6.0,\n").append(stream).append('-').append(s).append(".ts\n");
        return StubServer.Reply.text(200, "application/vnd.apple.mpegurl", sb.toString());
    }

    /**
     * Replay and timeshift: ?id=CHANNEL&starttime=SECONDS[&check=1] (the probe), or the play
     * address ?id=CHANNEL&begintimeabs=MS&endtimeabs=MS (MediaUtils.appendTimeRange). A past start
     * within seven days is playable; check=1 answers {ack,play,status}, otherwise a VOD playlist
     * from then: to the end when one is given (and before it), else five segments.
     */
    StubServer.Reply relay(StubServer.Call c) {
        String channel = c.q("id").isEmpty() ? c.q("channel") : c.q("id");
        long start = seconds(c.q("starttime").isEmpty() ? c.q("begintimeabs") : c.q("starttime"));
        long end = seconds(c.q("endtimeabs"));
        boolean ok = channel.matches("[a-z0-9]+") && start > 0 && start < StubServer.now() && start > StubServer.now() - 7 * 86400
                && (c.q("endtimeabs").isEmpty() || (end > start && end <= StubServer.now()));
        if ("1".equals(c.q("check"))) {
            return MediaApi.json(200, "ack", ok ? "yes" : "no", "play", ok ? "1" : "0", "status", ok ? "ok" : "out_of_range");
        }
        if (!ok) throw new StubServer.Fail(404, "not_available", "回看不可用");
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:0\n");
        String stream = StubServer.sha256("replay/" + channel);
        long count = c.q("endtimeabs").isEmpty() ? 5 : Math.max(1, (end - start + 5) / 6);
        for (long s = 0; s < count; s++) {
            sb.append("#EXTINF:6.0,\n").append("/media_live/play/replay/").append(stream).append('-').append(start / 6 + s).append(".ts\n");
        }
        sb.append("#EXT-X-ENDLIST\n");
        return StubServer.Reply.text(200, "application/vnd.apple.mpegurl", sb.toString());
    }

    /** A time in seconds from seconds or milliseconds (either is accepted); 0 when blank or bad. */
    static long seconds(String value) {
        long t;
        try {
            t = Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
        return t > 100000000000L ? t / 1000 : t;
    }
}
