/*
 * Keeps all vbus.cc state in memory and answers from it: handle serves stored audio at its SHA-1
 * path, returns null for paths outside /api/v1/, and otherwise merges the query fields with a
 * multipart or JSON body into one field map for route. route runs under the object's lock and
 * switches on the action, and any Fail thrown inside becomes the code-0 envelope with that Fail's
 * status. Each login adds a token mapped to its account, which auth finds from the header, a field
 * or the cookie. Albums and programs draw ids from the one nextId counter, and every program save
 * or delete recounts program_count on all albums.
 */
package com.jalnevia.stub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for 声音巴士 (vbus.cc) API v1 at /api/v1/: form login (user/login -> token and a
 * session cookie), the profile and personal sections (user/profile, user/album, user/program,
 * user/collection, user/attitude), albums (album/create|update|delete|item) and programs
 * (program/create|update|delete|item) with the audio upload as multipart field upload_file plus
 * file_hash (SHA-1 in hex, as the app's AudioUploads computes it; checked). Uploaded audio is then
 * served at /uploads/{sha1}.{ext}.
 * Answers use vbus.cc's envelope {code:1,msg,data} for success and {code:0,msg} for failure
 * (with HTTP 404 for a missing program on program/item and program/delete, as the app's ProgramApi
 * reads it); album/item and program/item put the item under data.album or data.program.
 * Requests authenticate with the X-VBus-Token header, a token field, or the session cookie.
 * Accounts are made on vbus.cc's website, so tests create them with StubServer.addVbusUser.
 */
public final class VbusApi {
    public static final class Account {
        public String uid;
        public String username;
        public String passwordHash;
        public String created;
        public final List<String> collection = new ArrayList<>();
        public final List<String> liked = new ArrayList<>();
    }

    public final StubServer server;
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    public final Map<String, Account> tokens = new ConcurrentHashMap<>();
    public final Map<String, JSONObject> albums = new LinkedHashMap<>();
    public final Map<String, JSONObject> programs = new LinkedHashMap<>();
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    public long nextUid = 5001;
    public long nextId = 100;

    public VbusApi(StubServer server) {
        this.server = server;
    }

    /** Test-only: an account as registered on the website; returns its uid. */
    public synchronized String addUser(String username, String password) {
        Account a = new Account();
        a.uid = String.valueOf(nextUid++);
        a.username = username;
        a.passwordHash = AccountApi.hash(password);
        a.created = java.time.LocalDate.now().toString();
        accounts.put(username, a);
        return a.uid;
    }

    /** The upload's file_hash: SHA-1 of the bytes in lower-case hex. */
    public static String sha1(byte[] data) {
        try {
            return StubServer.hex(java.security.MessageDigest.getInstance("SHA-1").digest(data));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static StubServer.Reply ok(Object data, String msg) {
        JSONObject o = new JSONObject();
        AccountApi.put(o, "code", 1);
        AccountApi.put(o, "msg", msg);
        AccountApi.put(o, "data", data);
        return StubServer.Reply.json(200, o);
    }

    static StubServer.Fail fail(String msg) {
        return new StubServer.Fail(200, "vbus", msg);
    }

    public StubServer.Reply handle(StubServer.Call c) throws Exception {
        String[] up = StubServer.match("/uploads/([a-f0-9]{40})\\.([a-z0-9]{1,5})", c.path);
        if (up != null) {
            byte[] data = uploads.get(up[1]);
            if (data == null) return null;
            return StubServer.file(c, data, "audio/" + ("mp3".equals(up[2]) ? "mpeg" : up[2]));
        }
        if (!c.path.startsWith("/api/v1/")) return null;
        try {
            return route(c, c.path.substring(8), form(c));
        } catch (StubServer.Fail f) {
            JSONObject o = new JSONObject();
            AccountApi.put(o, "code", 0);
            AccountApi.put(o, "msg", f.getMessage());
            return StubServer.Reply.json(f.status == 200 ? 200 : f.status, o);
        }
    }

    /** The body as fields: urlencoded, JSON or multipart (file parts kept as "@name" -> bytes). */
    Map<String, Object> form(StubServer.Call c) {
        Map<String, Object> f = new LinkedHashMap<>(c.query);
        String type = c.header("Content-Type");
        if (type.startsWith("multipart/form-data")) {
            String boundary = type.replaceFirst(".*boundary=", "").replace("\"", "").trim();
            f.putAll(multipart(c.body, boundary));
        } else if (c.body.length > 0) {
            JSONObject j = c.json();
            for (String k : j.keySet()) f.put(k, j.optString(k));
        }
        return f;
    }

    static Map<String, Object> multipart(byte[] body, String boundary) {
        Map<String, Object> out = new LinkedHashMap<>();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headerEnd);
            if (headerEnd < 0 || next < 0) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next);
            // The field's own name= (a greedy match would take the filename= after it).
            String name = headers.replaceFirst("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=\"")) {
                out.put("@" + name, content);
                out.put("@" + name + ".filename", headers.replaceFirst("(?s).*filename=\"([^\"]*)\".*", "$1"));
            } else {
                out.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next + 2;
        }
        return out;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    static String s(Map<String, Object> f, String k) {
        Object v = f.get(k);
        return v instanceof String ? ((String) v).trim() : "";
    }

    Account auth(StubServer.Call c, Map<String, Object> f) {
        String token = c.header("X-VBus-Token");
        if (token.isEmpty()) token = s(f, "token");
        if (token.isEmpty()) {
            for (String part : c.header("Cookie").split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("vbus_session")) token = kv[1];
            }
        }
        Account a = tokens.get(token);
        if (a == null) throw fail("请先登录声音巴士");
        return a;
    }

    synchronized StubServer.Reply route(StubServer.Call c, String action, Map<String, Object> f) {
        switch (action) {
            case "user/login": {
                Account a = accounts.get(s(f, "username"));
                if (a == null || !a.passwordHash.equals(AccountApi.hash(s(f, "password")))) throw fail("账号或密码错误");
                String token = StubServer.sha256("vbus/" + a.uid + "/" + System.nanoTime()).substring(0, 40);
                tokens.put(token, a);
                JSONObject d = new JSONObject();
                AccountApi.put(d, "token", token);
                AccountApi.put(d, "uid", a.uid);
                AccountApi.put(d, "username", a.username);
                StubServer.Reply r = ok(d, "登录成功");
                r.headers.put("Set-Cookie", "vbus_session=" + token + "; Path=/; HttpOnly");
                return r;
            }
            case "user/logout": {
                tokens.values().remove(auth(c, f));
                return ok(new JSONObject(), "已退出");
            }
            case "user/profile": {
                auth(c, f);
                Account a = byUid(s(f, "uid"));
                JSONObject u = new JSONObject();
                AccountApi.put(u, "uid", a.uid);
                AccountApi.put(u, "username", a.username);
                AccountApi.put(u, "group_name", "普通会员");
                AccountApi.put(u, "album_count", owned(albums, a.uid).size());
                AccountApi.put(u, "program_count", owned(programs, a.uid).size());
                AccountApi.put(u, "created", a.created);
                JSONObject d = new JSONObject();
                AccountApi.put(d, "user", u);
                return ok(d, "ok");
            }
            case "user/album": case "user/program": case "user/collection": case "user/attitude": {
                Account me = auth(c, f);
                Account a = byUid(s(f, "uid"));
                List<JSONObject> items;
                if (action.equals("user/album")) items = owned(albums, a.uid);
                else if (action.equals("user/program")) items = owned(programs, a.uid);
                else {
                    if (a != me) throw fail("只能查看自己的收藏和喜欢");
                    items = new ArrayList<>();
                    for (String id : action.equals("user/collection") ? a.collection : a.liked) {
                        if (programs.containsKey(id)) items.add(programs.get(id));
                    }
                }
                int page = Math.max(1, MediaApi.parseInt(s(f, "page"), 1));
                JSONArray list = new JSONArray();
                for (int i = (page - 1) * 20; i < Math.min(items.size(), page * 20); i++) list.put(items.get(i));
                JSONObject d = new JSONObject();
                AccountApi.put(d, "list", list);
                AccountApi.put(d, "page", page);
                AccountApi.put(d, "page_size", 20);
                AccountApi.put(d, "total", items.size());
                return ok(d, "ok");
            }
            case "album/item": case "program/item": {
                auth(c, f);
                boolean program = action.startsWith("program");
                JSONObject item = (program ? programs : albums).get(s(f, program ? "program_id" : "album_id"));
                // A missing program is 404, which the app's ProgramApi reads as "missing".
                if (item == null) throw program ? new StubServer.Fail(404, "vbus", "节目不存在") : fail("专辑不存在");
                JSONObject d = new JSONObject();
                AccountApi.put(d, program ? "program" : "album", item);
                return ok(d, "ok");
            }
            case "album/create": case "album/update": {
                Account a = auth(c, f);
                String name = s(f, "album_name");
                if (name.isEmpty() || name.length() > 100) throw fail("专辑名称需为 1 至 100 个字");
                JSONObject album;
                if (action.endsWith("create")) {
                    album = new JSONObject();
                    AccountApi.put(album, "album_id", String.valueOf(nextId++));
                    AccountApi.put(album, "uid", a.uid);
                    albums.put(album.optString("album_id"), album);
                } else {
                    album = mine(albums, s(f, "album_id"), a, "专辑");
                }
                AccountApi.put(album, "album_name", name);
                AccountApi.put(album, "album_description", s(f, "album_description"));
                AccountApi.put(album, "program_count", programsIn(album.optString("album_id")));
                return ok(album, action.endsWith("create") ? "专辑创建成功" : "专辑修改成功");
            }
            case "album/delete": {
                Account a = auth(c, f);
                JSONObject album = mine(albums, s(f, "album_id"), a, "专辑");
                if (!"1".equals(s(f, "confirm"))) throw fail("请确认删除");
                if (programsIn(album.optString("album_id")) > 0) throw fail("专辑内还有节目，请先删除节目");
                albums.remove(album.optString("album_id"));
                return ok(album, "专辑删除成功");
            }
            case "program/create": case "program/update":
                return saveProgram(c, f, action.endsWith("create"));
            case "program/delete": {
                Account a = auth(c, f);
                // As program/item: a program already gone is 404, which the app then checks.
                if (!programs.containsKey(s(f, "program_id"))) throw new StubServer.Fail(404, "vbus", "节目不存在");
                JSONObject program = mine(programs, s(f, "program_id"), a, "节目");
                if (!"1".equals(s(f, "confirm"))) throw fail("请确认删除");
                programs.remove(program.optString("program_id"));
                for (JSONObject al : albums.values()) AccountApi.put(al, "program_count", programsIn(al.optString("album_id")));
                return ok(program, "节目删除成功");
            }
            default:
                throw fail("接口不存在：" + action);
        }
    }

    StubServer.Reply saveProgram(StubServer.Call c, Map<String, Object> f, boolean create) {
        Account a = auth(c, f);
        String title = s(f, "program_name");
        if (title.isEmpty() || title.length() > 100) throw fail("节目标题需为 1 至 100 个字");
        JSONObject album = albums.get(s(f, "album_id"));
        if (album == null || !a.uid.equals(album.optString("uid"))) throw fail("只能发布到自己的专辑");
        byte[] file = (byte[]) f.get("@upload_file");
        String url = s(f, "third_party_url");
        JSONObject program = create ? new JSONObject() : mine(programs, s(f, "program_id"), a, "节目");
        String filePath = program.optString("file_path", "");
        if (file != null) {
            String hash = sha1(file);
            if (!hash.equals(s(f, "file_hash"))) throw fail("音频校验失败，请重新上传");
            if (file.length == 0) throw fail("音频文件为空");
            String name = (String) f.getOrDefault("@upload_file.filename", "audio.mp3");
            String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(java.util.Locale.ROOT) : "mp3";
            if (!ext.matches("mp3|m4a|wav|flac|ogg|aac")) throw fail("不支持的音频格式");
            uploads.put(hash, file);
            filePath = "https://vbus.cc/uploads/" + hash + "." + ext;
        } else if (create && url.isEmpty()) {
            throw fail("请上传音频或填写音频链接");
        }
        if (create) {
            AccountApi.put(program, "program_id", String.valueOf(nextId++));
            AccountApi.put(program, "uid", a.uid);
            AccountApi.put(program, "created", java.time.LocalDate.now().toString());
        }
        AccountApi.put(program, "program_name", title);
        AccountApi.put(program, "content", s(f, "content"));
        AccountApi.put(program, "third_party_url", url);
        AccountApi.put(program, "file_path", filePath);
        AccountApi.put(program, "album_id", album.optString("album_id"));
        JSONArray albumRefs = new JSONArray();
        JSONObject ref = new JSONObject();
        AccountApi.put(ref, "album_id", album.optString("album_id"));
        AccountApi.put(ref, "album_name", album.optString("album_name"));
        albumRefs.put(ref);
        AccountApi.put(program, "albums", albumRefs);
        JSONArray tags = new JSONArray();
        for (String t : s(f, "tag").split("[,，]")) {
            if (t.trim().isEmpty()) continue;
            JSONObject tag = new JSONObject();
            AccountApi.put(tag, "tag_name", t.trim());
            tags.put(tag);
        }
        AccountApi.put(program, "tags", tags);
        programs.put(program.optString("program_id"), program);
        for (JSONObject al : albums.values()) AccountApi.put(al, "program_count", programsIn(al.optString("album_id")));
        return ok(program, create ? "节目发布成功" : "节目修改成功");
    }

    Account byUid(String uid) {
        for (Account a : accounts.values()) if (a.uid.equals(uid)) return a;
        throw fail("用户不存在");
    }

    JSONObject mine(Map<String, JSONObject> map, String id, Account a, String label) {
        JSONObject o = map.get(id);
        if (o == null) throw fail(label + "不存在");
        if (!a.uid.equals(o.optString("uid"))) throw fail("只能管理自己的" + label);
        return o;
    }

    static List<JSONObject> owned(Map<String, JSONObject> map, String uid) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : map.values()) if (uid.equals(o.optString("uid"))) out.add(o);
        java.util.Collections.reverse(out);
        return out;
    }

    int programsIn(String albumId) {
        int n = 0;
        for (JSONObject p : programs.values()) if (albumId.equals(p.optString("album_id"))) n++;
        return n;
    }
}
