package com.jalnevia.app;

import java.net.URI;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The 声音巴士 (vbus.cc) addresses the app accepts: a program's source address (a vbus.cc page
 * that redirects to, or answers with, the program's audio address; VBusNetworkClient.getPlayUrl
 * requests it), the API's program item address (ProgramApi's program/item?program_id=), and the
 * checks a returned play address must pass. Its list addresses are those PersonalContent builds
 * (user/program|album|attitude|collection?uid=), and it reads the lists they answer
 * ({code:1, data:{list:[...]}}) into entries.
 */
public final class VoiceUrlCodec {
    public static final String API_PREFIX = "/api/";
    public static final String PROGRAM_ITEM_PATH = "/api/v1/program/item";
    public static final String ALBUM_ITEM_PATH = "/api/v1/album/item";
    /** Ids and uids: what PersonalContent and isProgramUri accept. */
    static final String ID_PATTERN = "[A-Za-z0-9_-]{1,200}";
    /** The user list addresses (PersonalContent.sectionRequest) and the section each one lists. */
    static final String[][] USER_LISTS = {
            {"/api/v1/user/program", "programs"}, {"/api/v1/user/album", "albums"},
            {"/api/v1/user/attitude", "liked"}, {"/api/v1/user/collection", "collected"}};
    static final String USER_PROFILE_PATH = "/api/v1/user/profile";

