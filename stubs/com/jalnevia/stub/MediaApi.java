package com.jalnevia.stub;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the app API's media services over a small catalogue held here: music across
 * sources (wyy, qq, kg, xmla) and audiobook albums (lanren), lyrics, share links, song
 * recognition, AI song analysis, video catalogue/detail/play with HLS, the qcb play-address
 * resolver, server transcoding and novels (fanqie).
 *
 * The query-style music service, GET /api/music?type=... (any NAME/public/index.php base):
 *   search {source,kind:song|album,keyword,page,pagesize}, artist_search {source,keyword},
 *   list {source,kind:album|playlist,id}, category {id,filter,sort} (audiobook albums),
 *   section {source,kind,section,id} (latest works: latestWorks,order,source,kind,section,id,
 *   page,pagesize,total,data), user | artist | album | playlist {source,section,id} (site pages),
 *   lyric {source,id} -> {lyric}; all lists answer {ok,data,total,page,pagesize}.
 *   wyy_song_qn | qq_song_info | kg_song_qn | xmla_song_qn {id|hash} -> {code:200,data:[{qn,name,
 *   size,isvip}]} (qq nests it as data[0].qn, kg as data[0]).
 *   wyy_url | qq_url | kg_url | xmla_url | lanren_url {id|hash,qn:0|1|2} -> {ok,url,qn,size,sha256,
 *   type}: the file https://203.0.113.10/media/audio/SOURCE/ID/QN.mp3|m4a|flac (MP3 128k, MP3 320k
 *   -- xmla: AAC in MP4 (.m4a) at those rates --, 16-bit 44.1 kHz FLAC), served with its true size, a SHA-256 ETag and Range support.
 *   lanren_detail {id}, fanqie_categories {tab}, and the music-site sign-in stand-ins *_login_*
 *   (a QR create answers the picture address /qr/SITE/KEY: a PNG for each code issued; once
 *   StubServer.confirmQr confirmed it, its check answers the account as the phone-code login
 *   does, 酷狗's as data.status 4 with data.userid and data.token).
 * Paths:
 *   GET /api/music/search?source=&q=&type=song|album&page=&pageSize= (no source: every music site) -> one JSON snapshot a line
 *       {protocol:"resource-search-v1",ok,done,complete,items,page} (the page so far), the last with done true
 *       (stream=0 answers one body {ok,items,data,total,hasMore}, as type=search does).
 *   GET /api/music/url?source=&id=&qn= (VIP only) -> as the ?type=SOURCE_url query.
 *   GET /api/music/album?source=&id=, /api/music/latest (as section), /api/music/browse?source=
 *       &kind=&sub=&id= (as the site pages), /api/music/lyrics?source=&id=.
 *   GET /api/music/share?url= -> {ok,url,source,id,name}
 *   POST /api/music/recognize (8 kHz 16-bit PCM, or {audio:base64}) -> {ok,matched,items}: the
 *       wyy song whose signature tone (Song.toneHz) dominates the recording.
 *   POST /api/music/analysis {song} -> {ok,analysis}
 *   GET /api/video/parse?source=&catalog=index -> {ok,videoSource,entries:[{title,path}]};
 *       ?source=&path=/category/SLUG -> {ok,items:[{title,detailUrl}]}
 *   GET /api/video/detail?source=&url= (also /api/tvbox/detail) -> {ok,title,episodes,sources}
 *   GET /api/video/play?source=&url=&ep= -> {ok,url:.../jalnevia_media/index.php/video.m3u8?id=&ep=}, or for a
 *       progressive video (盲文入门课, as B站's durl files) {ok,url:.../jalnevia_media/index.php/file/ID/EP.mp4,type:mp4}
 *       (宇宙探索纪录片's playlist has an AES-128 key tag: key/ID/EP.key, segments seg/ID/EP/I.ts encrypted)
 *   GET /x/web-interface/search/all/v2?keyword=&page= (B站's own search, api.bilibili.com) ->
 *       {code:0,data:{page,pagesize,numResults,numPages,pageinfo:{video,media_bangumi,media_ft:
 *       {numResults,total,pages}},result:[{result_type,data:[{type,bvid,title,...}]}]}} over the bili
 *       videos whose title holds the keyword, biliPageSize a page; a blank keyword is code -400.
 *   QQ's own QR sign-in (xui.ptlogin2.qq.com, QqMusicLogin): GET /cgi-bin/xlogin (sets pt_login_sig),
 *       /ssl/ptqrshow (a PNG, sets qrsig), /ssl/ptqrlogin?ptqrtoken=&login_sig= -> ptuiCB('66',...)
 *       while the code waits, '65' for an unknown or mismatched code, and once confirmed
 *       ptuiCB('0',...) with the check_sig address; GET /check_sig?ptsigx= (sets p_skey), GET
 *       /oauth2.0/show, POST /oauth2.0/authorize {g_tk,redirect_uri,state} -> 302 to
 *       redirect_uri&code=, GET /portal/wx_redirect.html, POST /cgi-bin/musicu.fcg
 *       {req_0:{param:{code}}} -> {code:0,req_0:{code:0,data:{musickey,str_musicid}}}.
 *   GET /qcb/?url= -> {code:200,url,type}; POST /api/transcode/start {media,...} (VIP only) ->
 *       {ok,jobId,ready,playUrl:.../transcode/hls/JOB/index.m3u8}, a playlist as long as the source
 *   GET /api/novels/search?source=fanqie&q=&cursor= -> {ok,items,nextCursor};
 *       /api/novels/catalog?source=&book= -> {ok,items}; /api/novels/chapter?source=&book=&chapter=
 *       -> {ok,book,chapter,title,text}
 */
public final class MediaApi {
    public static final int RATE = 8000;
    /** Quality codes as CryptoUtil.normalizeQualityCode gives them: 0 standard, 1 high, 2 lossless. */
    public static final String[] QUALITIES = {"0", "1", "2"};

    public static final class Song {
        public String source;
        public String id;
        public String name;
        public String singer;
        public String album;
        public String albumId;
        public int durationSec;
        public int albumOrder;
        public double toneHz;
        public String lyric;

        public JSONObject json(String base) {
            JSONObject o = new JSONObject();
            AccountApi.put(o, "source", source);
            AccountApi.put(o, "api", source);
            // The site a download is fetched and checked through (DownloadCallback.provider).
            AccountApi.put(o, "provider", source);
            AccountApi.put(o, "id", id);
            AccountApi.put(o, "mid", "qq".equals(source) ? id : "");
            AccountApi.put(o, "hash", "kg".equals(source) ? id : "");
            AccountApi.put(o, "name", name);
            AccountApi.put(o, "singer", singer);
            AccountApi.put(o, "album", album);
            AccountApi.put(o, "albumId", albumId);
            AccountApi.put(o, "singerId", "s" + StubServer.sha256(singer).substring(0, 8));
            AccountApi.put(o, "durationSec", durationSec);
            AccountApi.put(o, "albumOrder", albumOrder);
            AccountApi.put(o, "resultType", "song");
            AccountApi.put(o, "playable", true);
            JSONArray q = new JSONArray();
            for (String qn : QUALITIES) {
                JSONObject opt = new JSONObject();
                AccountApi.put(opt, "label", qualityLabel(qn));
                AccountApi.put(opt, "qn", qn);
                AccountApi.put(opt, "hash", "kg".equals(source) ? id : "");
                q.put(opt);
            }
            AccountApi.put(o, "qualityOptions", q);
            return o;
        }
    }

    public static final class Video {
        public String source;
        public String id;
        public String title;
        public String category;
        public int episodes;
        public String pageUrl;
        /** The play address answers one MP4 file per episode (videoFile) instead of an HLS playlist. */
        public boolean progressive;
        /** The HLS segments are AES-128 encrypted: one key per episode (key/ID/EP.key), IV = the media sequence number. */
        public boolean encrypted;
    }

    public static final class Novel {
        public String id;
        public String title;
        public String author;
        public int chapters;
    }

    public final StubServer server;
    public final List<Song> songs = new ArrayList<>();
    public final List<Video> videos = new ArrayList<>();
    public final List<Novel> novels = new ArrayList<>();
    public final Map<String, byte[]> audioCache = new ConcurrentHashMap<>();
    /** Transcode job id -> the source address it was made from. */
    public final Map<String, String> transcodes = new ConcurrentHashMap<>();
    /** Music-site logins begun through the query API: key -> phone or QR state. */
    public final Map<String, String> siteLogins = new ConcurrentHashMap<>();
    /** The QR code issued last (the one on the screen), which confirmQr confirms. */
    volatile String lastQrKey;

    public MediaApi(StubServer server) {
        this.server = server;
        String[][] music = {
            {"月光下的小河", "林间乐队", "夜色"}, {"清晨的风", "林间乐队", "夜色"}, {"远方来信", "许知远行", "信笺"},
            {"城市灯火", "许知远行", "信笺"}, {"海边的约定", "蓝鲸合唱团", "潮汐"}, {"雨后彩虹", "蓝鲸合唱团", "潮汐"},
            {"山间小路", "陈晓云", "归途"}, {"归途", "陈晓云", "归途"}};
        String[] sources = {"wyy", "qq", "kg", "xmla"};
        int n = 0;
        for (String source : sources) {
            for (int i = 0; i < music.length; i++) {
                Song s = new Song();
                s.source = source;
                s.id = idFor(source, n);
                s.name = music[i][0];
                s.singer = music[i][1];
                s.album = music[i][2];
                s.albumId = source + "-al-" + StubServer.sha256(music[i][2]).substring(0, 6);
                s.albumOrder = i % 2 + 1;
                s.durationSec = 20 + (i * 3) % 15;
                // Each song has its own tone, which recognition looks for.
                s.toneHz = 300 + 40 * i;
                s.lyric = lyricFor(s);
                songs.add(s);
                n++;
            }
        }
        String[][] books = {{"三体有声版", "刘慈欣"}, {"平凡的世界", "路遥"}};
        for (int b = 0; b < books.length; b++) {
            for (int e = 1; e <= 5; e++) {
                Song s = new Song();
                s.source = "lanren";
                s.id = "lr" + (b + 1) + String.format("%03d", e);
                s.name = books[b][0] + " 第" + e + "集";
                s.singer = books[b][1];
                s.album = books[b][0];
                s.albumId = "lr-book-" + (b + 1);
                s.albumOrder = e;
                s.durationSec = 30;
                s.toneHz = 700 + 30 * e + 200 * b;
                s.lyric = "";
                songs.add(s);
            }
        }
        String[][] vids = {
            {"bili", "宇宙探索纪录片", "documentary", "3", "aes"}, {"bili", "盲文入门课", "education", "4", "mp4"},
            {"iqiyi", "山海情", "tv", "5"}, {"txvideo", "繁花", "tv", "4"},
            {"hongguo", "逆袭人生", "real-drama", "6"}, {"youku", "动物世界", "documentary", "2"}};
        for (int i = 0; i < vids.length; i++) {
            Video v = new Video();
            v.source = vids[i][0];
            v.id = "v" + (i + 1);
            v.title = vids[i][1];
            v.category = vids[i][2];
            v.episodes = Integer.parseInt(vids[i][3]);
            v.pageUrl = pageUrl(v);
            v.progressive = vids[i].length > 4 && vids[i][4].equals("mp4");
            v.encrypted = vids[i].length > 4 && vids[i][4].equals("aes");
            videos.add(v);
        }
        String[][] nv = {{"星辰之海", "夜航"}, {"长安十二时辰", "马伯庸"}, {"小城故事", "林雨"}};
        for (int i = 0; i < nv.length; i++) {
            Novel b = new Novel();
            b.id = "fq" + (7001 + i);
            b.title = nv[i][0];
            b.author = nv[i][1];
            b.chapters = 12;
            novels.add(b);
        }
    }

    static String idFor(String source, int n) {
        switch (source) {
            case "qq": return "00" + StubServer.sha256("qq" + n).substring(0, 12).toUpperCase(Locale.ROOT);
            case "kg": return StubServer.sha256("kg" + n).substring(0, 32).toUpperCase(Locale.ROOT);
            default: return String.valueOf(1800000 + n * 7);
        }
    }

    static String lyricFor(Song s) {
        StringBuilder sb = new StringBuilder();
        sb.append("[00:00.00]").append(s.name).append(" - ").append(s.singer).append('\n');
        String[] lines = {"风轻轻吹过", "我们一起走", "星光在闪烁", "明天会更好"};
        for (int i = 0; i < lines.length; i++) {
            int t = 4 + i * 4;
            sb.append(String.format("[00:%02d.00]", t)).append(lines[i]).append('\n');
        }
        return sb.toString();
    }

    static String pageUrl(Video v) {
        switch (v.source) {
            case "bili": return "https://www.bilibili.com/video/BV1" + StubServer.sha256(v.id).substring(0, 9);
            case "iqiyi": return "https://www.iqiyi.com/v_" + v.id + ".html";
            case "txvideo": return "https://v.qq.com/x/cover/" + v.id + ".html";
            case "hongguo": return "https://www.hongguoduanju.com/player/" + (9000 + v.id.hashCode() % 1000) + "/";
            default: return "https://v.youku.com/v_show/id_" + v.id + ".html";
        }
    }

    static String qualityLabel(String qn) {
        switch (qn) {
            case "1": return "高品质";
            case "2": return "无损";
            default: return "标准";
        }
    }

    /** The raw quality value each source lists for a code (CryptoUtil maps it back). */
    static String rawQuality(String qn) {
        switch (qn) {
            case "1": return "320";
            case "2": return "flac";
            default: return "128";
        }
    }

    public Song find(String source, String id) {
        for (Song s : songs) if (s.source.equals(source) && s.id.equalsIgnoreCase(id)) return s;
        return null;
    }

    public StubServer.Reply handle(StubServer.Call c) throws Exception {
        String p = c.path;
        switch (p) {
            case "/api/music/search": return search(c);
            case "/api/music/url": case "/api/music/play": return playUrl(c);
            case "/api/music/album": return album(c);
            case "/api/music/latest": return latest(c);
            case "/api/music/browse": return browse(c);
            case "/api/music/lyrics": return lyrics(c);
            case "/api/music/share": return share(c);
            case "/api/music/recognize": return recognize(c);
            case "/api/music/analysis": return analysis(c);
            case "/api/video/parse": return videoParse(c);
            case "/api/video/detail": case "/api/tvbox/detail": return videoDetail(c);
            case "/api/video/play": return videoPlay(c);
            case "/x/web-interface/search/all/v2": return biliSearch(c);
            case "/jalnevia_media/index.php/video.m3u8": return hls(c);
            case "/qcb/": case "/qcb": return qcb(c);
            case "/api/transcode/start": case "/api/transcode": return transcode(c);
            case "/api/novels/search": return novelSearch(c);
            case "/api/novels/catalog": return novelCatalog(c);
            case "/api/novels/chapter": return novelChapter(c);
            default: break;
        }
        String[] m = StubServer.match("/qr/([a-z]+)/([a-f0-9]{32})", p);
        if (m != null) {
            // Only a code this server issued has a picture.
            if (!siteLogins.containsKey(m[2])) return null;
            StubServer.Reply png = new StubServer.Reply();
            png.type = "image/png";
            png.body = qrPicture(server.baseUrl + "/qr/" + m[1] + "/" + m[2]);
            return png;
        }
        m = StubServer.match("/media/audio/([a-z]+)/([A-Za-z0-9-]+)/([0-2])\\.(mp3|flac|m4a)", p);
        if (m != null) {
            Song s = find(m[1], m[2]);
            if (s == null || !m[4].equals(audioExtension(s, m[3]))) return null;
            return StubServer.file(c, audio(s, m[3]), audioType(s, m[3]));
        }
        m = StubServer.match("/transcode/hls/([a-f0-9]{32})/index\\.m3u8", p);
        if (m != null) {
            if (!transcodes.containsKey(m[1])) return null;
            // As long as the source: 4-second segments, the last one what is left.
            int seconds = mediaSeconds(transcodes.get(m[1]));
            StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (int i = 0; i * 4 < seconds; i++) sb.append("#EXTINF:").append(Math.min(4, seconds - i * 4)).append(".0,\n").append(i).append(".ts\n");
            sb.append("#EXT-X-ENDLIST\n");
            return StubServer.Reply.text(200, "application/vnd.apple.mpegurl", sb.toString());
        }
        m = StubServer.match("/transcode/hls/([a-f0-9]{32})/(\\d+)\\.ts", p);
        if (m != null && transcodes.containsKey(m[1])) {
            return StubServer.file(c, StubServer.bytes("transcode/" + transcodes.get(m[1]) + "/" + m[2], 188 * 64), "video/mp2t");
        }
        m = StubServer.match("/jalnevia_media/index\\.php/file/([A-Za-z0-9]+)/(\\d+)\\.mp4", p);
        if (m != null) {
            for (Video v : videos) {
                int ep = parseInt(m[2], 0);
                if (v.id.equals(m[1]) && v.progressive && ep >= 1 && ep <= v.episodes) return StubServer.file(c, videoFile(v, ep), "video/mp4");
            }
            return null;
        }
        m = StubServer.match("/jalnevia_media/index\\.php/seg/([A-Za-z0-9]+)/(\\d+)/(\\d+)\\.ts", p);
        if (m != null) {
            byte[] plain = segment(m[1], parseInt(m[2], 0), parseInt(m[3], 0));
            for (Video v : videos) {
                if (v.id.equals(m[1]) && v.encrypted) return StubServer.file(c, encrypted(plain, segmentKey(v.id, parseInt(m[2], 0)), parseInt(m[3], 0)), "video/mp2t");
            }
            return StubServer.file(c, plain, "video/mp2t");
        }
        m = StubServer.match("/jalnevia_media/index\\.php/key/([A-Za-z0-9]+)/(\\d+)\\.key", p);
        if (m != null) {
            for (Video v : videos) {
                if (!v.id.equals(m[1]) || !v.encrypted) continue;
                StubServer.Reply key = new StubServer.Reply();
                key.type = "application/octet-stream";
                key.body = segmentKey(v.id, parseInt(m[2], 0));
                return key;
            }
            return null;
        }
        // QQ's own QR sign-in (QqMusicLogin: xui.ptlogin2.qq.com), a stand-in like siteLogin.
        if (p.equals("/cgi-bin/xlogin")) return qqLoginPage(c);
        if (p.equals("/ssl/ptqrshow")) return qqQrShow(c);
        if (p.equals("/ssl/ptqrlogin")) return qqQrState(c);
        if (p.equals("/check_sig")) return qqCheckSig(c);
        if (p.equals("/oauth2.0/show") || p.equals("/portal/wx_redirect.html")) {
            return StubServer.Reply.text(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><body></body></html>");
        }
        if (p.equals("/oauth2.0/authorize")) return qqAuthorize(c);
        if (p.equals("/cgi-bin/musicu.fcg")) return qqMusicLogin(c);
        // The query-style music proxy answers any remaining path that carries ?type=.
        if (!c.q("type").isEmpty() && (p.startsWith("/api/music") || p.equals("/") || p.startsWith("/api/proxy")
                || p.startsWith("/music"))) {
            return typed(c);
        }
        return null;
    }

    // ---- music ----

    static boolean matches(Song s, String q) {
        String k = q.trim().toLowerCase(Locale.ROOT);
        if (k.isEmpty()) return false;
        for (String word : k.split("\\s+")) {
            if (!(s.name + " " + s.singer + " " + s.album).toLowerCase(Locale.ROOT).contains(word)) return false;
        }
        return true;
    }

    static boolean inSource(Song s, String source) {
        return "all".equals(source) ? !"lanren".equals(s.source) : s.source.equals(source);
    }

    StubServer.Reply search(StubServer.Call c) {
        // No source (the app's 全部来源) searches every music site; the audiobook albums are not songs.
        String source = c.q("source").isEmpty() ? "all" : c.q("source");
        String q = c.q("q").isEmpty() ? c.q("keyword") : c.q("q");
        String type = c.q("type").isEmpty() ? "song" : c.q("type");
        int page = Math.max(1, parseInt(c.q("page"), 1));
        int size = Math.min(80, Math.max(1, parseInt(c.q("pageSize").isEmpty() ? c.q("limit") : c.q("pageSize"), 30)));
        if (q.trim().isEmpty()) throw new StubServer.Fail(400, "empty_query", "请输入搜索内容");
        List<JSONObject> all = new ArrayList<>();
        if ("album".equals(type)) {
            LinkedHashMap<String, JSONObject> albums = new LinkedHashMap<>();
            for (Song s : songs) {
                if (!inSource(s, source) || !matches(s, q)) continue;
                JSONObject a = albums.get(s.albumId);
                if (a == null) {
                    a = new JSONObject();
                    AccountApi.put(a, "source", s.source);
                    AccountApi.put(a, "api", s.source);
                    AccountApi.put(a, "resultType", "album");
                    AccountApi.put(a, "id", s.albumId);
                    AccountApi.put(a, "albumId", s.albumId);
                    AccountApi.put(a, "name", s.album);
                    AccountApi.put(a, "album", s.album);
                    AccountApi.put(a, "singer", s.singer);
                    AccountApi.put(a, "count", 0);
                    albums.put(s.albumId, a);
                }
                AccountApi.put(a, "count", a.optInt("count") + 1);
            }
            all.addAll(albums.values());
        } else {
            for (Song s : songs) if (inSource(s, source) && matches(s, q)) all.add(s.json(server.baseUrl));
        }
        int from = Math.min(all.size(), (page - 1) * size);
        int to = Math.min(all.size(), from + size);
        JSONArray items = new JSONArray();
        for (JSONObject o : all.subList(from, to)) items.put(o);
        // The search path streams unless asked not to; the type=search query answers one body.
        boolean stream = c.path.equals("/api/music/search") && !"0".equals(c.q("stream"));
        if (!stream) {
            return StubServer.okReply("items", items, "data", items, "page", page, "pageSize", size, "pagesize", size,
                    "total", all.size(), "hasMore", to < all.size(), "source", source);
        }
        // Streamed form: each line is the whole result so far (a growing snapshot), the last
        // marked done.
        StringBuilder out = new StringBuilder();
        int half = items.length() / 2;
        if (half > 0) {
            JSONArray first = new JSONArray();
            for (int i = 0; i < half; i++) first.put(items.opt(i));
            out.append(StubServer.ok("protocol", "resource-search-v1", "done", false, "complete", false,
                    "items", first, "page", page)).append('\n');
        }
        out.append(StubServer.ok("protocol", "resource-search-v1", "done", true, "complete", true,
                "items", items, "page", page, "total", all.size(), "hasMore", to < all.size())).append('\n');
        return StubServer.Reply.text(200, "application/x-ndjson; charset=utf-8", out.toString());
    }

    StubServer.Reply playUrl(StubServer.Call c) {
        Song s = find(c.q("source"), c.q("id").isEmpty() ? c.q("hash") : c.q("id"));
        if (s == null) throw new StubServer.Fail(404, "song_not_found", "歌曲不存在");
        // Playback is a membership benefit; the audiobook sample (first episode) is free.
        if (!(s.source.equals("lanren") && s.albumOrder == 1)) server.accounts.vipUser(c);
        return StubServer.Reply.json(200, playJson(s, normQn(c.q("qn"))));
    }

    /** The song's media file address, in the fixed form the app maps onto this server. */
    public String audioUrl(Song s, String qn) {
        try {
            return "https://203.0.113.10/media/audio/" + s.source + "/" + URLEncoder.encode(s.id, "UTF-8") + "/" + qn
                    + "." + audioExtension(s, qn);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The answer to a play query: where the song's audio of that quality is, and what it is. */
    JSONObject playJson(Song s, String qn) {
        byte[] data = audio(s, qn);
        return StubServer.ok("url", audioUrl(s, qn), "qn", qn, "size", data.length,
                "sha256", StubServer.sha256(data), "type", audioType(s, qn), "durationSec", s.durationSec,
                "source", s.source, "id", s.id);
    }

    public static String audioType(Song s, String qn) {
        String extension = audioExtension(s, qn);
        return extension.equals("flac") ? "audio/flac" : extension.equals("m4a") ? "audio/mp4" : "audio/mpeg";
    }

    /** 喜马拉雅 (xmla) serves its lossy grades as AAC in MP4 (.m4a); the others as MP3; lossless is FLAC. */
    public static String audioExtension(Song s, String qn) {
        return "2".equals(qn) ? "flac" : "xmla".equals(s.source) ? "m4a" : "mp3";
    }

    StubServer.Reply album(StubServer.Call c) {
        String source = c.q("source");
        String id = c.q("id");
        JSONArray items = new JSONArray();
        String name = "";
        for (Song s : songs) {
            if (s.source.equals(source) && s.albumId.equals(id)) {
                items.put(s.json(server.baseUrl));
                name = s.album;
            }
        }
        if (items.length() == 0) throw new StubServer.Fail(404, "album_not_found", "专辑不存在");
        return StubServer.okReply("album", name, "albumId", id, "source", source, "items", items, "data", items,
                "total", items.length());
    }

    static String singerId(Song s) {
        return "s" + StubServer.sha256(s.singer).substring(0, 8);
    }

    JSONObject albumJson(Song s) {
        JSONObject a = new JSONObject();
        AccountApi.put(a, "source", s.source);
        AccountApi.put(a, "api", s.source);
        AccountApi.put(a, "resultType", "album");
        AccountApi.put(a, "id", s.albumId);
        AccountApi.put(a, "albumId", s.albumId);
        AccountApi.put(a, "name", s.album);
        AccountApi.put(a, "album", s.album);
        AccountApi.put(a, "singer", s.singer);
        AccountApi.put(a, "singerId", singerId(s));
        return a;
    }

    /**
     * Site pages: kind artist (sub songs, albums, similar), album (songs), playlist (songs; the
     * site's one playlist per source is "pl-SOURCE-1", all its songs) and user (sub info: the
     * user's songs and albums; playlists: created and liked). The site's one user is "u1".
     */
    StubServer.Reply browse(StubServer.Call c) {
        String source = c.q("source");
        String kind = c.q("kind");
        String sub = c.q("sub").isEmpty() ? "songs" : c.q("sub");
        String id = c.q("id");
        int page = Math.max(1, parseInt(c.q("page"), 1));
        int size = Math.max(1, Math.min(100, parseInt(c.q("pagesize"), 30)));
        List<JSONObject> all = new ArrayList<>();
        LinkedHashMap<String, JSONObject> albums = new LinkedHashMap<>();
        JSONObject extra = new JSONObject();
        for (Song s : songs) {
            if (!s.source.equals(source)) continue;
            boolean hit;
            switch (kind) {
                case "artist": hit = singerId(s).equals(id) || s.singer.equals(id); break;
                case "album": hit = s.albumId.equals(id); break;
                case "playlist": hit = ("pl-" + source + "-1").equals(id); break;
                case "user": hit = "u1".equals(id); break;
                default: throw new StubServer.Fail(400, "bad_kind", "不支持的页面类型");
            }
            if (!hit) {
                if ("artist".equals(kind) && "similar".equals(sub)) {
                    JSONObject a = new JSONObject();
                    AccountApi.put(a, "id", singerId(s));
                    AccountApi.put(a, "name", s.singer);
                    AccountApi.put(a, "source", source);
                    AccountApi.put(a, "resultType", "artist");
                    albums.putIfAbsent(singerId(s), a);
                }
                continue;
            }
            all.add(s.json(server.baseUrl));
            if (!"similar".equals(sub)) albums.putIfAbsent(s.albumId, albumJson(s));
        }
        if ("user".equals(kind) && !all.isEmpty()) {
            JSONObject pl = new JSONObject();
            AccountApi.put(pl, "id", "pl-" + source + "-1");
            AccountApi.put(pl, "name", "我喜欢的音乐");
            AccountApi.put(pl, "source", source);
            AccountApi.put(pl, "resultType", "playlist");
            AccountApi.put(pl, "count", all.size());
            AccountApi.put(extra, "playlists", new JSONArray().put(pl));
            AccountApi.put(extra, "likedPlaylists", new JSONArray());
            AccountApi.put(extra, "nickname", source + "用户");
        }
        List<JSONObject> list = "albums".equals(sub) || "similar".equals(sub) ? new ArrayList<>(albums.values()) : all;
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(list.size(), page * size); i++) data.put(list.get(i));
        JSONObject o = StubServer.ok("source", source, "kind", kind, "sub", sub, "id", id, "page", page,
                "pagesize", size, "total", list.size(), "data", data);
        if ("info".equals(sub)) {
            JSONArray songsArr = new JSONArray();
            for (JSONObject x : all) songsArr.put(x);
            JSONArray albumArr = new JSONArray();
            for (JSONObject x : albums.values()) albumArr.put(x);
            AccountApi.put(o, "songs", songsArr);
            AccountApi.put(o, "albums", albumArr);
        }
        for (String k : extra.keySet()) AccountApi.put(o, k, extra.opt(k));
        return StubServer.Reply.json(200, o);
    }

    /** The artist's songs, newest first (by catalogue order reversed). */
    StubServer.Reply latest(StubServer.Call c) {
        String source = c.q("source");
        String id = c.q("id");
        int page = Math.max(1, parseInt(c.q("page"), 1));
        int size = Math.max(1, parseInt(c.q("pagesize"), 20));
        List<Song> works = new ArrayList<>();
        for (int i = songs.size() - 1; i >= 0; i--) {
            Song s = songs.get(i);
            if (s.source.equals(source) && singerId(s).equals(id)) works.add(s);
        }
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(works.size(), page * size); i++) data.put(works.get(i).json(server.baseUrl));
        return StubServer.okReply("latestWorks", true, "order", "latest", "source", source,
                "kind", c.q("kind").isEmpty() ? "artist" : c.q("kind"), "section", "songs", "id", id,
                "page", page, "pagesize", size, "total", works.size(), "data", data);
    }

    StubServer.Reply lyrics(StubServer.Call c) {
        Song s = find(c.q("source"), c.q("id"));
        if (s == null) throw new StubServer.Fail(404, "song_not_found", "歌曲不存在");
        return StubServer.okReply("lyric", s.lyric, "source", s.source, "id", s.id);
    }

    /** Turns a pasted music link (id or hash in it) into the canonical link of that song. */
    StubServer.Reply share(StubServer.Call c) {
        String url = c.q("url");
        for (Song s : songs) {
            if (s.source.equals("lanren") || !url.toLowerCase(Locale.ROOT).contains(s.id.toLowerCase(Locale.ROOT))) continue;
            String canonical;
            switch (s.source) {
                case "qq": canonical = "https://y.qq.com/n/ryqq/songDetail/" + s.id; break;
                case "kg": canonical = "https://www.kugou.com/song/#hash=" + s.id; break;
                case "xmla": canonical = "https://www.ximalaya.com/sound/" + s.id; break;
                default: canonical = "https://music.163.com/song?id=" + s.id; break;
            }
            return StubServer.okReply("url", canonical, "source", s.source, "id", s.id, "name", s.name);
        }
        throw new StubServer.Fail(404, "share_not_found", "没有识别到分享的歌曲");
    }

    /** Finds the catalogue tone that dominates the recording (Goertzel over each wyy song's tone). */
    StubServer.Reply recognize(StubServer.Call c) {
        byte[] pcm = c.body;
        if (c.bodyText().trim().startsWith("{")) {
            String b64 = c.json().optString("audio", c.json().optString("pcm", ""));
            pcm = java.util.Base64.getDecoder().decode(b64);
        }
        int n = pcm.length / 2;
        if (n < RATE) throw new StubServer.Fail(400, "too_short", "录音太短，请至少录制 1 秒。");
        double energy = 0;
        double[] x = new double[n];
        for (int i = 0; i < n; i++) {
            x[i] = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            energy += x[i] * x[i];
        }
        Song best = null;
        double bestPower = 0;
        if (energy / n > 1000) {
            for (Song s : songs) {
                if (!s.source.equals("wyy")) continue;
                double w = 2 * Math.PI * s.toneHz / RATE;
                double coeff = 2 * Math.cos(w);
                double s1 = 0;
                double s2 = 0;
                for (double v : x) {
                    double s0 = v + coeff * s1 - s2;
                    s2 = s1;
                    s1 = s0;
                }
                double power = s1 * s1 + s2 * s2 - coeff * s1 * s2;
                if (power > bestPower) {
                    bestPower = power;
                    best = s;
                }
            }
            // The tone must carry a real share of the recording's energy to count as a match.
            if (best != null && bestPower / n < energy / 8) best = null;
        }
        JSONArray items = new JSONArray();
        if (best != null) items.put(best.json(server.baseUrl));
        return StubServer.okReply("matched", best != null, "items", items);
    }

    /**
     * The AI song analysis stand-in: a signed-in user's request, answered from the song's
     * catalogue entry (lyrics, album, duration) or, for songs not held here, from the name,
     * singer and album the request carries.
     */
    StubServer.Reply analysis(StubServer.Call c) {
        server.accounts.user(c);
        JSONObject song = c.json().optJSONObject("song");
        if (song == null) song = c.json();
        Song s = find(song.optString("source"), song.optString("id"));
        String name = s != null ? s.name : song.optString("name", "").trim();
        if (name.isEmpty()) throw new StubServer.Fail(400, "bad_song", "歌曲信息不完整");
        String singer = s != null ? s.singer : song.optString("singer", "未知歌手");
        String album = s != null ? s.album : song.optString("album", "");
        StringBuilder text = new StringBuilder("《" + name + "》由" + singer + "演唱");
        if (!album.isEmpty()) text.append("，收录于专辑《").append(album).append("》");
        text.append("。");
        if (s != null) {
            text.append("时长").append(s.durationSec).append("秒，歌词以“")
                    .append(s.lyric.split("\n")[1].replaceAll("\\[[^]]*]", "")).append("”开头，整体平稳舒缓。");
        } else {
            text.append("暂无这首歌的歌词资料，以上仅依据歌曲信息整理。");
        }
        return StubServer.okReply("analysis", text.toString());
    }

    /** The query-style proxy: ?type=NAME&... as the code's CryptoUtil and tasks build it. */
    StubServer.Reply typed(StubServer.Call c) {
        String type = c.q("type");
        String[] fileType = StubServer.match("(wyy|qq|kg|xmla|lanren)_url", type);
        if (fileType != null) {
            // A play query answers where the audio is; download=1 asks for a file to keep, which
            // is the same file here.
            Song s = find(fileType[1], c.q("id").isEmpty() ? c.q("hash") : c.q("id"));
            if (s == null) throw new StubServer.Fail(404, "song_not_found", "歌曲不存在");
            return StubServer.Reply.json(200, playJson(s, normQn(c.q("qn"))));
        }
        if (StubServer.match("(wyy|kg|xmla)_song_qn|qq_song_info", type) != null) {
            String source = type.substring(0, type.indexOf('_'));
            Song s = find(source, c.q("id").isEmpty() ? c.q("hash") : c.q("id"));
            if (s == null) return json(200, "code", 404, "msg", "歌曲不存在");
            JSONArray options = new JSONArray();
            for (String qn : QUALITIES) {
                JSONObject o = new JSONObject();
                AccountApi.put(o, "qn", rawQuality(qn));
                AccountApi.put(o, "name", qualityLabel(qn));
                AccountApi.put(o, "size", String.format(Locale.ROOT, "%.2fMB", audio(s, qn).length / 1048576.0));
                AccountApi.put(o, "isvip", !"0".equals(qn));
                if ("kg".equals(source)) AccountApi.put(o, "hash", s.id);
                options.put(o);
            }
            // Each site nests its list its own way: qq under data[0].qn, kg as data[0].
            Object data = options;
            if ("qq".equals(source)) data = new JSONArray().put(new JSONObject(Map.of("qn", options)));
            if ("kg".equals(source)) data = new JSONArray().put(options);
            return json(200, "code", 200, "data", data, "name", s.name, "singer", s.singer);
        }
        Map<String, String> q = new LinkedHashMap<>(c.query);
        int page = Math.max(1, parseInt(c.q("page"), 1));
        int size = Math.max(1, Math.min(100, parseInt(c.q("pagesize"), 30)));
        switch (type) {
            case "search":
                q.put("q", c.q("keyword"));
                q.put("type", c.q("kind").isEmpty() ? "song" : c.q("kind"));
                q.put("pageSize", String.valueOf(size));
                q.remove("stream");
                return search(c.withQuery(q));
            case "artist_search": {
                List<JSONObject> all = new ArrayList<>();
                for (Song s : songs) {
                    if (s.source.equals(c.q("source")) && !c.q("keyword").trim().isEmpty() && s.singer.contains(c.q("keyword").trim())) {
                        all.add(s.json(server.baseUrl));
                    }
                }
                return pageReply(all, page, size, "source", c.q("source"));
            }
            case "list":
                if ("playlist".equals(c.q("kind")) || c.q("id").startsWith("pl-")) {
                    q.put("kind", "playlist");
                    q.put("sub", "songs");
                    return browse(c.withQuery(q));
                }
                return album(c);
            case "category": {
                // The audiobook shelf: every album of the spoken-word source, whatever the filter.
                LinkedHashMap<String, JSONObject> albums = new LinkedHashMap<>();
                for (Song s : songs) if (s.source.equals("lanren")) albums.putIfAbsent(s.albumId, albumJson(s));
                List<JSONObject> all = new ArrayList<>(albums.values());
                if ("name".equals(c.q("sort"))) all.sort((x, y) -> x.optString("name").compareTo(y.optString("name")));
                return pageReply(all, page, size, "id", c.q("id"));
            }
            case "section":
                return latest(c);
            case "user": case "artist": case "album": case "playlist":
                q.put("kind", type);
                q.put("sub", c.q("section"));
                return browse(c.withQuery(q));
            case "lyric":
                return lyrics(c);
            case "lanren_detail": {
                for (Song s : songs) {
                    if (s.source.equals("lanren") && (s.albumId.equals(c.q("id")) || s.id.equals(c.q("id")))) {
                        JSONObject d = new JSONObject();
                        AccountApi.put(d, "name", s.album);
                        AccountApi.put(d, "singer", s.singer);
                        AccountApi.put(d, "description", "《" + s.album + "》有声版，共5集，" + s.singer + "原著。");
                        return json(200, "code", 200, "data", d);
                    }
                }
                return json(200, "code", 404, "msg", "作品不存在");
            }
            case "fanqie_categories": {
                JSONArray data = new JSONArray();
                String[] names = {"科幻", "都市", "历史"};
                for (int i = 0; i < names.length; i++) {
                    JSONObject o = new JSONObject();
                    AccountApi.put(o, "id", String.valueOf(100 + i));
                    AccountApi.put(o, "name", names[i]);
                    AccountApi.put(o, "tab", c.q("tab"));
                    data.put(o);
                }
                return json(200, "code", 200, "data", data);
            }
            default:
                break;
        }
        if (type.contains("_login_")) return siteLogin(c, type);
        throw new StubServer.Fail(400, "unknown_type", "不支持的类型：" + type);
    }

    /**
     * Music-site sign-in stand-ins: a QR code is issued and checks stay waiting until a test
     * confirms it (confirmQr, what the scanning phone does); the phone-code flows send a code
     * (readable through StubServer.lastSmsCode with the key "site:"+phone) and log in with it.
     */
    StubServer.Reply siteLogin(StubServer.Call c, String type) {
        String site = type.substring(0, type.indexOf('_'));
        if (type.contains("_qr_create")) {
            String key = StubServer.sha256(type + System.nanoTime()).substring(0, 32);
            siteLogins.put(key, "waiting");
            lastQrKey = key;
            JSONObject d = new JSONObject();
            for (String k : new String[]{"qrcode", "key", "qrsig", "qrid", "id"}) AccountApi.put(d, k, key);
            AccountApi.put(d, "url", server.baseUrl + "/qr/" + site + "/" + key);
            AccountApi.put(d, "qrcode_img", server.baseUrl + "/qr/" + site + "/" + key);
            return json(200, "code", 200, "data", d);
        }
        if (type.contains("_qr_check")) {
            String key = !c.q("qrcode").isEmpty() ? c.q("qrcode") : !c.q("qrsig").isEmpty() ? c.q("qrsig") : c.q("id");
            String state = siteLogins.get(key);
            if (state == null) return json(200, "code", 800, "status", 0, "msg", "二维码已失效");
            if (!state.startsWith("confirmed:")) return json(200, "code", 801, "status", 1, "msg", "等待扫码");
            // A confirmed code signs in once.
            siteLogins.remove(key);
            return loggedIn(site, state.substring("confirmed:".length()), true);
        }
        String phone = !c.q("mobile").isEmpty() ? c.q("mobile") : c.q("phone");
        if (type.contains("_sendcode")) {
            if (!AccountApi.validPhone(phone)) return json(200, "code", 400, "msg", "手机号格式不正确");
            String code = server.accounts.newCode();
            server.accounts.smsCodes.put("site:" + phone, code);
            return json(200, "code", 200, "msg", "验证码已发送");
        }
        String code = !c.q("captcha").isEmpty() ? c.q("captcha") : c.q("code");
        String expected = server.accounts.smsCodes.get("site:" + phone);
        if (expected == null || !expected.equals(code)) return json(200, "code", 503, "msg", "验证码错误");
        server.accounts.smsCodes.remove("site:" + phone);
        return loggedIn(site, phone, false);
    }

    /**
     * A sign-in service's answer for the site account of phone (its id and nickname follow from
     * the number): the account's cookie and data; 酷狗 names the account by data.userid and
     * data.token instead (CryptoUtil.buildKgCookie), and tells a confirmed QR code by data.status 4.
     */
    StubServer.Reply loggedIn(String site, String phone, boolean qr) {
        String uid = String.valueOf(Math.abs(phone.hashCode()));
        JSONObject data = new JSONObject(Map.of("uid", uid, "nickname", "用户" + phone.substring(7)));
        if ("kg".equals(site)) {
            AccountApi.put(data, "userid", uid);
            AccountApi.put(data, "token", StubServer.sha256(site + phone).substring(0, 40));
            if (qr) AccountApi.put(data, "status", 4);
            return json(200, "status", 1, "data", data);
        }
        return json(200, "code", 200, "cookie", site.toUpperCase(Locale.ROOT) + "_U=" + StubServer.sha256(site + phone).substring(0, 40)
                + "; userid=" + uid, "data", data);
    }

    /**
     * What the phone of the site account of phone does with the QR code on the screen (the one
     * issued last): scans and confirms it. False when no code is waiting.
     */
    public boolean confirmQr(String phone) {
        String key = lastQrKey;
        return key != null && siteLogins.replace(key, "waiting", "confirmed:" + phone);
    }

    /**
     * QQ's login page: it only matters for the pt_login_sig cookie it sets, which the state
     * queries must carry back (as login_sig) for the page's session.
     */
    StubServer.Reply qqLoginPage(StubServer.Call c) {
        if (c.q("appid").isEmpty()) throw new StubServer.Fail(400, "bad_appid", "缺少 appid");
        String sig = StubServer.sha256("pt_login_sig/" + c.q("appid") + "/" + System.nanoTime()).substring(0, 48);
        siteLogins.put("sig:" + sig, "issued");
        StubServer.Reply r = StubServer.Reply.text(200, "text/html; charset=utf-8",
                "<!DOCTYPE html><html><head><title>QQ帐号安全登录</title></head><body>appid " + c.q("appid") + "</body></html>");
        r.headers.put("Set-Cookie", "pt_login_sig=" + sig + "; Path=/");
        return r;
    }

    /**
     * QQ's QR code picture: a new code (a PNG, as qrPicture draws them) whose state key comes
     * back as the qrsig cookie; nobody scans it here, so its state stays waiting.
     */
    StubServer.Reply qqQrShow(StubServer.Call c) {
        if (c.q("appid").isEmpty()) throw new StubServer.Fail(400, "bad_appid", "缺少 appid");
        String key = StubServer.sha256("ptqrshow/" + c.q("appid") + "/" + c.q("t") + "/" + System.nanoTime()).substring(0, 32);
        siteLogins.put(key, "waiting");
        lastQrKey = key;
        StubServer.Reply png = new StubServer.Reply();
        png.type = "image/png";
        png.body = qrPicture("https://xui.ptlogin2.qq.com/ssl/ptqrshow?qrsig=" + key);
        png.headers.put("Set-Cookie", "qrsig=" + key + "; Path=/");
        return png;
    }

    /**
     * QQ's QR state query, answered as its ptuiCB('code','0','url','0','message','nickname')
     * script: 66 while the code waits; 65 for a code this server did not issue or whose
     * ptqrtoken (the 33-hash of the qrsig cookie) or login_sig (the page's cookie) does not match.
     */
    StubServer.Reply qqQrState(StubServer.Call c) {
        String qrsig = cookie(c, "qrsig");
        String sig = cookie(c, "pt_login_sig");
        int hash = 0;
        for (int i = 0; i < qrsig.length(); i++) hash += (hash << 5) + qrsig.charAt(i);
        String state = qrsig.isEmpty() ? null : siteLogins.get(qrsig);
        boolean valid = state != null && siteLogins.containsKey("sig:" + sig)
                && sig.equals(c.q("login_sig")) && String.valueOf(hash & Integer.MAX_VALUE).equals(c.q("ptqrtoken"));
        String script = !valid ? "ptuiCB('65','0','','0','二维码已失效。', '')"
                : !state.startsWith("confirmed:") ? "ptuiCB('66','0','','0','二维码未失效。', '')"
                : "ptuiCB('0','0','https://ssl.ptlogin2.graph.qq.com/check_sig?pttype=1&ptsigx=" + qrsig
                        + "&s_url=https%3A%2F%2Fgraph.qq.com%2Foauth2.0%2Flogin_jump','0','登录成功！', '用户"
                        + state.substring(state.length() - 4) + "')";
        return StubServer.Reply.text(200, "application/javascript; charset=utf-8", script);
    }

    /**
     * QQ's check_sig: a confirmed code's ptsigx signs the account in on graph.qq.com (the p_skey
     * cookie, whose hash the authorize form sends back as g_tk). It stays answerable: a poll whose
     * later step failed asks check_sig again (QqMusicLogin.pollQrLogin keeps the check_sig URL).
     */
    StubServer.Reply qqCheckSig(StubServer.Call c) {
        String state = siteLogins.get(c.q("ptsigx"));
        if (state == null || !state.startsWith("confirmed:")) throw new StubServer.Fail(403, "bad_sig", "登录签名无效");
        String pskey = StubServer.sha256("p_skey/" + c.q("ptsigx")).substring(0, 44);
        siteLogins.put("pskey:" + pskey, state.substring("confirmed:".length()));
        StubServer.Reply r = StubServer.Reply.text(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><body></body></html>");
        r.headers.put("Set-Cookie", "p_skey=" + pskey + "; Domain=graph.qq.com; Path=/");
        return r;
    }

    /**
     * QQ's OAuth authorize for QQ 音乐: with the p_skey of a signed-in account and its g_tk (the
     * 33-hash of p_skey from 5381), a 302 to redirect_uri carrying a code for that account.
     */
    StubServer.Reply qqAuthorize(StubServer.Call c) {
        String pskey = cookie(c, "p_skey");
        String phone = siteLogins.get("pskey:" + pskey);
        int gtk = 5381;
        for (int i = 0; i < pskey.length(); i++) gtk += (gtk << 5) + pskey.charAt(i);
        JSONObject form = c.json();
        if (phone == null || !String.valueOf(gtk & Integer.MAX_VALUE).equals(form.optString("g_tk"))
                || !form.optString("redirect_uri").startsWith("https://y.qq.com/portal/wx_redirect.html")) {
            throw new StubServer.Fail(403, "not_signed_in", "QQ 未登录");
        }
        String code = StubServer.sha256("code/" + pskey + "/" + System.nanoTime()).substring(0, 32).toUpperCase(Locale.ROOT);
        siteLogins.put("code:" + code, phone);
        StubServer.Reply r = StubServer.Reply.text(302, "text/html; charset=utf-8", "");
        r.headers.put("Location", form.optString("redirect_uri") + "&code=" + code + "&state=" + form.optString("state"));
        return r;
    }

    /**
     * QQ 音乐's QQConnectLogin.LoginServer.QQLogin: an authorize code becomes the
     * account's music key and number (str_musicid); an unknown code is refused (code 1000). The
     * code stays answerable, as a failed exchange is retried with the same code.
     */
    StubServer.Reply qqMusicLogin(StubServer.Call c) {
        JSONObject request = c.json().optJSONObject("req_0");
        String code = request == null || request.optJSONObject("param") == null ? "" : request.optJSONObject("param").optString("code");
        String phone = code.isEmpty() ? null : siteLogins.get("code:" + code);
        if (phone == null) return json(200, "code", 0, "req_0", new JSONObject(Map.of("code", 1000)));
        JSONObject data = new JSONObject();
        AccountApi.put(data, "musickey", "Q_H_L_" + StubServer.sha256("qq" + phone).substring(0, 40));
        AccountApi.put(data, "str_musicid", String.valueOf(Math.abs(phone.hashCode())));
        AccountApi.put(data, "encryptUin", StubServer.sha256("euin" + phone).substring(0, 16));
        return json(200, "code", 0, "req_0", new JSONObject(Map.of("code", 0, "data", data)));
    }

    /** One cookie of the request's Cookie header, "" when absent. */
    static String cookie(StubServer.Call c, String name) {
        for (String part : c.header("Cookie").split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).trim().equals(name)) return part.substring(eq + 1).trim();
        }
        return "";
    }

    /**
     * The picture of a login QR code as a PNG: 25 x 25 modules of 8 px with the three finder
     * squares, the other modules taken from the SHA-256 of the address it stands for. It stands
     * in for the sign-in service's code image (nobody scans it here), so each code looks different.
     */
    static byte[] qrPicture(String address) {
        int modules = 25, scale = 8, quiet = 4, side = (modules + 2 * quiet) * scale;
        byte[] bits = StubServer.sha256(address).getBytes(StandardCharsets.US_ASCII);
        boolean[][] dark = new boolean[modules][modules];
        for (int y = 0; y < modules; y++) {
            for (int x = 0; x < modules; x++) dark[y][x] = ((bits[(y * modules + x) % bits.length] >> ((x + y) % 4)) & 1) == 1;
        }
        for (int[] corner : new int[][]{{0, 0}, {0, modules - 7}, {modules - 7, 0}}) {
            for (int y = 0; y < 7; y++) {
                for (int x = 0; x < 7; x++) {
                    int ring = Math.min(Math.min(x, y), Math.min(6 - x, 6 - y));
                    dark[corner[0] + y][corner[1] + x] = ring != 1;
                }
            }
        }
        // Grayscale, 8 bits: each row is a filter byte (0) then one byte a pixel.
        java.io.ByteArrayOutputStream raw = new java.io.ByteArrayOutputStream();
        for (int py = 0; py < side; py++) {
            raw.write(0);
            for (int px = 0; px < side; px++) {
                int mx = px / scale - quiet, my = py / scale - quiet;
                boolean on = mx >= 0 && my >= 0 && mx < modules && my < modules && dark[my][mx];
                raw.write(on ? 0 : 255);
            }
        }
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(13);
            header.putInt(side).putInt(side).put((byte) 8).put((byte) 0).put((byte) 0).put((byte) 0).put((byte) 0);
            pngChunk(out, "IHDR", header.array());
            java.io.ByteArrayOutputStream packed = new java.io.ByteArrayOutputStream();
            try (java.util.zip.DeflaterOutputStream z = new java.util.zip.DeflaterOutputStream(packed)) {
                z.write(raw.toByteArray());
            }
            pngChunk(out, "IDAT", packed.toByteArray());
            pngChunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void pngChunk(java.io.ByteArrayOutputStream out, String type, byte[] data) throws java.io.IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(name);
        out.write(data);
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(name);
        crc.update(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** One page of a list as {ok,data,items,total,page,pagesize} plus the given pairs. */
    static StubServer.Reply pageReply(List<JSONObject> all, int page, int size, Object... extra) {
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) data.put(all.get(i));
        JSONObject o = StubServer.ok("data", data, "items", data, "total", all.size(), "page", page, "pagesize", size);
        for (int i = 0; i + 1 < extra.length; i += 2) AccountApi.put(o, (String) extra[i], extra[i + 1]);
        return StubServer.Reply.json(200, o);
    }

    static String normQn(String raw) {
        String qn = raw.isEmpty() ? "0" : "128".equals(raw) ? "0" : "320".equals(raw) ? "1" : "flac".equals(raw) ? "2" : raw;
        if (!java.util.Arrays.asList(QUALITIES).contains(qn)) throw new StubServer.Fail(400, "bad_quality", "音质无效");
        return qn;
    }

    static StubServer.Reply json(int status, Object... pairs) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < pairs.length; i += 2) AccountApi.put(o, (String) pairs[i], pairs[i + 1]);
        return StubServer.Reply.json(status, o);
    }

    static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * The song's audio for a quality: MPEG-1 Layer III at 128 kbit/s (0) or 320 kbit/s (1), or
     * 16-bit 44.1 kHz FLAC (2), as long as the song. MP3 frames carry silence and the song's own
     * deterministic bytes as ancillary data, so every file differs and has a true size and hash.
     */
    public byte[] audio(Song s, String qn) {
        return audioCache.computeIfAbsent(s.source + "/" + s.id + "/" + qn, k -> {
            if ("2".equals(qn)) return flac(s.durationSec * 44100L);
            if ("xmla".equals(s.source)) return m4a("1".equals(qn) ? 320 : 128, s.durationSec, s.source + "/" + s.id);
            return mp3("1".equals(qn) ? 320 : 128, s.durationSec, s.source + "/" + s.id);
        });
    }

    /**
     * An M4A file (MP4 with one AAC-LC track, 44.1 kHz stereo) of the given length and bit rate:
     * ftyp, moov (mvhd, trak: tkhd, mdia: mdhd, hdlr soun, minf: smhd, dinf, stbl: stsd mp4a+esds,
     * stts, stsc, stsz, stco) and mdat. The tables and durations are true; the samples are the
     * song's deterministic bytes, not encoded sound (nothing here decodes audio).
     */
    public static byte[] m4a(int kbps, int seconds, String seed) {
        int frames = (int) Math.ceil(seconds * 44100.0 / 1024);
        int frameBytes = kbps * 1000 / 8 * 1024 / 44100;
        long units = frames * 1024L;
        byte[] ftyp = box("ftyp", "M4A ".getBytes(StandardCharsets.US_ASCII), u32(0), "M4A mp42isom".getBytes(StandardCharsets.US_ASCII));
        // ES descriptor: track 1, AAC (0x40), audio stream, AudioSpecificConfig LC / 44.1 kHz / 2 ch.
        byte[] esds = box("esds", u32(0), new byte[]{3, 25, 0, 1, 0, 4, 17, 0x40, 0x15, 0, 0, 0},
                u32(kbps * 1000), u32(kbps * 1000), new byte[]{5, 2, 0x12, 0x10, 6, 1, 2});
        byte[] mp4a = box("mp4a", new byte[6], new byte[]{0, 1}, new byte[8], new byte[]{0, 2, 0, 16, 0, 0, 0, 0},
                u32(44100 << 16), esds);
        byte[] stbl = box("stbl", box("stsd", u32(0), u32(1), mp4a), box("stts", u32(0), u32(1), u32(frames), u32(1024)),
                box("stsc", u32(0), u32(1), u32(1), u32(frames), u32(1)), box("stsz", u32(0), u32(frameBytes), u32(frames)),
                box("stco", u32(0), u32(1), u32(0)));
        byte[] minf = box("minf", box("smhd", u32(0), u32(0)),
                box("dinf", box("dref", u32(0), u32(1), box("url ", u32(1)))), stbl);
        byte[] mdia = box("mdia", box("mdhd", u32(0), u32(0), u32(0), u32(44100), u32((int) units), new byte[]{0x55, (byte) 0xc4, 0, 0}),
                box("hdlr", u32(0), u32(0), "soun".getBytes(StandardCharsets.US_ASCII), new byte[12], "SoundHandler\0".getBytes(StandardCharsets.US_ASCII)),
                minf);
        int ms = (int) (units * 1000 / 44100);
        byte[] trak = box("trak", box("tkhd", u32(7), u32(0), u32(0), u32(1), u32(0), u32(ms), new byte[8],
                new byte[]{0, 0, 0, 0, 1, 0, 0, 0}, MATRIX, u32(0), u32(0)), mdia);
        byte[] moov = box("moov", box("mvhd", u32(0), u32(0), u32(0), u32(1000), u32(ms), u32(0x10000), new byte[]{1, 0},
                new byte[10], MATRIX, new byte[24], u32(2)), trak);
        byte[] fill = StubServer.bytes("m4a/" + seed, frameBytes);
        byte[] samples = new byte[frames * frameBytes];
        for (int f = 0; f < frames; f++) System.arraycopy(fill, 0, samples, f * frameBytes, frameBytes);
        // The one chunk starts right after mdat's header. stco is the last box of moov (each box
        // on its path is its parent's last), so its offset is moov's last four bytes.
        System.arraycopy(u32(ftyp.length + moov.length + 8), 0, moov, moov.length - 4, 4);
        byte[] mdat = box("mdat", samples);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ftyp, 0, ftyp.length);
        out.write(moov, 0, moov.length);
        out.write(mdat, 0, mdat.length);
        return out.toByteArray();
    }

    // The identity transformation of tkhd and mvhd.
    static final byte[] MATRIX = {0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x40, 0, 0, 0};

    /** An MP4 box: 32-bit size, four-letter type, then the parts. */
    static byte[] box(String type, byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size = 8;
        for (byte[] part : parts) size += part.length;
        byte[] head = u32(size);
        out.write(head, 0, 4);
        out.write(type.getBytes(StandardCharsets.US_ASCII), 0, 4);
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    static byte[] u32(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    /** Silent MPEG-1 Layer III frames at 44.1 kHz stereo; bytes after the side info are ancillary. */
    public static byte[] mp3(int kbps, int seconds, String seed) {
        // The header's bitrate index (MPEG-1 Layer III table) is the rate the frames are sized for.
        int index = java.util.Arrays.binarySearch(new int[]{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}, kbps);
        int frameBytes = 144 * kbps * 1000 / 44100;
        int frames = (int) Math.ceil(seconds * 44100.0 / 1152);
        byte[] fill = StubServer.bytes("mp3/" + seed, frameBytes);
        ByteArrayOutputStream out = new ByteArrayOutputStream(frames * frameBytes);
        for (int f = 0; f < frames; f++) {
            byte[] frame = new byte[frameBytes];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) (index << 4);
            frame[3] = 0;
            // 32 bytes of zero side info: main_data_begin 0 and empty granules, i.e. silence.
            System.arraycopy(fill, 36, frame, 36, frameBytes - 36);
            out.write(frame, 0, frameBytes);
        }
        return out.toByteArray();
    }

    /** A silent mono 16-bit 44.1 kHz FLAC stream of constant subframes in blocks of 4096. */
    public static byte[] flac(long samples) {
        long blocks = (samples + 4095) / 4096;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('f');
        out.write('L');
        out.write('a');
        out.write('C');
        byte[] info = new byte[38];
        info[0] = (byte) 0x80; // last metadata block, STREAMINFO
        info[3] = 34;
        info[4] = 0x10; // min block 4096
        info[6] = 0x10; // max block 4096
        long total = blocks * 4096;
        // sample rate (20) | channels-1 (3) | bits-1 (5) | total samples (36)
        long packed = (44100L << 44) | (0L << 41) | (15L << 36) | total;
        for (int i = 0; i < 8; i++) info[14 + i] = (byte) (packed >>> (56 - 8 * i));
        out.write(info, 0, info.length);
        for (long n = 0; n < blocks; n++) {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(0xFF);
            frame.write(0xF8);
            frame.write(0xC9); // block 4096, 44.1 kHz
            frame.write(0x08); // mono, 16 bit
            byte[] num = utf8Number(n);
            frame.write(num, 0, num.length);
            frame.write(crc8(frame.toByteArray()));
            frame.write(0x00); // CONSTANT subframe
            frame.write(0x00);
            frame.write(0x00);
            int crc = crc16(frame.toByteArray());
            frame.write(crc >> 8);
            frame.write(crc & 0xff);
            byte[] f = frame.toByteArray();
            out.write(f, 0, f.length);
        }
        return out.toByteArray();
    }

    static byte[] utf8Number(long n) {
        if (n < 0x80) return new byte[]{(byte) n};
        if (n < 0x800) return new byte[]{(byte) (0xC0 | (n >> 6)), (byte) (0x80 | (n & 0x3F))};
        return new byte[]{(byte) (0xE0 | (n >> 12)), (byte) (0x80 | ((n >> 6) & 0x3F)), (byte) (0x80 | (n & 0x3F))};
    }

    static int crc8(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= b & 0xff;
            for (int i = 0; i < 8; i++) crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xff : (crc << 1) & 0xff;
        }
        return crc;
    }

    static int crc16(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xff) << 8;
            for (int i = 0; i < 8; i++) crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x8005) & 0xffff : (crc << 1) & 0xffff;
        }
        return crc;
    }

    static void writeWavHeader(ByteArrayOutputStream out, int dataBytes) {
        byte[] h = new byte[44];
        java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(h).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        bb.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataBytes).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        bb.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16);
        bb.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataBytes);
        out.write(h, 0, 44);
    }

    // ---- video ----

    Video findVideo(String source, String url) {
        for (Video v : videos) if (v.source.equals(source) && (v.pageUrl.equals(url) || v.id.equals(url))) return v;
        return null;
    }

    String detailUrl(Video v) {
        try {
            return "https://203.0.113.10/media_api/public/index.php/api/video/detail?source=" + v.source
                    + "&url=" + URLEncoder.encode(v.pageUrl, "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String categoryTitle(String slug) {
        switch (slug) {
            case "documentary": return "纪录片";
            case "education": return "教育";
            case "tv": return "电视剧";
            case "real-drama": return "真人短剧";
            default: return slug;
        }
    }

    /** catalog=index lists the source's categories; path=/category/X lists that category's videos. */
    StubServer.Reply videoParse(StubServer.Call c) {
        String source = c.q("source");
        boolean known = false;
        for (Video v : videos) known |= v.source.equals(source);
        if (!known) throw new StubServer.Fail(404, "unknown_source", "不支持的视频来源");
        String path = c.q("path");
        if (path.isEmpty() || "index".equals(c.q("catalog"))) {
            JSONArray entries = new JSONArray();
            LinkedHashMap<String, String> cats = new LinkedHashMap<>();
            for (Video v : videos) if (v.source.equals(source)) cats.put(v.category, v.category);
            for (String cat : cats.keySet()) {
                JSONObject e = new JSONObject();
                AccountApi.put(e, "title", categoryTitle(cat));
                AccountApi.put(e, "path", "/category/" + cat);
                entries.put(e);
            }
            return StubServer.okReply("videoSource", source, "title", "分类", "entries", entries);
        }
        String cat = path.replaceFirst("^/category/?", "");
        JSONArray items = new JSONArray();
        for (Video v : videos) {
            if (!v.source.equals(source) || !(cat.isEmpty() || v.category.equals(cat))) continue;
            JSONObject o = new JSONObject();
            AccountApi.put(o, "title", v.title);
            AccountApi.put(o, "detailUrl", detailUrl(v));
            AccountApi.put(o, "episodes", v.episodes);
            items.put(o);
        }
        return StubServer.okReply("videoSource", source, "title", categoryTitle(cat), "items", items, "entries", items, "hasNext", false);
    }

    StubServer.Reply videoDetail(StubServer.Call c) {
        Video v = findVideo(c.q("source"), c.q("url"));
        if (v == null) throw new StubServer.Fail(404, "video_not_found", "没有找到这个视频");
        JSONArray eps = new JSONArray();
        for (int i = 1; i <= v.episodes; i++) {
            JSONObject e = new JSONObject();
            AccountApi.put(e, "index", i);
            AccountApi.put(e, "title", "第" + i + "集");
            try {
                AccountApi.put(e, "url", "https://203.0.113.10/media_api/public/index.php/api/video/play?source=" + v.source
                        + "&url=" + URLEncoder.encode(v.pageUrl, "UTF-8") + "&ep=" + i);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
            eps.put(e);
        }
        // One line (play source) holding every episode; the app's Source list reads "sources".
        JSONObject line = new JSONObject();
        AccountApi.put(line, "name", "线路1");
        AccountApi.put(line, "episodes", eps);
        return StubServer.okReply("title", v.title, "source", v.source, "url", v.pageUrl, "detailUrl", detailUrl(v),
                "episodes", eps, "items", eps, "sources", new JSONArray().put(line), "hasNext", false, "page", 1);
    }

    StubServer.Reply videoPlay(StubServer.Call c) {
        Video v = findVideo(c.q("source"), c.q("url"));
        if (v == null) throw new StubServer.Fail(404, "video_not_found", "没有找到这个视频");
        int ep = parseInt(c.q("ep"), 1);
        if (ep < 1 || ep > v.episodes) throw new StubServer.Fail(404, "episode_not_found", "没有这一集");
        if (v.progressive) {
            String file = "https://203.0.113.10/jalnevia_media/index.php/file/" + v.id + "/" + ep + ".mp4";
            return StubServer.okReply("url", file, "type", "mp4", "title", v.title + " 第" + ep + "集", "episode", ep);
        }
        String url = "https://203.0.113.10/jalnevia_media/index.php/video.m3u8?id=" + v.id + "&ep=" + ep;
        return StubServer.okReply("url", url, "type", "hls", "title", v.title + " 第" + ep + "集", "episode", ep);
    }

    /** How long a progressive video's episode file is: 4 s more each episode, so each has its own length. */
    static int videoFileSeconds(int ep) {
        return 16 + 4 * ep;
    }

    /**
     * The MP4 file of a progressive video's episode (videoFileSeconds long, 25 frames a second of
     * 320x240 AVC): ftyp (isom), moov (mvhd, trak: tkhd, mdia: mdhd, hdlr vide, minf: vmhd, dinf,
     * stbl: stsd avc1, stts, stsc, stsz, stco) and mdat. The tables and durations are true; the
     * frames are the episode's own deterministic bytes, not encoded video (nothing here decodes it).
     */
    public static byte[] videoFile(Video v, int ep) {
        int seconds = videoFileSeconds(ep);
        int frames = seconds * 25;
        int frameBytes = 160;
        byte[] ftyp = box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII), u32(0x200), "isomiso2avc1mp41".getBytes(StandardCharsets.US_ASCII));
        // Visual sample entry: data reference 1, 320x240 at 72 dpi, one frame a sample, depth 24.
        byte[] avc1 = box("avc1", new byte[6], new byte[]{0, 1}, new byte[16], new byte[]{1, 0x40, 0, (byte) 0xf0},
                u32(0x480000), u32(0x480000), u32(0), new byte[]{0, 1}, new byte[32], new byte[]{0, 0x18, -1, -1});
        byte[] stbl = box("stbl", box("stsd", u32(0), u32(1), avc1), box("stts", u32(0), u32(1), u32(frames), u32(1)),
                box("stsc", u32(0), u32(1), u32(1), u32(frames), u32(1)), box("stsz", u32(0), u32(frameBytes), u32(frames)),
                box("stco", u32(0), u32(1), u32(0)));
        byte[] minf = box("minf", box("vmhd", u32(1), new byte[8]),
                box("dinf", box("dref", u32(0), u32(1), box("url ", u32(1)))), stbl);
        byte[] mdia = box("mdia", box("mdhd", u32(0), u32(0), u32(0), u32(25), u32(frames), new byte[]{0x55, (byte) 0xc4, 0, 0}),
                box("hdlr", u32(0), u32(0), "vide".getBytes(StandardCharsets.US_ASCII), new byte[12], "VideoHandler\0".getBytes(StandardCharsets.US_ASCII)),
                minf);
        byte[] trak = box("trak", box("tkhd", u32(7), u32(0), u32(0), u32(1), u32(0), u32(seconds * 1000), new byte[16],
                MATRIX, u32(320 << 16), u32(240 << 16)), mdia);
        byte[] moov = box("moov", box("mvhd", u32(0), u32(0), u32(0), u32(1000), u32(seconds * 1000), u32(0x10000), new byte[]{1, 0},
                new byte[10], MATRIX, new byte[24], u32(2)), trak);
        // The one chunk starts right after mdat's header; stco's offset is moov's last four bytes, as in m4a.
        System.arraycopy(u32(ftyp.length + moov.length + 8), 0, moov, moov.length - 4, 4);
        byte[] mdat = box("mdat", StubServer.bytes("mp4/" + v.id + "/" + ep, frames * frameBytes));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ftyp, 0, ftyp.length);
        out.write(moov, 0, moov.length);
        out.write(mdat, 0, mdat.length);
        return out.toByteArray();
    }

    /** Results a page of B站's search (the site's is 20); a test may lower it to see several pages. */
    public volatile int biliPageSize = 20;

    /**
     * B站's search over the bili videos: those whose title holds the keyword (ASCII case ignored),
     * in catalogue order, with the keyword marked as the site marks it. The 番剧 and 影视 groups
     * are always present and empty (the catalogue has none). A page past the last is empty.
     */
    StubServer.Reply biliSearch(StubServer.Call c) {
        String keyword = c.q("keyword").trim();
        if (keyword.isEmpty()) return json(200, "code", -400, "message", "请求错误", "ttl", 1);
        int page = Math.max(1, parseInt(c.q("page"), 1));
        int size = Math.max(1, biliPageSize);
        List<Video> found = new ArrayList<>();
        for (Video v : videos) {
            if (v.source.equals("bili") && v.title.toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT))) found.add(v);
        }
        int pages = (found.size() + size - 1) / size;
        JSONArray hits = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(found.size(), page * size); i++) {
            Video v = found.get(i);
            JSONObject o = new JSONObject();
            AccountApi.put(o, "type", "video");
            AccountApi.put(o, "bvid", v.pageUrl.substring(v.pageUrl.lastIndexOf('/') + 1));
            int at = v.title.toLowerCase(Locale.ROOT).indexOf(keyword.toLowerCase(Locale.ROOT));
            AccountApi.put(o, "title", v.title.substring(0, at) + "<em class=\"keyword\">"
                    + v.title.substring(at, at + keyword.length()) + "</em>" + v.title.substring(at + keyword.length()));
            AccountApi.put(o, "arcurl", v.pageUrl.replace("https://", "http://"));
            hits.put(o);
        }
        JSONObject pageinfo = new JSONObject();
        for (String type : new String[]{"video", "media_bangumi", "media_ft"}) {
            int count = type.equals("video") ? found.size() : 0;
            JSONObject info = new JSONObject();
            AccountApi.put(info, "numResults", count);
            AccountApi.put(info, "total", count);
            AccountApi.put(info, "pages", type.equals("video") ? pages : 0);
            AccountApi.put(pageinfo, type, info);
        }
        JSONArray result = new JSONArray();
        for (String type : new String[]{"video", "media_bangumi", "media_ft"}) {
            JSONObject group = new JSONObject();
            AccountApi.put(group, "result_type", type);
            AccountApi.put(group, "data", type.equals("video") ? hits : new JSONArray());
            result.put(group);
        }
        JSONObject data = new JSONObject();
        AccountApi.put(data, "seid", StubServer.sha256(keyword + "/" + page).substring(0, 19));
        AccountApi.put(data, "page", page);
        AccountApi.put(data, "pagesize", size);
        AccountApi.put(data, "numResults", found.size());
        AccountApi.put(data, "numPages", pages);
        AccountApi.put(data, "pageinfo", pageinfo);
        AccountApi.put(data, "result", result);
        return json(200, "code", 0, "message", "0", "ttl", 1, "data", data);
    }

    /** The plain bytes of segment i of an HLS episode (not encoded video; nothing here decodes it). */
    public static byte[] segment(String id, int ep, int i) {
        return StubServer.bytes("seg/" + id + "/" + ep + "/" + i, 188 * 64);
    }

    /** The AES-128 key of an encrypted video's episode. */
    public static byte[] segmentKey(String id, int ep) {
        return StubServer.bytes("key/" + id + "/" + ep, 16);
    }

    /** A segment as an encrypted playlist serves it: AES/CBC/PKCS5Padding, IV = the sequence number (the tag names none). */
    static byte[] encrypted(byte[] plain, byte[] key, long sequence) {
        try {
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"),
                    new javax.crypto.spec.IvParameterSpec(java.nio.ByteBuffer.allocate(16).putLong(8, sequence).array()));
            return cipher.doFinal(plain);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** How many 4-second segments an episode's HLS playlist has. */
    static final int HLS_SEGMENTS = 6;

    /** A VOD HLS playlist of HLS_SEGMENTS 4-second segments for ?id=&ep= (an encrypted video's with its key tag). */
    StubServer.Reply hls(StubServer.Call c) {
        String id = c.q("id");
        int ep = parseInt(c.q("ep"), 1);
        Video found = null;
        for (Video v : videos) if (v.id.equals(id) && ep >= 1 && ep <= v.episodes) found = v;
        if (found == null) throw new StubServer.Fail(404, "not_found", "视频不存在");
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n");
        if (found.encrypted) m3u8.append("#EXT-X-KEY:METHOD=AES-128,URI=\"key/").append(id).append('/').append(ep).append(".key\"\n");
        for (int i = 0; i < HLS_SEGMENTS; i++) {
            m3u8.append("#EXTINF:4.0,\n").append("seg/").append(id).append('/').append(ep).append('/').append(i).append(".ts\n");
        }
        m3u8.append("#EXT-X-ENDLIST\n");
        return StubServer.Reply.text(200, "application/vnd.apple.mpegurl", m3u8.toString());
    }

    /** The play-address resolver: a known video page or HLS address answers code 200 and a url. */
    StubServer.Reply qcb(StubServer.Call c) {
        String url = c.q("url");
        for (Video v : videos) {
            if (url.equals(v.pageUrl) || url.contains("video.m3u8?id=" + v.id + "&")) {
                String play = url.contains("video.m3u8") ? url
                        : "https://203.0.113.10/jalnevia_media/index.php/video.m3u8?id=" + v.id + "&ep=1";
                return json(200, "code", 200, "url", play, "type", "m3u8");
            }
        }
        return json(200, "code", 404, "msg", "未获取到播放地址");
    }

    /**
     * Server transcoding for a stream the player cannot decode (VIP only): the job is made at
     * once and answered as an HLS address under /transcode/hls/JOB/ on the media base; a stream
     * this server does not serve has no length to transcode and fails.
     */
    StubServer.Reply transcode(StubServer.Call c) {
        server.accounts.vipUser(c);
        JSONObject b = c.json();
        String media = AccountApi.str(b, "media", "url");
        if (!media.matches("(?i)https?://[^\\s]{1,2000}")) throw new StubServer.Fail(400, "bad_url", "转码地址无效");
        if (mediaSeconds(media) == 0) throw new StubServer.Fail(502, "transcode_failed", "无法读取转码源");
        String job = StubServer.sha256("transcode/" + media).substring(0, 32);
        transcodes.put(job, media);
        return StubServer.okReply("jobId", job, "ready", true,
                "playUrl", "https://203.0.113.10/transcode/hls/" + job + "/index.m3u8");
    }

    /** The length in seconds of an episode stream this server serves (hls: HLS_SEGMENTS 4-second segments; videoFile); 0 for another. */
    int mediaSeconds(String media) {
        for (Video v : videos) {
            if (media.contains("video.m3u8?id=" + v.id + "&")) return HLS_SEGMENTS * 4;
            for (int ep = 1; v.progressive && ep <= v.episodes; ep++) {
                if (media.endsWith("/file/" + v.id + "/" + ep + ".mp4")) return videoFileSeconds(ep);
            }
        }
        return 0;
    }

    // ---- novels ----

    Novel findNovel(String id) {
        for (Novel n : novels) if (n.id.equals(id)) return n;
        return null;
    }

    void checkNovelSource(StubServer.Call c) {
        if (!"fanqie".equals(c.q("source"))) throw new StubServer.Fail(400, "bad_source", "不支持的小说来源");
    }

    /** Five results a page; the cursor is the next offset. */
    StubServer.Reply novelSearch(StubServer.Call c) {
        checkNovelSource(c);
        String q = c.q("q").trim();
        if (q.isEmpty()) throw new StubServer.Fail(400, "empty_query", "请输入书名或作者");
        List<Novel> hits = new ArrayList<>();
        for (Novel n : novels) if (n.title.contains(q) || n.author.contains(q)) hits.add(n);
        int from = Math.max(0, parseInt(c.q("cursor"), 0));
        JSONArray items = new JSONArray();
        for (int i = from; i < Math.min(hits.size(), from + 5); i++) {
            Novel n = hits.get(i);
            JSONObject o = new JSONObject();
            AccountApi.put(o, "id", n.id);
            AccountApi.put(o, "title", n.title);
            AccountApi.put(o, "author", n.author);
            AccountApi.put(o, "available", true);
            items.put(o);
        }
        String next = from + 5 < hits.size() ? String.valueOf(from + 5) : "";
        return StubServer.okReply("items", items, "nextCursor", next, "cursor", next);
    }

    StubServer.Reply novelCatalog(StubServer.Call c) {
        checkNovelSource(c);
        Novel n = findNovel(c.q("book"));
        if (n == null) throw new StubServer.Fail(404, "book_not_found", "书籍不存在");
        JSONArray items = new JSONArray();
        for (int i = 1; i <= n.chapters; i++) {
            JSONObject o = new JSONObject();
            AccountApi.put(o, "id", n.id + "-c" + i);
            AccountApi.put(o, "title", "第" + i + "章");
            items.put(o);
        }
        return StubServer.okReply("book", n.id, "title", n.title, "items", items);
    }

    StubServer.Reply novelChapter(StubServer.Call c) {
        checkNovelSource(c);
        Novel n = findNovel(c.q("book"));
        String chapter = c.q("chapter");
        String[] m = StubServer.match(java.util.regex.Pattern.quote(n == null ? "?" : n.id) + "-c(\\d+)", chapter);
        if (n == null || m == null || parseInt(m[1], 0) < 1 || parseInt(m[1], 0) > n.chapters) {
            throw new StubServer.Fail(404, "chapter_not_found", "章节不存在");
        }
        int no = parseInt(m[1], 0);
        StringBuilder text = new StringBuilder("第" + no + "章\n");
        String[] para = {"夜色渐深，城里的灯一盏盏亮起来。", n.author + "笔下的人物走在长街上，心里想着明天的事。",
            "风从河面吹过，带来远处的歌声。", "他停下脚步，抬头望向满天星光。"};
        for (int i = 0; i < 6; i++) text.append(para[(i + no) % para.length]).append('\n');
        return StubServer.okReply("book", n.id, "chapter", chapter, "title", "第" + no + "章", "text", text.toString());
    }
}
