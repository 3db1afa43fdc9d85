package com.jalnevia.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the download hosts and file services: OCR components
 * (downloads.example/ocr_update/ocr-NAME.gz), optional components and voices
 * (updates.example/app_update/component-ID-SHA.gz, and the Dou Dizhu audio bundle there by its
 * file name), the broadcast stations' streams and m3u lists (radio.stream-host.example/radio/...),
 * the clock's sound materials (assets.example/jalnevia_clock/manifest.json and each path it
 * lists), release updates (updates.example/jalnevia_update/latest.json: versionCode, versionName,
 * changelog, apkUrl, apkSize, sha256, minVersionCode; the APK it names, older ones 410), the
 * beta channel (POST /api/beta/permit, then updates.example/beta with "Authorization: Beta
 * PERMIT"), the cloud files service (POST /api/files/permit, then
 * www.files.example/app_files/api/list|upload|delete/ID with "Authorization: Files PERMIT" and
 * /app_files/d/LINK downloads, LINK being each file's own 64 hex characters) and diagnostic log
 * uploads (POST /api/diagnostics {log,...} -> {ok,logId}).
 *
 * Component files are the same bytes the asset manifests in src/main/assets pin (buildComponents
 * makes them with gz: GZIPOutputStream with its defaults over the same content;
 * the radio catalogue is the file stubs/radio/gen_radio.py wrote; the OCR manifest is built from
 * src/main/subtitle-components.json.in by the build, with this machine's ONNX Runtime natives),
 * so their sizes and SHA-256 match. Every file is served with Content-Length, a SHA-256 ETag and single-range requests.
 */
public final class Downloads {
    public static final String OCR_BASE = "https://downloads.example/ocr_update/";
    public static final long FILES_QUOTA = 100L * 1024 * 1024;

    /**
     * The OCR stand-in models (stubs/ocr/gen_models.py built them: they read a white vertical bar
     * as "1" and a horizontal one as "一") and character list, pinned by subtitle-components.json.
     */
    static final String DET_ONNX = "CAYSFGphbG5ldmlhLW9jci1zdGFuZGluOsQBCjwKAXgSAWIaCmJyaWdodG5lc3MiClJlZHVjZU1lYW4qCwoEYXhlc0ABoAEHKg8KCGtlZXBkaW1zGAGgAQIKQQoBYhIBeRoGc3ByZWFkIgdNYXhQb29sKhUKDGtlcm5lbF9zaGFwZUAJQAmgAQcqEQoEcGFkc0AEQARABEAEoAEHEgNkZXRaHQoBeBIYChYIARISCgIIAQoCCAMKAxIBaAoDEgF3Yh0KAXkSGAoWCAESEgoCCAEKAggBCgMSAWgKAxIBd0IECgAQCw==";
    static final String REC_ONNX = "CAYSFGphbG5ldmlhLW9jci1zdGFuZGluOqgHCjYKAXgSAWcaBGdyYXkiClJlZHVjZU1lYW4qCwoEYXhlc0ABoAEHKg8KCGtlZXBkaW1zGACgAQIKGQoBZwoEaGFsZhIBYxoGY2VudHJlIgNTdWIKGwoBYwoFc2hhcnASAXMaB3NoYXJwZW4iA011bAoaCgFzEgV3aGl0ZRoFd2hpdGUiB1NpZ21vaWQKPAoFd2hpdGUSBHJvd3MaBHJvd3MiCVJlZHVjZVN1bSoLCgRheGVzQAGgAQcqDwoIa2VlcGRpbXMYAKABAgopCgRyb3dzEgFyGgZmcmFtZXMiCVVuc3F1ZWV6ZSoLCgRheGVzQAKgAQcKHAoBcgoFc2xvcGUSAW0aBXdlaWdoIgZNYXRNdWwKHgoBbQoEYmlhcxIGbG9naXRzGgZvZmZzZXQiA0FkZAoqCgZsb2dpdHMSAXkaB2NsYXNzZXMiB1NvZnRtYXgqCwoEYXhpcxgCoAECEgNyZWMqDhABQgRoYWxmSgQAAAA/Kg8QAUIFc2hhcnBKBAAAoEEq9AEIAQg5EAFCBXNsb3BlSuQBAAAAAAAAAAAAAABBAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAACAQAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAKvEBCDkQAUIEYmlhc0rkAQAAAAAAAMjCAAAowgAAyMIAAMjCAADIwgAAyMIAAMjCAADIwgAAyMIAAMjCAADIwgAAwMAAAMjCAADIwgAAyMIAAMjCAADIwgAAyMIAAMjCAADIwgAAyMIAAMjCAADIwgAAyMIAAMjCAADIwgAAyMIAAMjCAADIwgAAyMIAAMjCAADIwgAAyMIAAMjCAADIwgAAyMIAAMjCAADIwgAAyMIAAMjCAADIwgAAyMIAAMjCAADIwgAAyMIAAMjCAADIwgAAyMIAAMjCAADIwgAAyMIAAMjCAADIwgAAyMIAAMjCAADIwlocCgF4EhcKFQgBEhEKAggBCgIIAwoCCDAKAxIBd2IYCgF5EhMKEQgBEg0KAggBCgMSAXcKAgg5QgQKABAL";
    static final String CHARACTERS = "MAoxCjIKMwo0CjUKNgo3CjgKOQrnmoQK5LiACuaYrwrkuoYK5oiRCuS4jQrkuroK5ZyoCuS7lgrmnIkK6L+ZCuS4qgrkuIoK5LusCuadpQrliLAK5pe2CuWkpwrlnLAK5Li6CuWtkArkuK0K5L2gCuivtArnlJ8K5Zu9CuW5tArnnYAK5bCxCumCowrlkowK6KaBCuWluQrlh7oK5LmfCuW+lwrph4wK5ZCOCuiHqgrku6UK5LyaCuWutgrlj68K5LiLCuWlvQo=";

    public final StubServer server;
    /** Served component files by path (/app_update/..., /ocr_update/...), built on first use. */
    public final Map<String, byte[]> components = new ConcurrentHashMap<>();
    /** The clock materials: path -> bytes, in manifest order. */
    public final Map<String, byte[]> clock = new LinkedHashMap<>();
    public final Map<String, long[]> filePermits = new ConcurrentHashMap<>();
    public final Map<String, String> filePermitScope = new ConcurrentHashMap<>();
    /** userId -> files (id -> {id,name,size,sha256,url}) and the stored bytes by each file's link. */
    public final Map<Long, LinkedHashMap<String, JSONObject>> files = new ConcurrentHashMap<>();
    public final Map<String, byte[]> fileData = new ConcurrentHashMap<>();
    public final Map<String, String> betaPermits = new ConcurrentHashMap<>();
    public final List<JSONObject> diagnostics = new ArrayList<>();
    /** The published release; tests may publish a newer one with publishRelease. */
    public volatile int releaseCode = 1;
    public volatile String releaseName = "1.0";
    public volatile String releaseNotes = "首个版本。";
    public volatile int betaCode = 2;
    public volatile String betaName = "1.1";
    public volatile String betaBuildId = "20261216000000000";

    public Downloads(StubServer server) {
        this.server = server;
        buildComponents();
        buildClock();
    }

    static byte[] gz(byte[] data) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream g = new GZIPOutputStream(out)) {
                g.write(data);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    void buildComponents() {
        putComponent("/ocr_update/ocr-det.onnx.gz", gz(Base64.getDecoder().decode(DET_ONNX)));
        putComponent("/ocr_update/ocr-rec.onnx.gz", gz(Base64.getDecoder().decode(REC_ONNX)));
        putComponent("/ocr_update/ocr-characters.txt.gz", gz(Base64.getDecoder().decode(CHARACTERS)));
        List<String[]> list = new ArrayList<>();
        list.add(new String[]{"voice-common", "iFlytek TTS resource stand-in: common\n"});
        list.add(new String[]{"voice-xiaoyan", "iFlytek TTS voice stand-in: xiaoyan\n"});
        list.add(new String[]{"voice-xiaofeng", "iFlytek TTS voice stand-in: xiaofeng\n"});
        list.add(new String[]{"xiangqi-model", "Xiangqi engine evaluation file stand-in\n"});
        for (int i = 1; i <= 16; i++) {
            String n = String.format("%02d", i);
            list.add(new String[]{"xiangqi-audio-" + n, "Xiangqi audio bank stand-in " + n + "\n"});
        }
        for (String[] c : list) {
            byte[] body = gz(text(c[1]));
            putComponent("/app_update/component-" + c[0] + "-" + StubServer.sha256(body) + ".gz", body);
        }
        // The broadcast catalogue: stubs/radio/gen_radio.py made this gzip and pinned it (and the
        // slices inside it) in optional-assets.json and RadioCatalog.regions.
        byte[] radio = radioCatalog();
        putComponent("/app_update/component-radio-" + StubServer.sha256(radio) + ".gz", radio);
        byte[] bundle = text("Dou Dizhu audio bundle stand-in: 164 clips\n");
        putComponent("/app_update/doudizhu-audio-android-" + StubServer.sha256(bundle) + ".bundle", bundle);
    }

    /** stubs/radio/radio-catalog.bin.gz, found from the project directory the tests run in. */
    static byte[] radioCatalog() {
        java.nio.file.Path file = java.nio.file.Paths.get(System.getProperty("basedir", "."), "stubs", "radio", "radio-catalog.bin.gz");
        try {
            return java.nio.file.Files.readAllBytes(file);
        } catch (IOException e) {
            throw new IllegalStateException("广播目录文件缺失：" + file, e);
        }
    }

    /**
     * The stations' addresses in the broadcast catalogue (radio.stream-host.example): R-N.mp3 a
     * short MP3 stream, R-N.m3u a playlist naming that stream (as radio sites hand them out:
     * entries titled with the station's name, the stream's full address and a backup address of it).
     */
    StubServer.Reply radio(StubServer.Call c, String p) {
        String[] m = StubServer.match("/radio/stream/(\\d{1,3})-(\\d)\\.mp3", p);
        if (m != null) return StubServer.file(c, MediaApi.mp3(64, 30, "radio/" + m[1] + "-" + m[2]), "audio/mpeg");
        m = StubServer.match("/radio/list/(\\d{1,3})-(\\d)\\.m3u", p);
        if (m == null) return null;
        String name = stationOf(RADIO_HOST + p.substring("/radio/".length()));
        if (name == null) throw new StubServer.Fail(404, "not_found", "电台列表不存在");
        String stream = RADIO_HOST + "stream/" + m[1] + "-" + m[2] + ".mp3";
        String list = "#EXTM3U\n#EXTINF:-1," + name + "\n" + stream + "\n#EXTINF:-1," + name + "\n" + stream + "?backup=1\n";
        return StubServer.Reply.text(200, "audio/x-mpegurl; charset=utf-8", list);
    }

    /** Where the catalogue's station addresses live. */
    static final String RADIO_HOST = "https://radio.stream-host.example/radio/";

    /** The name of the catalogue's station that has address among its urls (the regions' slices in turn); null if none. */
    static String stationOf(String address) {
        try (java.util.zip.GZIPInputStream in = new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(radioCatalog()))) {
            org.json.JSONTokener slices = new org.json.JSONTokener(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            while (slices.more()) {
                JSONArray region = (JSONArray) slices.nextValue();
                for (int i = 0; i < region.length(); i++) {
                    JSONArray urls = region.getJSONObject(i).getJSONArray("urls");
                    for (int j = 0; j < urls.length(); j++) {
                        if (address.equals(urls.getString(j))) return region.getJSONObject(i).getString("name");
                    }
                }
            }
            return null;
        } catch (IOException | org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    void putComponent(String path, byte[] body) {
        components.put(path, body);
    }

    /**
     * The native ONNX Runtime libraries come from the onnxruntime jar on the classpath, in the
     * folder of this machine (linux-aarch64 on Arm64, linux-x64 on x86-64: the ones ONNX Runtime
     * loads here and the build pinned in the manifest), gzipped on first request.
     */
    byte[] nativeComponent(String name) throws IOException {
        String path = "/ocr_update/ocr-" + name + ".gz";
        byte[] held = components.get(path);
        if (held != null) return held;
        String folder = System.getProperty("os.arch").equals("aarch64") ? "linux-aarch64" : "linux-x64";
        try (InputStream in = Downloads.class.getClassLoader().getResourceAsStream("ai/onnxruntime/native/" + folder + "/" + name)) {
            if (in == null) return null;
            byte[] body = gz(in.readAllBytes());
            components.put(path, body);
            return body;
        }
    }

    /** 116 materials: 整点/0-23, 时/0-23, 分/01-59 and the nine cues, each a short MP3. */
    void buildClock() {
        List<String> paths = new ArrayList<>();
        for (int h = 0; h <= 23; h++) paths.add("整点/" + h + ".mp3");
        for (int h = 0; h <= 23; h++) paths.add("时/" + h + ".mp3");
        for (int m = 1; m <= 59; m++) paths.add(String.format("分/%02d.mp3", m));
        String[] cues = {"音效/信息提示音3.mp3", "音效/现在.mp3", "音效/凌晨.mp3", "音效/清晨.mp3", "音效/早上.mp3",
            "音效/上午.mp3", "音效/中午.mp3", "音效/下午.mp3", "音效/晚上.mp3"};
        for (String c : cues) paths.add(c);
        for (String p : paths) clock.put(p, MediaApi.mp3(128, 1, "clock/" + p));
    }

    public JSONObject clockManifest() {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, byte[]> e : clock.entrySet()) {
            JSONObject o = new JSONObject();
            AccountApi.put(o, "path", e.getKey());
            AccountApi.put(o, "size", e.getValue().length);
            AccountApi.put(o, "sha256", StubServer.sha256(e.getValue()));
            list.put(o);
        }
        JSONObject m = new JSONObject();
        AccountApi.put(m, "version", "clock-" + StubServer.sha256(list.toString()).substring(0, 12));
        AccountApi.put(m, "files", list);
        return m;
    }

    public StubServer.Reply handle(StubServer.Call c) throws Exception {
        String p = c.path;
        byte[] comp = components.get(p);
        if (comp != null) return StubServer.file(c, comp, p.endsWith(".gz") ? "application/gzip" : "application/octet-stream");
        String[] m = StubServer.match("/ocr_update/ocr-(libonnxruntime\\.so|libonnxruntime4j_jni\\.so)\\.gz", p);
        if (m != null) {
            byte[] body = nativeComponent(m[1]);
            return body == null ? null : StubServer.file(c, body, "application/gzip");
        }
        if (p.startsWith("/radio/")) return radio(c, p);
        if (p.equals("/jalnevia_clock/manifest.json")) {
            return StubServer.Reply.text(200, "application/json; charset=utf-8", clockManifest().toString());
        }
        if (p.startsWith("/jalnevia_clock/")) {
            byte[] data = clock.get(p.substring("/jalnevia_clock/".length()));
            return data == null ? null : StubServer.file(c, data, "audio/mpeg");
        }
        if (p.equals("/jalnevia_update/latest.json")) return StubServer.Reply.json(200, release());
        m = StubServer.match("/jalnevia_update/(jalnevia-[0-9.]+-\\d+\\.apk)", p);
        if (m != null) {
            // Only the current release's package is kept; an older address is gone (410).
            if (!m[1].equals("jalnevia-" + releaseName + "-" + releaseCode + ".apk")) throw new StubServer.Fail(410, "gone", "安装包已下架");
            return StubServer.file(c, apk(releaseCode, releaseName, ""), "application/vnd.android.package-archive");
        }
        if (p.equals("/api/beta/permit")) return betaPermit(c);
        if (p.equals("/beta") || p.startsWith("/beta/") || p.matches("/beta[A-Za-z0-9_-]{1,120}\\.apk")) return beta(c, p);
        if (p.equals("/api/files/permit")) return filePermit(c);
        m = StubServer.match("/app_files/api/(list|upload|delete)(?:/([a-f0-9]{32}))?", p);
        if (m != null) return filesApi(c, m[1], m[2]);
        m = StubServer.match("/app_files/d/([a-f0-9]{64})", p);
        if (m != null) {
            byte[] data = fileData.get(m[1]);
            return data == null ? null : StubServer.file(c, data, "application/octet-stream");
        }
        if (p.equals("/api/diagnostics") || p.equals("/api/diagnostic-logs")) return diagnostic(c);
        return null;
    }

    // ---- updates and beta ----

    public JSONObject release() {
        byte[] apk = apk(releaseCode, releaseName, "");
        String file = "jalnevia-" + releaseName + "-" + releaseCode + ".apk";
        JSONObject o = StubServer.ok("versionCode", releaseCode, "versionName", releaseName,
                "changelog", new JSONArray().put(releaseNotes), "url", "https://updates.example/jalnevia_update/" + file,
                "apkUrl", "https://updates.example/jalnevia_update/" + file, "apkSize", apk.length,
                "fileName", file, "size", apk.length, "sha256", StubServer.sha256(apk), "minVersionCode", 1,
                "force", false, "publishedAt", StubServer.now());
        return o;
    }

    /** A test publishes a newer release than the installed one. */
    public void publishRelease(int code, String name, String notes) {
        releaseCode = code;
        releaseName = name;
        releaseNotes = notes;
    }

    /** The packages made so far, by version: aapt runs once for each. */
    static final Map<String, byte[]> packages = new ConcurrentHashMap<>();

    /**
     * The package file: an unsigned archive that Debian's aapt (as the build uses it) packs from
     * a manifest naming the app's package, the version and the meta-data the app reads
     * (jalnevia.releaseChannel, and jalnevia.betaBuildId "b" + the build for a beta), so the
     * package manager reads it back. aapt packs the same bytes for the same manifest.
     */
    public static byte[] apk(int code, String name, String buildId) {
        return packages.computeIfAbsent(code + "/" + name + "/" + buildId, key -> {
            try {
                java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("jalnevia-apk");
                java.nio.file.Path manifest = dir.resolve("AndroidManifest.xml"), apk = dir.resolve("package.apk");
                java.nio.file.Files.write(manifest, text("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                        + " package=\"com.jalnevia.app\" android:versionCode=\"" + code + "\" android:versionName=\"" + name + "\">"
                        + "<application><meta-data android:name=\"jalnevia.releaseChannel\" android:value=\""
                        + (buildId.isEmpty() ? "stable" : "beta") + "\"/><meta-data android:name=\"jalnevia.betaBuildId\""
                        + " android:value=\"" + (buildId.isEmpty() ? "" : "b" + buildId) + "\"/></application></manifest>\n"));
                Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.toString(), "-I",
                        "/usr/share/android-framework-res/framework-res.apk", "-F", apk.toString()).redirectErrorStream(true).start();
                String log = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (aapt.waitFor() != 0) throw new IOException("aapt package: " + log);
                byte[] bytes = java.nio.file.Files.readAllBytes(apk);
                java.nio.file.Files.delete(apk);
                java.nio.file.Files.delete(manifest);
                java.nio.file.Files.delete(dir);
                return bytes;
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    String betaFile() {
        return "jalnevia-beta-" + betaBuildId + ".apk";
    }

    JSONObject betaRelease() {
        byte[] apk = apk(betaCode, betaName, betaBuildId);
        return StubServer.ok("channel", "beta", "platform", "android", "available", true,
                "versionName", betaName, "versionCode", betaCode, "buildId", betaBuildId, "fileName", betaFile(),
                "packageSha256", StubServer.sha256(apk), "packageSize", apk.length,
                "changelog", new JSONArray().put("新版尝鲜：改进朗读与播放。"));
    }

    StubServer.Reply betaPermit(StubServer.Call c) {
        AccountApi.User u = server.accounts.user(c);
        if (!u.admin && !u.betaTester) throw new StubServer.Fail(403, "beta_denied", "当前账号没有新版尝鲜资格");
        if (!"android".equals(c.json().optString("platform", "android"))) throw new StubServer.Fail(400, "bad_platform", "平台无效");
        String permit = StubServer.sha256("beta/" + u.id + "/" + System.nanoTime());
        betaPermits.put(permit, String.valueOf(u.id));
        JSONObject o = betaRelease();
        AccountApi.put(o, "permit", permit);
        AccountApi.put(o, "endpoint", "https://updates.example/beta");
        return StubServer.Reply.json(200, o);
    }

    /** The beta host: its release description, or the package named by fileName. */
    StubServer.Reply beta(StubServer.Call c, String p) {
        String auth = c.header("Authorization");
        if (!auth.startsWith("Beta ") || !betaPermits.containsKey(auth.substring(5).trim())) {
            throw new StubServer.Fail(401, "invalid_permit", "Beta授权无效");
        }
        // BetaUpdater asks for /beta/manifest/android and /beta/package/android/FILE.
        String name = p.replaceFirst("^/beta/?", "").replaceFirst("^package/android/", "");
        if (name.isEmpty() || name.equals("latest.json") || name.equals("release") || name.equals("manifest/android")) {
            return StubServer.Reply.json(200, betaRelease());
        }
        if (name.equals(betaFile())) return StubServer.file(c, apk(betaCode, betaName, betaBuildId), "application/vnd.android.package-archive");
        return null;
    }

    // ---- cloud files ----

    StubServer.Reply filePermit(StubServer.Call c) {
        AccountApi.User u = server.accounts.user(c);
        JSONObject b = c.json();
        String action = b.optString("action");
        if (!java.util.Arrays.asList("list", "upload", "delete").contains(action)) throw new StubServer.Fail(400, "bad_action", "直链操作无效");
        if ("upload".equals(action) && !u.isVip()) throw new StubServer.Fail(403, "vip_required", "会员才能上传直链文件");
        String permit = StubServer.sha256("files/" + u.id + "/" + action + "/" + System.nanoTime());
        filePermits.put(permit, new long[]{u.id, StubServer.now() + 600});
        filePermitScope.put(permit, action + "/" + b.optString("fileId", ""));
        return StubServer.okReply("permit", permit, "expiresAt", StubServer.now() + 600);
    }

    JSONObject fileList(AccountApi.User u) {
        LinkedHashMap<String, JSONObject> mine = files.computeIfAbsent(u.id, k -> new LinkedHashMap<>());
        JSONArray items = new JSONArray();
        long used = 0;
        for (JSONObject f : mine.values()) {
            items.put(f);
            used += f.optLong("size");
        }
        return StubServer.ok("items", items, "total", FILES_QUOTA, "remaining", FILES_QUOTA - used, "canUpload", u.isVip());
    }

    /** Each permit serves one request of the action (and file) it was issued for. */
    StubServer.Reply filesApi(StubServer.Call c, String action, String id) {
        String auth = c.header("Authorization");
        String permit = auth.startsWith("Files ") ? auth.substring(6).trim() : "";
        long[] held = filePermits.remove(permit);
        String scope = filePermitScope.remove(permit);
        if (held == null || held[1] < StubServer.now()) throw new StubServer.Fail(401, "invalid_permit", "直链授权无效或已过期");
        if (!scope.startsWith(action + "/") || "delete".equals(action) && !scope.equals("delete/" + id)) {
            throw new StubServer.Fail(403, "permit_scope", "直链授权与操作不符");
        }
        AccountApi.User u = server.accounts.usersById.get(held[0]);
        LinkedHashMap<String, JSONObject> mine = files.computeIfAbsent(u.id, k -> new LinkedHashMap<>());
        synchronized (mine) {
            if ("upload".equals(action)) {
                String name = StubServer.decode(c.header("X-File-Name")).trim();
                if (name.isEmpty() || name.length() > 200 || name.matches(".*[\\\\/\\x00-\\x1f].*")) throw new StubServer.Fail(400, "bad_name", "文件名无效");
                if (c.body.length == 0) throw new StubServer.Fail(400, "empty", "文件为空");
                if (fileList(u).optLong("remaining") < c.body.length) throw new StubServer.Fail(413, "quota", "剩余空间不足");
                String sha = StubServer.sha256(c.body);
                JSONObject f = new JSONObject();
                String fid = StubServer.sha256(u.id + "/" + sha + "/" + System.nanoTime()).substring(0, 32);
                // Each file has its own link, so deleting it ends that link whoever holds the same bytes.
                String link = StubServer.sha256("link/" + fid + "/" + System.nanoTime());
                fileData.put(link, c.body);
                AccountApi.put(f, "id", fid);
                AccountApi.put(f, "name", name);
                AccountApi.put(f, "size", c.body.length);
                AccountApi.put(f, "sha256", sha);
                AccountApi.put(f, "url", "https://www.files.example/app_files/d/" + link);
                AccountApi.put(f, "createdAt", StubServer.now());
                mine.put(fid, f);
                JSONObject o = fileList(u);
                AccountApi.put(o, "item", f);
                return StubServer.Reply.json(200, o);
            }
            if ("delete".equals(action)) {
                JSONObject gone = mine.remove(id);
                if (gone == null) throw new StubServer.Fail(404, "not_found", "文件不存在");
                // The file's link stops working with it.
                fileData.remove(gone.optString("url").replaceFirst(".*/", ""));
                return StubServer.Reply.json(200, fileList(u));
            }
            return StubServer.Reply.json(200, fileList(u));
        }
    }

    // ---- diagnostics ----

    StubServer.Reply diagnostic(StubServer.Call c) {
        AccountApi.User u = server.accounts.user(c);
        // A JSON upload carries the text as "log" beside its form fields; a plain one is the text.
        String raw = c.bodyText();
        String body = raw.trim().startsWith("{") ? c.json().optString("log", "") : raw;
        if (body.trim().isEmpty() || body.length() > 2 * 1024 * 1024) throw new StubServer.Fail(400, "bad_log", "日志内容无效");
        JSONObject rec = new JSONObject();
        String logId = "log-" + StubServer.sha256(u.id + "/" + body + "/" + System.nanoTime()).substring(0, 20);
        AccountApi.put(rec, "logId", logId);
        AccountApi.put(rec, "userId", u.id);
        AccountApi.put(rec, "bytes", body.length());
        AccountApi.put(rec, "body", body);
        if (raw.trim().startsWith("{")) AccountApi.put(rec, "fields", c.json());
        synchronized (diagnostics) {
            diagnostics.add(rec);
        }
        return StubServer.okReply("logId", logId);
    }
}