    /**
     * The source address in one form (https://vbus.cc + path + query), or "" when raw is not a
     * vbus.cc address: https only, on vbus.cc or www.vbus.cc at the default port, no user info or
     * fragment, with a path beyond the site root, and not an API address (those answer JSON, not
     * an audio address).
     */
    public static String normalizeSourceUrl(String raw) {
        URI uri = parse(raw);
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme()) || !isVbusHost(uri) || isBare(uri)
                || uri.getRawPath().startsWith(API_PREFIX)) {
            return "";
        }
        String query = uri.getRawQuery();
        return "https://vbus.cc" + uri.getRawPath() + (query == null || query.isEmpty() ? "" : "?" + query);
    }

    /**
     * True for an address that names no file: no path, or only "/" (where a vbus.cc page redirects
     * when the program is gone), so it is never taken as a play address.
     */
    public static boolean isBareUrl(String url) {
        URI uri = parse(url);
        return uri == null || isBare(uri);
    }

    /** True for an address of vbus.cc's API (/api/...), which is never a play address. */
    public static boolean isVbusApiUrl(String url) {
        URI uri = parse(url);
        return uri != null && isVbusHost(uri) && uri.getRawPath() != null && uri.getRawPath().startsWith(API_PREFIX);
    }

    /**
     * True for the API's program item address with a program id
     * (https://vbus.cc/api/v1/program/item?program_id=ID, as ProgramApi requests it).
     */
    public static boolean isProgramUri(String url) {
        URI uri = parse(url);
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme()) || !isVbusHost(uri)
                || !PROGRAM_ITEM_PATH.equals(uri.getRawPath())) {
            return false;
        }
        String query = uri.getRawQuery();
        return query != null && query.matches("program_id=[A-Za-z0-9_-]{1,200}");
    }

    /**
     * The section (programs, albums, liked, collected) a user list address names, as
     * PersonalContent.sectionRequest builds them; "" for any other link.
     */
    public static String listTypeFromLink(String link) {
        URI uri = parse(link);
        if (uri == null || !isVbusHost(uri)) return "";
        for (String[] list : USER_LISTS) {
            if (list[0].equals(uri.getRawPath())) return list[1];
        }
        return "";
    }

    /**
     * The uid a link belongs to: the uid of a user address (profile or one of its lists) or of a
     * PersonalContent section key; "" when it names none or a malformed one.
     */
    public static String extractUserId(String link) {
        String fromKey = PersonalContent.extractUid(link);
        if (!fromKey.isEmpty()) return fromKey;
        URI uri = parse(link);
        if (uri == null || !isVbusHost(uri)) return "";
        String path = uri.getRawPath();
        if (!USER_PROFILE_PATH.equals(path) && listTypeFromLink(link).isEmpty()) return "";
        String uid = MainActivity.ApiClient.queryParam(uri.toString(), "uid").trim();
        return uid.matches(ID_PATTERN) ? uid : "";
    }

    /**
     * The program item address of a link that is one (in the one form VBusNetworkClient accepts:
     * https://vbus.cc/api/v1/program/item?program_id=ID), or "" for any other link.
     */
    public static String buildProgramUri(String link) {
        if (!isProgramUri(link)) return "";
        return programUri(MainActivity.ApiClient.queryParam(link.trim(), "program_id"));
    }

    /**
     * The address a program plays from when its link names no program item: its source address
     * as a program item address when it is one, else as a vbus.cc source address
     * (normalizeSourceUrl, which VBusNetworkClient.getPlayUrl resolves); "" for anything else.
     */
    public static String programUriFromSource(String sourceLink) {
        String program = buildProgramUri(sourceLink);
        return program.isEmpty() ? normalizeSourceUrl(sourceLink) : program;
    }

    /** https://vbus.cc/api/v1/program/item?program_id=ID, or "" when id is not a usable id. */
    public static String programUri(String id) {
        String value = id == null ? "" : id.trim();
        return value.matches(ID_PATTERN) ? "https://vbus.cc" + PROGRAM_ITEM_PATH + "?program_id=" + value : "";
    }

    /**
     * The albums of a list answer (user/album) as list entries: source vbus, kind album, their
     * id, name, description, owner uid and program count, linked to their album item address.
     * Entries without a usable id are left out.
     */
    public static ArrayList<MainActivity.SongInfo> parseAlbums(String body) throws JSONException {
        ArrayList<MainActivity.SongInfo> out = new ArrayList<>();
        JSONArray list = listOf(body);
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item == null) continue;
            String id = PersonalContent.optString("album_id", item).trim();
            if (!id.matches(ID_PATTERN)) continue;
            MainActivity.SongInfo album = new MainActivity.SongInfo();
            album.source = "vbus";
            album.provider = "vbus";
            album.resultType = "album";
            album.kind = "album";
            album.id = id;
            album.key = id;
            album.albumId = id;
            album.title = PersonalContent.excerpt(200, PersonalContent.optString("album_name", item));
            album.name = album.title;
            album.album = album.title;
            album.albumName = album.title;
            album.intro = PersonalContent.excerpt(1000, PersonalContent.optString("album_description", item));
            album.userId = PersonalContent.optString("uid", item).trim();
            album.totalCount = PersonalContent.optPositiveInt("program_count", item);
            album.link = "https://vbus.cc" + ALBUM_ITEM_PATH + "?album_id=" + id;
            // A list entry, not something to play itself.
            album.playable = false;
            out.add(album);
        }
        return out;
    }

    /**
     * The programs of a list answer (user/program, user/attitude, user/collection) as playable
     * entries: source vbus, their id, title, text, owner uid, album and tags; link is the
     * program item address, and url/sourceLink the audio it plays (the uploaded file, else the
     * linked address). Entries without a usable id are left out.
     */
    public static ArrayList<MainActivity.SongInfo> parsePrograms(String body) throws JSONException {
        ArrayList<MainActivity.SongInfo> out = new ArrayList<>();
        JSONArray list = listOf(body);
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item == null) continue;
            String id = PersonalContent.optString("program_id", item).trim();
            if (!id.matches(ID_PATTERN)) continue;
            MainActivity.SongInfo program = new MainActivity.SongInfo();
            program.source = "vbus";
            program.provider = "vbus";
            program.resultType = "program";
            program.mediaType = "program";
            program.id = id;
            program.key = id;
            program.title = PersonalContent.excerpt(200, PersonalContent.optString("program_name", item));
            program.name = program.title;
            program.intro = PersonalContent.excerpt(1000, PersonalContent.optString("content", item));
            program.userId = PersonalContent.optString("uid", item).trim();
            JSONArray albums = item.optJSONArray("albums");
            JSONObject album = albums == null ? null : albums.optJSONObject(0);
            program.albumId = album != null ? PersonalContent.optString("album_id", album).trim()
                    : PersonalContent.optString("album_id", item).trim();
            program.album = album == null ? "" : PersonalContent.excerpt(200, PersonalContent.optString("album_name", album));
            program.albumName = program.album;
            StringBuilder tags = new StringBuilder();
            JSONArray tagList = item.optJSONArray("tags");
            for (int t = 0; tagList != null && t < tagList.length(); t++) {
                JSONObject tag = tagList.optJSONObject(t);
                String name = tag == null ? "" : PersonalContent.excerpt(50, PersonalContent.optString("tag_name", tag));
                if (name.isEmpty()) continue;
                if (tags.length() > 0) tags.append("，");
                tags.append(name);
            }
            program.tags = tags.toString();
            program.link = programUri(id);
            // The uploaded file plays first; a program published by link plays that address.
            String audio = MainActivity.ApiClient.firstNonBlank(
                    playableAddress(PersonalContent.optString("file_path", item)),
                    playableAddress(PersonalContent.optString("third_party_url", item)));
            program.url = audio;
            program.playUrl = audio;
            program.sourceLink = audio;
            program.playable = true;
            out.add(program);
        }
        return out;
    }

    /** An http(s) address that may be played (not bare, not vbus.cc's API), or "". */
    static String playableAddress(String raw) {
        URI uri = parse(raw);
        if (uri == null || isBare(uri) || isVbusApiUrl(raw)) return "";
        return uri.toString();
    }

    /** The list of a vbus.cc list answer; an answer without code 1 throws its message. */
    static JSONArray listOf(String body) throws JSONException {
        JSONObject envelope = new JSONObject(body == null || body.trim().isEmpty() ? "{}" : body.trim());
        if (envelope.optInt("code", 0) != 1) {
            String message = PersonalContent.excerpt(200, PersonalContent.optString("msg", envelope));
            throw new PersonalContent.ContentException(message.isEmpty() ? "声音巴士内容暂时不可用" : message);
        }
        JSONObject data = envelope.optJSONObject("data");
        JSONArray list = data == null ? null : data.optJSONArray("list");
        if (list == null) throw new JSONException("声音巴士列表缺少 list");
        return list;
    }

    /** The http(s) address without user info or fragment, or null when it is anything else. */
    static URI parse(String raw) {
        String text = raw == null ? "" : raw.trim();
        if (text.isEmpty() || text.length() > 2048) return null;
        try {
            URI uri = new URI(text);
            if (!"https".equalsIgnoreCase(uri.getScheme()) && !"http".equalsIgnoreCase(uri.getScheme())
                    || uri.getHost() == null
                    || uri.getRawUserInfo() != null || uri.getRawFragment() != null) {
                return null;
            }
            return uri;
        } catch (Exception invalid) {
            return null;
        }
    }

    static boolean isVbusHost(URI uri) {
        String host = uri.getHost().toLowerCase(Locale.US);
        int port = uri.getPort();
        return ("vbus.cc".equals(host) || "www.vbus.cc".equals(host))
                && (port == -1 || port == ("https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80));
    }

    static boolean isBare(URI uri) {
        String path = uri.getRawPath();
        return path == null || path.isEmpty() || "/".equals(path);
    }
}
