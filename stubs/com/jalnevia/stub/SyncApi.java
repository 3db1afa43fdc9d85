package com.jalnevia.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the app API's per-account synced data: my playlists (/api/my-playlists and
 * /api/my-playlists/{id}, with share codes and import), music and video favourites
 * (/api/my-favorites, /api/my-video-favorites), listening and watching history
 * (/api/listen-progress/sync, /api/watch-progress/sync, and by the same protocol reading
 * progress /api/read-progress/sync; search history /api/search-history/sync has its own operations, searchSync) and the clock's settings and timer
 * sounds (/api/clock/sync, /api/clock/sound), and the video intro/outro skip rules
 * (/api/skip-rules), and the site order (/api/source-order/sync, sourceOrderSync). Every call
 * needs a signed-in token.
 *
 * Playlists: GET list -> {ok,revision,playlists:[{id,name,count}]}; POST {id?,name} creates;
 * POST {action:deleteMany,ids} | {action:import,id?,shareCode} | {action:reorder,ids,revision}.
 * One playlist: GET -> {ok,revision,playlist:{id,name,shareCode,songs:[{key,song}]}};
 * POST {action:add,song} (-> added), remove {key}, removeMany {keys}, rename {name},
 * share (-> shareCode, 64 hex), reorder {keys,revision}.
 * Favourites: GET or POST {action:add,album|video} / {action:remove,key} -> {ok,revision,items:[{key,...}]}.
 * Progress sync: {client,epoch,operations:[{seq,base,key,kind:put|delete,item}]} (reading
 *   progress sends {seq,base,key,item} without a kind: each is a put)
 *   -> {ok,epoch(32 hex),revision,ack,items:[{key,item,revision}] newest first, at most 50};
 *   ack is the highest seq received from that client in this epoch.
 * Clock sync: {client,epoch,after,operations:[{seq,key,base,value}]} (value any JSON, null deletes)
 *   -> {ok,epoch(32 hex),cursor,revision,ack,entries:{key:{value,revision,updatedAt}},conflicts:[key],more}:
 *   entries changed after the cursor `after` (all of them when epoch is not the account's), at
 *   most 200 per answer; ack is the highest seq received from that client.
 * Clock sound: {action:put,hash,size,offset,data(base64)} -> {ok,hash,size,offset,complete};
 *   {action:get,hash,offset} -> {ok,hash,size,offset,data,complete}; chunks of 128 KiB.
 */
public final class SyncApi {
    public static final int SOUND_CHUNK = 128 * 1024;
    public static final int SOUND_MAX = 20 * 1024 * 1024;

    public static final class Playlist {
        public String id;
        public String name;
        public String shareCode = "";
        public final LinkedHashMap<String, JSONObject> songs = new LinkedHashMap<>();
    }

    public static final class Lists {
        public long revision = 1;
        public final List<Playlist> playlists = new ArrayList<>();
        public final LinkedHashMap<String, JSONObject> favorites = new LinkedHashMap<>();
        public final LinkedHashMap<String, JSONObject> videoFavorites = new LinkedHashMap<>();
        public long favoritesRevision = 1;
    }

    /** One history stream (listen or watch) of one account. */
    public static final class Progress {
        public final String epoch;
        public long revision;
        public final LinkedHashMap<String, JSONObject> items = new LinkedHashMap<>();
        /** The stream revision at which each item last changed. */
        public final Map<String, Long> itemRevisions = new LinkedHashMap<>();
        public final Map<String, Long> acks = new LinkedHashMap<>();

        Progress(String seed) {
            epoch = StubServer.sha256(seed + System.nanoTime()).substring(0, 32);
        }
    }

    public static final class Clock {
        public long revision;
        public final LinkedHashMap<String, JSONObject> entries = new LinkedHashMap<>();
        /** The account's clock space: a client holding another epoch starts from the beginning. */
        public final String epoch = StubServer.sha256("clock" + System.nanoTime()).substring(0, 32);
        /** client -> the highest operation seq received from it. */
        public final Map<String, Long> acks = new LinkedHashMap<>();
    }

    public final StubServer server;
    public final Map<Long, Lists> lists = new ConcurrentHashMap<>();
    public final Map<String, Progress> progress = new ConcurrentHashMap<>();
    public final Map<Long, Clock> clocks = new ConcurrentHashMap<>();
    /** userId -> intro/outro skip rules by id. */
    public final Map<Long, LinkedHashMap<String, JSONObject>> skipRules = new ConcurrentHashMap<>();
    /** Share code -> a frozen copy {name, songs}. */
    public final Map<String, JSONObject> shares = new ConcurrentHashMap<>();
    /** Sound hash -> bytes received so far (complete when its length equals the declared size). */
    public final Map<String, byte[]> sounds = new ConcurrentHashMap<>();
    public final Map<String, Integer> soundSizes = new ConcurrentHashMap<>();

    public SyncApi(StubServer server) {
        this.server = server;
    }

    public StubServer.Reply handle(StubServer.Call c) throws Exception {
        String p = c.path;
        if (p.equals("/api/my-playlists")) return playlists(c);
        String[] m = StubServer.match("/api/my-playlists/([^/]+)", p);
        if (m != null) return playlist(c, m[1]);
        if (p.equals("/api/my-favorites")) return favorites(c, false);
        if (p.equals("/api/my-video-favorites")) return favorites(c, true);
        if (p.equals("/api/listen-progress/sync")) return progressSync(c, "listen");
        if (p.equals("/api/watch-progress/sync")) return progressSync(c, "watch");
        if (p.equals("/api/read-progress/sync") || p.equals("/api/reading-progress/sync")) return progressSync(c, "read");
        if (p.equals("/api/search-history/sync")) return searchSync(c);
        if (p.equals("/api/source-order/sync")) return sourceOrderSync(c);
        if (p.equals("/api/skip-rules")) return skipRules(c, "");
        m = StubServer.match("/api/skip-rules/([A-Za-z0-9_-]{1,64})", p);
        if (m != null) return skipRules(c, m[1]);
        if (p.equals("/api/clock/sync")) return clockSync(c);
        if (p.equals("/api/clock/sound")) return clockSound(c);
        return null;
    }

    Lists listsOf(AccountApi.User u) {
        return lists.computeIfAbsent(u.id, k -> new Lists());
    }

    /** The song's identity: source plus its first id. */
    static String songKey(JSONObject song) {
        String source = song.optString("source", "");
        String id = AccountApi.str(song, "id", "mid", "contentId", "mediaMid", "hash");
        if (source.isEmpty() || id.isEmpty() || song.optString("name", "").isEmpty()) {
            throw new StubServer.Fail(400, "invalid_song", "歌曲信息不完整。");
        }
        return source + ":" + id;
    }

    JSONObject playlistSummary(Playlist pl) {
        JSONObject o = new JSONObject();
        AccountApi.put(o, "id", pl.id);
        AccountApi.put(o, "name", pl.name);
        AccountApi.put(o, "count", pl.songs.size());
        AccountApi.put(o, "songCount", pl.songs.size());
        return o;
    }

    JSONObject playlistFull(Playlist pl) {
        JSONObject o = playlistSummary(pl);
        JSONArray songs = new JSONArray();
        for (Map.Entry<String, JSONObject> e : pl.songs.entrySet()) {
            JSONObject row = new JSONObject();
            AccountApi.put(row, "key", e.getKey());
            AccountApi.put(row, "song", e.getValue());
            songs.put(row);
        }
        AccountApi.put(o, "songs", songs);
        if (!pl.shareCode.isEmpty()) AccountApi.put(o, "shareCode", pl.shareCode);
        return o;
    }

    StubServer.Reply listReply(Lists l) {
        JSONArray arr = new JSONArray();
        for (Playlist pl : l.playlists) arr.put(playlistSummary(pl));
        return StubServer.okReply("revision", l.revision, "playlists", arr, "items", arr);
    }

    Playlist find(Lists l, String id) {
        for (Playlist pl : l.playlists) if (pl.id.equals(id)) return pl;
        return null;
    }

    static String checkName(String name) {
        String n = name == null ? "" : name.trim();
        if (n.isEmpty() || n.length() > 80) throw new StubServer.Fail(400, "invalid_name", "歌单名称需为 1 至 80 个字符。");
        return n;
    }

    StubServer.Reply playlists(StubServer.Call c) {
        AccountApi.User u = server.accounts.user(c);
        Lists l = listsOf(u);
        synchronized (l) {
            if (!"POST".equals(c.method)) return listReply(l);
            JSONObject b = c.json();
            String action = b.optString("action", "create");
            switch (action) {
                case "create": {
                    if (l.playlists.size() >= 200) throw new StubServer.Fail(409, "limit", "歌单数量已达上限。");
                    String id = b.optString("id", "").trim();
                    if (id.isEmpty()) id = "pl" + u.id + "-" + (System.nanoTime() % 1000000000L);
                    Playlist existing = find(l, id);
                    if (existing != null) {
                        // A retried create with the same id answers the existing playlist.
                        return listReply(l);
                    }
                    Playlist pl = new Playlist();
                    pl.id = id;
                    pl.name = checkName(b.optString("name"));
                    l.playlists.add(pl);
                    l.revision++;
                    return listReply(l);
                }
                case "deleteMany": {
                    JSONArray ids = b.optJSONArray("ids");
                    if (ids == null || ids.length() == 0) throw new StubServer.Fail(400, "bad_request", "未选择歌单。");
                    List<String> gone = new ArrayList<>();
                    for (int i = 0; i < ids.length(); i++) gone.add(ids.optString(i));
                    if (l.playlists.removeIf(pl -> gone.contains(pl.id))) l.revision++;
                    return listReply(l);
                }
                case "import": {
                    String code = b.optString("shareCode", "").trim();
                    JSONObject shared = shares.get(code);
                    if (shared == null) throw new StubServer.Fail(404, "share_not_found", "分享码无效或歌单已删除。");
                    String id = b.optString("id", "").trim();
                    Playlist held = id.isEmpty() ? null : find(l, id);
                    if (held != null) {
                        // A retried import with the same new id answers the playlist it made.
                        return StubServer.okReply("revision", l.revision, "playlist", playlistFull(held), "playlists", summaries(l));
                    }
                    Playlist pl = new Playlist();
                    pl.id = id.isEmpty() ? "pl" + u.id + "-" + (System.nanoTime() % 1000000000L) : id;
                    pl.name = shared.optString("name");
                    JSONArray songs = shared.optJSONArray("songs");
                    for (int i = 0; i < songs.length(); i++) {
                        JSONObject row = songs.optJSONObject(i);
                        pl.songs.put(row.optString("key"), row.optJSONObject("song"));
                    }
                    l.playlists.add(pl);
                    l.revision++;
                    return StubServer.okReply("revision", l.revision, "playlist", playlistFull(pl),
                            "playlists", summaries(l));
                }
                case "reorder": case "order": {
                    checkRevision(l, b);
                    List<String> ids = strings(b.optJSONArray("ids"));
                    List<Playlist> reordered = new ArrayList<>();
                    for (String id : ids) {
                        Playlist pl = find(l, id);
                        if (pl == null || reordered.contains(pl)) throw new StubServer.Fail(409, "changed", "歌单已变化，请刷新后再排序。");
                        reordered.add(pl);
                    }
                    if (reordered.size() != l.playlists.size()) throw new StubServer.Fail(409, "changed", "歌单已变化，请刷新后再排序。");
                    l.playlists.clear();
                    l.playlists.addAll(reordered);
                    l.revision++;
                    return listReply(l);
                }
                default:
                    throw new StubServer.Fail(400, "bad_action", "不支持的歌单操作。");
            }
        }
    }

    JSONArray summaries(Lists l) {
        JSONArray arr = new JSONArray();
        for (Playlist pl : l.playlists) arr.put(playlistSummary(pl));
        return arr;
    }

    static void checkRevision(Lists l, JSONObject b) {
        if (b.has("revision") && b.optLong("revision") != l.revision) {
            throw new StubServer.Fail(409, "revision_conflict", "歌单已在其他设备修改，请刷新后重试。");
        }
    }

    static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        if (a != null) for (int i = 0; i < a.length(); i++) out.add(a.optString(i));
        return out;
    }

    StubServer.Reply playlist(StubServer.Call c, String id) {
        AccountApi.User u = server.accounts.user(c);
        Lists l = listsOf(u);
        synchronized (l) {
            Playlist pl = find(l, id);
            if (pl == null) throw new StubServer.Fail(404, "playlist_not_found", "歌单不存在或已删除。");
            if (!"POST".equals(c.method)) {
                return StubServer.okReply("revision", l.revision, "playlist", playlistFull(pl));
            }
            JSONObject b = c.json();
            boolean added = false;
            switch (b.optString("action")) {
                case "add": {
                    JSONObject song = b.optJSONObject("song");
                    if (song == null) throw new StubServer.Fail(400, "invalid_song", "歌曲信息不完整。");
                    String key = songKey(song);
                    if (!pl.songs.containsKey(key)) {
                        if (pl.songs.size() >= 1000) throw new StubServer.Fail(409, "limit", "歌单已满 1000 首。");
                        pl.songs.put(key, song);
                        added = true;
                        l.revision++;
                    }
                    break;
                }
                case "remove":
                    if (pl.songs.remove(b.optString("key")) == null) throw new StubServer.Fail(404, "song_not_found", "歌曲已不在歌单中。");
                    l.revision++;
                    break;
                case "removeMany": {
                    int before = pl.songs.size();
                    for (String key : strings(b.optJSONArray("keys"))) pl.songs.remove(key);
                    if (pl.songs.size() != before) l.revision++;
                    break;
                }
                case "rename":
                    pl.name = checkName(b.optString("name"));
                    l.revision++;
                    break;
                case "share": {
                    // The code is the SHA-256 of owner, playlist and a counter, and shares a frozen copy.
                    pl.shareCode = StubServer.sha256(u.id + "/" + pl.id + "/" + System.nanoTime());
                    JSONObject frozen = playlistFull(pl);
                    shares.put(pl.shareCode, frozen);
                    return StubServer.okReply("revision", l.revision, "shareCode", pl.shareCode, "playlist", frozen);
                }
                case "reorder": case "order": {
                    checkRevision(l, b);
                    List<String> keys = strings(b.optJSONArray("keys"));
                    if (keys.size() != pl.songs.size() || !pl.songs.keySet().containsAll(keys)) {
                        throw new StubServer.Fail(409, "changed", "歌单已变化，请刷新后再排序。");
                    }
                    LinkedHashMap<String, JSONObject> copy = new LinkedHashMap<>(pl.songs);
                    pl.songs.clear();
                    for (String k : keys) pl.songs.put(k, copy.get(k));
                    l.revision++;
                    break;
                }
                default:
                    throw new StubServer.Fail(400, "bad_action", "不支持的歌单操作。");
            }
            return StubServer.okReply("revision", l.revision, "added", added, "playlist", playlistFull(pl));
        }
    }

    StubServer.Reply favorites(StubServer.Call c, boolean video) {
        AccountApi.User u = server.accounts.user(c);
        Lists l = listsOf(u);
        synchronized (l) {
            LinkedHashMap<String, JSONObject> map = video ? l.videoFavorites : l.favorites;
            Boolean added = null;
            if ("POST".equals(c.method) && c.body.length > 0) {
                JSONObject b = c.json();
                String action = b.optString("action", "");
                if (action.equals("add")) {
                    JSONObject entry = new JSONObject();
                    String key;
                    if (video) {
                        JSONObject v = b.optJSONObject("video");
                        if (v == null || v.optString("detailUrl").isEmpty()) throw new StubServer.Fail(400, "invalid_video", "视频信息不完整。");
                        key = "video:" + StubServer.sha256(v.optString("detailUrl")).substring(0, 24);
                        AccountApi.put(entry, "video", v);
                        AccountApi.put(entry, "title", v.optString("title"));
                    } else {
                        JSONObject a = b.optJSONObject("album");
                        if (a == null) throw new StubServer.Fail(400, "invalid_album", "收藏信息不完整。");
                        String api = AccountApi.str(a, "api", "source");
                        String id = AccountApi.str(a, "albumId", "albumMid", "id", "mid");
                        if (api.isEmpty() || id.isEmpty()) throw new StubServer.Fail(400, "invalid_album", "收藏信息不完整。");
                        key = api + ":" + id;
                        AccountApi.put(entry, "album", a);
                        AccountApi.put(entry, "title", AccountApi.str(a, "album", "name", "title"));
                        AccountApi.put(entry, "category", Arrays.asList("lanren", "tuu", "fanqie", "qt", "xmla").contains(api) ? "audiobook" : "music");
                    }
                    AccountApi.put(entry, "key", key);
                    AccountApi.put(entry, "addedAt", StubServer.now());
                    // Adding again moves the entry to the top; "added" tells a new entry from a repeat.
                    added = map.remove(key) == null;
                    LinkedHashMap<String, JSONObject> copy = new LinkedHashMap<>(map);
                    map.clear();
                    map.put(key, entry);
                    map.putAll(copy);
                    l.favoritesRevision++;
                } else if (action.equals("remove")) {
                    if (map.remove(b.optString("key")) == null) throw new StubServer.Fail(404, "not_found", "收藏已删除。");
                    l.favoritesRevision++;
                } else if (!action.isEmpty() && !action.equals("list")) {
                    throw new StubServer.Fail(400, "bad_action", "不支持的收藏操作。");
                }
            }
            JSONArray items = new JSONArray();
            for (JSONObject e : map.values()) items.put(e);
            if (added != null) return StubServer.okReply("revision", l.favoritesRevision, "favorites", items, "added", added);
            return StubServer.okReply("revision", l.favoritesRevision, "favorites", items);
        }
    }

    StubServer.Reply progressSync(StubServer.Call c, String kind) {
        AccountApi.User u = server.accounts.user(c);
        Progress pr = progress.computeIfAbsent(kind + ":" + u.id, k -> new Progress(k));
        JSONObject b = c.json();
        String client = b.optString("client", "").trim();
        if (client.isEmpty() || client.length() > 128) throw new StubServer.Fail(400, "bad_request", "缺少客户端标识。");
        JSONArray ops = b.optJSONArray("operations");
        if (ops == null) ops = new JSONArray();
        if (ops.length() > 100) throw new StubServer.Fail(400, "too_many", "一次最多同步 100 条。");
        synchronized (pr) {
            long ack = pr.acks.getOrDefault(client, 0L);
            // A client on another epoch starts its sequence over.
            if (!pr.epoch.equals(b.optString("epoch"))) ack = 0;
            List<JSONObject> sorted = new ArrayList<>();
            for (int i = 0; i < ops.length(); i++) sorted.add(ops.optJSONObject(i));
            sorted.sort((x, y) -> Long.compare(x.optLong("seq"), y.optLong("seq")));
            for (JSONObject op : sorted) {
                long seq = op.optLong("seq");
                if (seq <= ack) continue;
                // Every operation sent is acknowledged, applied or not, so the client can drop it.
                ack = seq;
                String key = op.optString("key");
                if (key.isEmpty()) continue;
                // Reading progress (ReadProgressStore) queues puts only, with no kind.
                String opKind = op.optString("kind", "put");
                if ("delete".equals(opKind)) {
                    if (pr.items.remove(key) != null) {
                        pr.itemRevisions.remove(key);
                        pr.revision++;
                    }
                } else if ("put".equals(opKind) && op.optJSONObject("item") != null) {
                    JSONObject item = op.optJSONObject("item");
                    JSONObject held = pr.items.get(key);
                    // A put older than what the server holds keeps the newer record.
                    if (held == null || held.optLong("updatedAt") <= item.optLong("updatedAt")) {
                        pr.items.remove(key);
                        LinkedHashMap<String, JSONObject> copy = new LinkedHashMap<>(pr.items);
                        pr.items.clear();
                        pr.items.put(key, item);
                        pr.items.putAll(copy);
                        pr.revision++;
                        pr.itemRevisions.put(key, pr.revision);
                    }
                }
            }
            while (pr.items.size() > 50) {
                Iterator<String> it = pr.items.keySet().iterator();
                String last = null;
                while (it.hasNext()) last = it.next();
                pr.items.remove(last);
                pr.itemRevisions.remove(last);
            }
            pr.acks.put(client, ack);
            JSONArray items = new JSONArray();
            for (Map.Entry<String, JSONObject> e : pr.items.entrySet()) {
                JSONObject row = new JSONObject();
                AccountApi.put(row, "key", e.getKey());
                AccountApi.put(row, "item", e.getValue());
                AccountApi.put(row, "revision", pr.itemRevisions.getOrDefault(e.getKey(), 1L));
                items.put(row);
            }
            return StubServer.okReply("epoch", pr.epoch, "revision", pr.revision, "ack", ack, "items", items);
        }
    }

    public static final int SEARCH_KEEP = 50;

    /**
     * The account's search records (SearchHistorySync): operations {seq,base,scope:video|live|music,
     * kind:add|delete|clear,keyword} applied in seq order past the client's last ack (add moves the
     * keyword to the front of its scope, the same keyword compared with ASCII case folded), at most
     * SEARCH_KEEP a scope; answers {ok,epoch,revision,ack,items:[{scope,keyword}]}, newest first.
     */
    StubServer.Reply searchSync(StubServer.Call c) {
        AccountApi.User u = server.accounts.user(c);
        Progress pr = progress.computeIfAbsent("search:" + u.id, k -> new Progress(k));
        JSONObject b = c.json();
        String client = b.optString("client", "").trim();
        if (client.isEmpty() || client.length() > 128) throw new StubServer.Fail(400, "bad_request", "缺少客户端标识。");
        JSONArray ops = b.optJSONArray("operations");
        if (ops == null) ops = new JSONArray();
        if (ops.length() > 100) throw new StubServer.Fail(400, "too_many", "一次最多同步 100 条。");
        synchronized (pr) {
            long ack = pr.acks.getOrDefault(client, 0L);
            if (!pr.epoch.equals(b.optString("epoch"))) ack = 0;
            List<JSONObject> sorted = new ArrayList<>();
            for (int i = 0; i < ops.length(); i++) sorted.add(ops.optJSONObject(i));
            sorted.sort((x, y) -> Long.compare(x.optLong("seq"), y.optLong("seq")));
            for (JSONObject op : sorted) {
                long seq = op.optLong("seq");
                if (seq <= ack) continue;
                ack = seq;
                String scope = op.optString("scope");
                if (!Arrays.asList("video", "live", "music").contains(scope)) continue;
                String keyword = op.optString("keyword").trim();
                String kind = op.optString("kind");
                boolean changed;
                if ("clear".equals(kind)) {
                    changed = pr.items.values().removeIf(item -> scope.equals(item.optString("scope")));
                } else if (keyword.isEmpty() || !("add".equals(kind) || "delete".equals(kind))) {
                    continue;
                } else {
                    String key = scope + "\n" + foldAscii(keyword);
                    changed = pr.items.remove(key) != null;
                    if ("add".equals(kind)) {
                        JSONObject item = new JSONObject();
                        AccountApi.put(item, "scope", scope);
                        AccountApi.put(item, "keyword", keyword);
                        LinkedHashMap<String, JSONObject> copy = new LinkedHashMap<>(pr.items);
                        pr.items.clear();
                        pr.items.put(key, item);
                        pr.items.putAll(copy);
                        changed = true;
                        int kept = 0;
                        for (Iterator<JSONObject> it = pr.items.values().iterator(); it.hasNext(); ) {
                            if (scope.equals(it.next().optString("scope")) && ++kept > SEARCH_KEEP) it.remove();
                        }
                    }
                }
                if (changed) pr.revision++;
            }
            pr.acks.put(client, ack);
            JSONArray items = new JSONArray();
            for (JSONObject item : pr.items.values()) items.put(item);
            return StubServer.okReply("epoch", pr.epoch, "revision", pr.revision, "ack", ack, "items", items);
        }
    }

    /** One account's site order (站点排序) per scope: {revision, ids}, and the clients' acks. */
    public static final class SourceOrders {
        public final String epoch = StubServer.sha256("source-order" + System.nanoTime()).substring(0, 32);
        public long revision;
        public final LinkedHashMap<String, JSONObject> orders = new LinkedHashMap<>();
        public final Map<String, Long> acks = new LinkedHashMap<>();
    }

    /** userId -> the account's site orders. */
    public final Map<Long, SourceOrders> sourceOrders = new ConcurrentHashMap<>();

    /**
     * The account's site order (SourceOrderStore): {client,epoch,operations:[{seq,base,scope:
     * music|video,ids}]}; the operations past the client's last ack (all of them when its epoch
     * is not the account's) are applied in seq order, each replacing its scope's order under the
     * next revision (the latest save wins). Answers {ok,epoch(32 hex),revision,ack,orders:{scope:
     * {revision,ids}}}, the shape SourceOrderStore.mergeServerReply checks.
     */
    StubServer.Reply sourceOrderSync(StubServer.Call c) {
        AccountApi.User u = server.accounts.user(c);
        SourceOrders so = sourceOrders.computeIfAbsent(u.id, k -> new SourceOrders());
        JSONObject b = c.json();
        String client = b.optString("client", "").trim();
        if (client.isEmpty() || client.length() > 128) throw new StubServer.Fail(400, "bad_request", "缺少客户端标识。");
        JSONArray ops = b.optJSONArray("operations");
        if (ops == null) ops = new JSONArray();
        if (ops.length() > 100) throw new StubServer.Fail(400, "too_many", "一次最多同步 100 条。");
        List<JSONObject> sorted = new ArrayList<>();
        for (int i = 0; i < ops.length(); i++) {
            JSONObject op = ops.optJSONObject(i);
            String scope = op == null ? "" : op.optString("scope");
            JSONArray ids = op == null ? null : op.optJSONArray("ids");
            if (!("music".equals(scope) || "video".equals(scope)) || ids == null || !validSourceIds(ids) || op.optLong("seq") < 1) {
                throw new StubServer.Fail(400, "bad_order", "站点排序无效。");
            }
            sorted.add(op);
        }
        sorted.sort((x, y) -> Long.compare(x.optLong("seq"), y.optLong("seq")));
        synchronized (so) {
            long ack = so.epoch.equals(b.optString("epoch")) ? so.acks.getOrDefault(client, 0L) : 0L;
            for (JSONObject op : sorted) {
                long seq = op.optLong("seq");
                // An operation already received (a repeated request) is not applied twice.
                if (seq <= ack) continue;
                ack = seq;
                so.revision++;
                JSONObject order = new JSONObject();
                AccountApi.put(order, "revision", so.revision);
                AccountApi.put(order, "ids", op.optJSONArray("ids"));
                so.orders.put(op.optString("scope"), order);
            }
            so.acks.put(client, ack);
            JSONObject orders = new JSONObject();
            for (Map.Entry<String, JSONObject> e : so.orders.entrySet()) AccountApi.put(orders, e.getKey(), e.getValue());
            return StubServer.okReply("epoch", so.epoch, "revision", so.revision, "ack", ack, "orders", orders);
        }
    }

    /** At most 128 ids, each a string of [a-z0-9_]{1,64}, none twice (SourceOrderStore.parseSourceIds). */
    static boolean validSourceIds(JSONArray ids) {
        if (ids.length() > 128) return false;
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (int i = 0; i < ids.length(); i++) {
            Object id = ids.opt(i);
            if (!(id instanceof String) || !((String) id).matches("[a-z0-9_]{1,64}") || !seen.add((String) id)) return false;
        }
        return true;
    }

    /** The account's stored site order of scope (music or video), or null when none was synced. */
    public List<String> sourceOrder(String phone, String scope) {
        SourceOrders so = sourceOrders.get(server.accounts.requireByPhone(phone).id);
        if (so == null) return null;
        synchronized (so) {
            JSONObject order = so.orders.get(scope);
            return order == null ? null : strings(order.optJSONArray("ids"));
        }
    }

    /** ASCII letters lowered, anything else kept (SearchHistorySync.normalize). */
    static String foldAscii(String value) {
        StringBuilder out = new StringBuilder();
        for (char ch : value.trim().toCharArray()) out.append(ch >= 'A' && ch <= 'Z' ? (char) (ch + 32) : ch);
        return out.toString();
    }

    /** Puts item under key on kind's stream of account userId, as another client's sync does. */
    public void putProgress(String kind, long userId, String key, JSONObject item) {
        Progress pr = progress.computeIfAbsent(kind + ":" + userId, k -> new Progress(k));
        synchronized (pr) {
            pr.items.remove(key);
            LinkedHashMap<String, JSONObject> copy = new LinkedHashMap<>(pr.items);
            pr.items.clear();
            pr.items.put(key, item);
            pr.items.putAll(copy);
            pr.revision++;
            pr.itemRevisions.put(key, pr.revision);
        }
    }

    /**
     * The account's intro/outro skip rules. GET lists them; POST {sourceKey,detailUrl,videoTitle,
     * titleContains,openingMs,endingMs} saves one (its id is derived from source, address and
     * title, so saving again replaces it); POST {action:delete,id | videoId,mixGuid} or DELETE
     * /api/skip-rules/{id} removes one. Every answer is the whole list {ok,enabled,rules}.
     */
    StubServer.Reply skipRules(StubServer.Call c, String pathId) {
        AccountApi.User u = server.accounts.user(c);
        LinkedHashMap<String, JSONObject> rules = skipRules.computeIfAbsent(u.id, k -> new LinkedHashMap<>());
        synchronized (rules) {
            JSONObject b = c.body.length > 0 ? c.json() : new JSONObject();
            if ("DELETE".equals(c.method) || "delete".equals(b.optString("action"))) {
                String id = !pathId.isEmpty() ? pathId : AccountApi.str(b, "id", "ruleId", "videoId");
                String guid = AccountApi.str(b, "mixGuid");
                boolean removed = rules.remove(id) != null;
                if (!removed && !guid.isEmpty()) {
                    removed = rules.values().removeIf(r -> guid.equals(r.optString("mixGuid")));
                }
                if (!removed) throw new StubServer.Fail(404, "rule_not_found", "片头片尾规则不存在或已删除");
            } else if ("POST".equals(c.method)) {
                String source = AccountApi.str(b, "sourceKey", "source_key");
                String url = AccountApi.str(b, "detailUrl", "detail_url", "url");
                String title = AccountApi.str(b, "videoTitle", "title", "titleContains");
                if (url.isEmpty() && title.isEmpty()) throw new StubServer.Fail(400, "bad_rule", "规则需要视频地址或标题");
                long opening = b.optLong("openingMs", 0);
                long ending = b.optLong("endingMs", 0);
                if (opening < 0 || ending < 0 || opening > 3_600_000L || ending > 3_600_000L || opening + ending == 0) {
                    throw new StubServer.Fail(400, "bad_rule", "片头片尾时长无效");
                }
                String id = StubServer.sha256(source + "|" + url + "|" + title).substring(0, 16);
                JSONObject rule = new JSONObject();
                AccountApi.put(rule, "id", id);
                AccountApi.put(rule, "sourceKey", source);
                AccountApi.put(rule, "detailUrl", url);
                AccountApi.put(rule, "videoTitle", title);
                AccountApi.put(rule, "titleContains", AccountApi.str(b, "titleContains").isEmpty() ? title : AccountApi.str(b, "titleContains"));
                AccountApi.put(rule, "openingMs", opening);
                AccountApi.put(rule, "endingMs", ending);
                AccountApi.put(rule, "mixGuid", AccountApi.str(b, "mixGuid").isEmpty() ? id : AccountApi.str(b, "mixGuid"));
                AccountApi.put(rule, "updatedAt", System.currentTimeMillis());
                rules.put(id, rule);
            }
            JSONArray list = new JSONArray();
            for (JSONObject r : rules.values()) list.put(r);
            return StubServer.okReply("enabled", true, "rules", list);
        }
    }

    StubServer.Reply clockSync(StubServer.Call c) {
        AccountApi.User u = server.accounts.user(c);
        Clock clock = clocks.computeIfAbsent(u.id, k -> new Clock());
        JSONObject b = c.json();
        JSONArray ops = b.optJSONArray("operations");
        if (ops == null) ops = new JSONArray();
        String client = b.optString("client", "");
        if (client.isEmpty() || client.length() > 100) throw new StubServer.Fail(400, "bad_client", "同步客户端无效。");
        // A cursor from another clock space (or none) reads everything.
        long since = clock.epoch.equals(b.optString("epoch")) ? Math.max(0, b.optLong("after", 0)) : 0;
        JSONArray conflicts = new JSONArray();
        synchronized (clock) {
            long ack = clock.acks.getOrDefault(client, 0L);
            for (int i = 0; i < ops.length(); i++) {
                JSONObject op = ops.optJSONObject(i);
                String key = op == null ? "" : op.optString("key");
                if (key.isEmpty() || key.length() > 200 || !op.has("value")) throw new StubServer.Fail(400, "bad_key", "同步项无效。");
                long seq = op.optLong("seq", 0);
                // An operation already received (a repeated request) is not applied twice.
                if (seq > 0 && seq <= ack) continue;
                ack = Math.max(ack, seq);
                Object value = op.opt("value");
                if (key.startsWith("sound.") && value instanceof String && !((String) value).isEmpty()) {
                    byte[] data = sounds.get((String) value);
                    if (data == null || data.length != soundSizes.getOrDefault((String) value, -1)) {
                        throw new StubServer.Fail(409, "sound_missing", "音效尚未上传完成。");
                    }
                }
                JSONObject held = clock.entries.get(key);
                if (held != null && op.optLong("base", 0) < held.optLong("revision")) {
                    // The cloud holds a newer change than the one this edit started from: it wins
                    // and the key is reported.
                    conflicts.put(key);
                    continue;
                }
                clock.revision++;
                JSONObject entry = new JSONObject();
                AccountApi.put(entry, "value", value);
                AccountApi.put(entry, "revision", clock.revision);
                AccountApi.put(entry, "updatedAt", System.currentTimeMillis());
                clock.entries.put(key, entry);
            }
            clock.acks.put(client, ack);
            JSONObject entries = new JSONObject();
            int n = 0;
            long upTo = since;
            boolean more = false;
            List<Map.Entry<String, JSONObject>> changed = new ArrayList<>();
            for (Map.Entry<String, JSONObject> e : clock.entries.entrySet()) {
                if (e.getValue().optLong("revision") > since) changed.add(e);
            }
            changed.sort((x, y) -> Long.compare(x.getValue().optLong("revision"), y.getValue().optLong("revision")));
            for (Map.Entry<String, JSONObject> e : changed) {
                if (n == 200) {
                    more = true;
                    break;
                }
                AccountApi.put(entries, e.getKey(), e.getValue());
                upTo = e.getValue().optLong("revision");
                n++;
            }
            if (!more) upTo = clock.revision;
            return StubServer.okReply("epoch", clock.epoch, "cursor", upTo, "revision", clock.revision, "ack", ack,
                    "entries", entries, "conflicts", conflicts, "more", more);
        }
    }

    StubServer.Reply clockSound(StubServer.Call c) {
        server.accounts.user(c);
        JSONObject b = c.json();
        String hash = b.optString("hash", "");
        if (!hash.matches("[a-f0-9]{64}")) throw new StubServer.Fail(400, "bad_hash", "音效标识无效。");
        int offset = b.optInt("offset", 0);
        if ("put".equals(b.optString("action"))) {
            int size = b.optInt("size", 0);
            if (size < 44 || size > SOUND_MAX) throw new StubServer.Fail(400, "bad_size", "音效大小无效。");
            synchronized (sounds) {
                byte[] held = sounds.getOrDefault(hash, new byte[0]);
                if (soundSizes.getOrDefault(hash, size) != size) throw new StubServer.Fail(409, "size_changed", "音效大小不一致。");
                soundSizes.put(hash, size);
                if (held.length == size) return StubServer.okReply("hash", hash, "size", size, "offset", size, "complete", true);
                // A chunk must continue exactly where the server's copy ends; otherwise the reply
                // tells the client where to resume.
                if (offset == held.length) {
                    byte[] chunk = java.util.Base64.getDecoder().decode(b.optString("data", ""));
                    if (chunk.length == 0 || chunk.length > SOUND_CHUNK || offset + chunk.length > size) {
                        throw new StubServer.Fail(400, "bad_chunk", "音效分段无效。");
                    }
                    byte[] grown = Arrays.copyOf(held, held.length + chunk.length);
                    System.arraycopy(chunk, 0, grown, held.length, chunk.length);
                    if (grown.length == size && !StubServer.sha256(grown).equals(hash)) {
                        sounds.remove(hash);
                        throw new StubServer.Fail(400, "hash_mismatch", "音效校验失败，请重新上传。");
                    }
                    sounds.put(hash, grown);
                    held = grown;
                }
                return StubServer.okReply("hash", hash, "size", size, "offset", held.length, "complete", held.length == size);
            }
        }
        if ("get".equals(b.optString("action"))) {
            byte[] data = sounds.get(hash);
            if (data == null || data.length != soundSizes.getOrDefault(hash, -1)) throw new StubServer.Fail(404, "sound_not_found", "云端没有这个音效。");
            if (offset < 0 || offset >= data.length) throw new StubServer.Fail(400, "bad_offset", "音效偏移无效。");
            byte[] chunk = Arrays.copyOfRange(data, offset, Math.min(data.length, offset + SOUND_CHUNK));
            return StubServer.okReply("hash", hash, "size", data.length, "offset", offset,
                    "data", java.util.Base64.getEncoder().encodeToString(chunk), "complete", offset + chunk.length == data.length);
        }
        throw new StubServer.Fail(400, "bad_action", "不支持的音效操作。");
    }
}
