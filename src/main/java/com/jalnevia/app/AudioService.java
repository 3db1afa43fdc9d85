/*
 * Validates user input and server replies for managing albums and programs (audio items) on a
 * remote audio service, and turns them into immutable request descriptors without doing any
 * network I/O itself. Drafts are built from form input and checked against the caller's album
 * list, then combined with a login token into POST descriptors. Update and delete first need
 * buildDetailRefreshPlan, whose GET descriptor fetches a fresh detail. The parsed AlbumDetail or
 * ProgramDetail must then match that plan's kind, action, target id and owner before a write
 * descriptor is built. Every failure is reported as a ValidationException carrying a user-facing
 * message, and server JSON is read through optString and optInt, so wrong types become empty or
 * zero.
 */
package com.jalnevia.app;

import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AudioService {
    /**
     * In sanitizeText and collapseWhitespace these caps count characters of the cleaned output. In
     * sanitizeUrl and requireLoginToken they count the raw trimmed input.
     */
    private static final int MAX_TITLE_TEXT = 300;
    private static final int MAX_TAG_LENGTH = 2000;
    private static final int MAX_URL_LENGTH = 8192;
    private static final int MAX_CONTENT_LENGTH = 20000;
    private static final int MAX_LOGIN_TOKEN_LENGTH = 4096;

    /**
     * Unchecked, so callers need no throws clause. A null message is replaced by a fixed fallback
     * text, so getMessage never returns null for these exceptions.
     */
    public static final class ValidationException extends RuntimeException {
        public ValidationException(String message) {
            super(message == null ? "声音巴士操作暂时不可用" : message);
        }
    }

    /**
     * One entry of the caller's album list; checkAlbumOwnership compares id and uid, while name is
     * only carried along.
     */
    public static final class AlbumChoice {
        public final String id;
        public final String uid;
        public final String name;

        public AlbumChoice(String id, String uid, String name) {
            this.id = id;
            this.uid = uid;
            this.name = name;
        }

        @Override
        public String toString() {
            return ai.onnxruntime.a_2.h(new StringBuilder("AlbumChoice{id=").append(id).append(", uid="), uid, "}");
        }
    }

    /**
     * Album as parsed from a fresh detail reply; programCount is clamped to zero or more, so a
     * negative server count reads as 0 and adds no note to the delete warning.
     */
    public static final class AlbumDetail {
        public final String id;
        public final String uid;
        public final String name;
        public final String description;
        public final int programCount;

        public AlbumDetail(String id, String uid, String name, String description, int programCount) {
            this.id = id;
            this.uid = uid;
            this.name = name;
            this.description = description;
            this.programCount = Math.max(0, programCount);
        }

        /**
         * Leaves out name and description.
         */
        @Override
        public String toString() {
            return "AlbumDetail{id=" + id + ", uid=" + uid + ", programs=" + programCount + "}";
        }
    }

    /**
     * Program as parsed from a fresh detail reply. albumId is the first album in the reply with a
     * valid id, tags is a comma-joined list without duplicates, and either may be empty.
     */
    public static final class ProgramDetail {
        public final String id;
        public final String uid;
        public final String name;
        public final String content;
        public final String albumId;
        public final String albumName;
        public final String tags;
        public final String thirdPartyUrl;

        public ProgramDetail(
                String id,
                String uid,
                String name,
                String content,
                String albumId,
                String albumName,
                String tags,
                String thirdPartyUrl) {
            this.id = id;
            this.uid = uid;
            this.name = name;
            this.content = content;
            this.albumId = albumId;
            this.albumName = albumName;
            this.tags = tags;
            this.thirdPartyUrl = thirdPartyUrl;
        }

        @Override
        public String toString() {
            return ai.onnxruntime.a_2.h(new StringBuilder("ProgramDetail{id=").append(id).append(", uid=").append(uid)
                .append(", album="), albumId, "}");
        }
    }

    /**
     * Album name and description to send; buildAlbumCreateRequest and buildAlbumUpdateRequest put
     * both into the params as given, without further checks.
     */
    public static final class AlbumDraft {
        public final String name;
        public final String description;

        public AlbumDraft(String name, String description) {
            this.name = name;
            this.description = description;
        }

        /**
         * Prints a fixed text, so neither field appears in the string.
         */
        @Override
        public String toString() {
            return "AlbumDraft{ready=true}";
        }
    }

    /**
     * Cleaned program input from buildProgramCreateDraft or buildProgramUpdateDraft. source is
     * third_party, local_upload or preserve, and only local_upload sets the localUpload flag of
     * the later request.
     */
    public static final class ProgramDraft {
        public final String uid;
        public final String title;
        public final String content;
        public final String albumId;
        public final String tag;
        public final String thirdPartyUrl;
        public final String source;

        public ProgramDraft(
                String uid,
                String title,
                String content,
                String albumId,
                String tag,
                String thirdPartyUrl,
                String localPath,
                String source) {
            this.uid = uid;
            this.title = title;
            this.content = content;
            this.albumId = albumId;
            this.tag = tag;
            this.thirdPartyUrl = thirdPartyUrl;
            this.source = source;
        }

        @Override
        public String toString() {
            return ai.onnxruntime.a_2.h(new StringBuilder("ProgramDraft{album=").append(albumId).append(", source="),
                source, "}");
        }
    }

    /**
     * Describes one HTTP call for a caller to execute. authenticated, bodyRequired and
     * jsonResponse are fixed true on every instance, params is a read-only copy in insertion
     * order, and both messages are never null.
     */
    public static final class RequestDescriptor {
        public final String method;
        public final String url;
        public final String action;
        public final String entity;
        public final String id;
        public final Map<String, String> params;
        public final boolean authenticated = true;
        public final boolean bodyRequired = true;
        public final boolean destructive;
        public final boolean jsonResponse = true;
        public final boolean localUpload;
        public final String successMessage;
        public final String failureMessage;
        public final String resultType;

        public RequestDescriptor(
                String method,
                String url,
                String action,
                String entity,
                String id,
                Map<String, String> params,
                boolean destructive,
                boolean localUpload,
                String successMessage,
                String failureMessage,
                String resultType) {
            this.method = method;
            this.url = url;
            this.action = action;
            this.entity = entity;
            this.id = id;
            // Defensive copy so later changes to the caller's map do not leak in.
            params = params == null ? new LinkedHashMap<>() : new LinkedHashMap<>(params);
            // Wrapping makes params read-only for anyone holding the descriptor; iteration keeps
            // the order in which the builder inserted the keys.
            this.params = Collections.unmodifiableMap(params);
            this.destructive = destructive;
            this.localUpload = localUpload;
            // Null messages become empty so parseWriteResult can always hand them to
            // ValidationException; an empty failure message stays empty and is not replaced by the
            // fallback.
            this.successMessage = successMessage == null ? "" : successMessage;
            this.failureMessage = failureMessage == null ? "" : failureMessage;
            this.resultType = resultType;
        }

        @Override
        public String toString() {
            return "RequestDescriptor{" + entity + ", action=" + action
                + ", authenticated=" + authenticated + ", destructive=" + destructive + "}";
        }
    }

    /**
     * Built by buildDetailRefreshPlan and later checked by checkManageable against the freshly
     * parsed detail; confirmed is true only when action is delete.
     */
    public static final class OperationPlan {
        public final String kind;
        public final String action;
        public final String targetId;
        public final String ownerUid;
        public final RequestDescriptor request;
        public final boolean confirmed;

        public OperationPlan(
                String kind,
                String action,
                String targetId,
                String ownerUid,
                RequestDescriptor request,
                boolean confirmed) {
            this.kind = kind;
            this.action = action;
            this.targetId = targetId;
            this.ownerUid = ownerUid;
            this.request = request;
            this.confirmed = confirmed;
        }

        @Override
        public String toString() {
            return "OperationPlan{" + kind + ", action=" + action
                + ", freshDetail=true, confirmed=" + confirmed + "}";
        }
    }

    /**
     * Holds only the descriptor's success message; toString returns it unchanged and never null.
     */
    public static final class WriteResult {
        public final String message;

        public WriteResult(String message) {
            this.message = message == null ? "" : message;
        }

        @Override
        public String toString() {
            return message;
        }
    }

    /**
     * Builds the confirmation text from a fresh AlbumDetail; a non-empty name is quoted into the
     * sentence. Example: programCount 3 prefixes a note that the album still holds 3 programs,
     * while 0 adds nothing.
     */
    public static String buildAlbumDeleteWarning(AlbumDetail detail) {
        if (detail == null) {
            throw new ValidationException("删除前需要重新读取专辑详情");
        }
        String name = detail.name;
        String target = name.length() == 0 ? "该专辑" : ai.onnxruntime.b_2.g("专辑“", name, "”");
        String programs = detail.programCount > 0
            ? "该专辑仍含 " + detail.programCount + " 个节目，服务端可能拒绝删除。"
            : "";
        return programs + "确定删除" + target + "吗？删除后不可恢复。";
    }

    /**
     * Same shape as the album warning but without a program count; an empty name falls back to a
     * generic target phrase.
     */
    public static String buildProgramDeleteWarning(ProgramDetail detail) {
        if (detail == null) {
            throw new ValidationException("删除前需要重新读取节目详情");
        }
        String name = detail.name;
        String target = name.length() == 0 ? "该节目" : ai.onnxruntime.b_2.g("节目“", name, "”");
        return ai.onnxruntime.b_2.g("确定删除", target, "吗？删除后不可恢复。");
    }

    /**
     * Checks run in a fixed order, so the first failure decides the message: account uid, title,
     * album id, album ownership, then audio source. sanitizeUrl silently turns an over-long or
     * control-character URL or path into empty. Such input therefore ends in the 'choose a file or
     * enter a URL' error rather than a URL error. Example: an empty URL with a path set gives
     * source local_upload, while setting both keeps only the URL.
     */
    public static ProgramDraft buildProgramCreateDraft(
            String uid,
            String title,
            String content,
            String albumId,
            String tag,
            String thirdPartyUrl,
            String localPath,
            ArrayList<AlbumChoice> albums) {
        String ownerUid = requireNonBlankId(uid, "声音巴士账号没有可用 UID");
        String programTitle = requireTitle(title, "节目标题");
        String selectedAlbum = requireNonBlankId(albumId, "请选择所属专辑");
        checkAlbumOwnership(selectedAlbum, ownerUid, albums);
        String url = sanitizeUrl(thirdPartyUrl);
        String path = sanitizeUrl(localPath);
        // Creating requires at least one audio source; buildProgramUpdateDraft allows none.
        if (url.length() == 0 && path.length() == 0) {
            throw new ValidationException("请选择本地音频文件或填写第三方播放地址");
        }
        String source;
        if (url.length() > 0) {
            // A third-party URL takes precedence over a local file.
            validateThirdPartyUrl(url);
            path = "";
            source = "third_party";
        } else {
            source = "local_upload";
        }
        // Content keeps its line breaks and is capped at MAX_CONTENT_LENGTH output characters,
        // while the tag is flattened to one line with single spaces.
        return new ProgramDraft(ownerUid, programTitle, sanitizeText(MAX_CONTENT_LENGTH, content), selectedAlbum,
            collapseWhitespace(MAX_TAG_LENGTH, tag), url, path, source);
    }

    /**
     * Same checks as create, except that no audio source is required. With neither URL nor path,
     * source is preserve and both fields are empty.
     */
    public static ProgramDraft buildProgramUpdateDraft(
            String uid,
            String title,
            String content,
            String albumId,
            String tag,
            String thirdPartyUrl,
            String localPath,
            ArrayList<AlbumChoice> albums) {
        String ownerUid = requireNonBlankId(uid, "声音巴士账号没有可用 UID");
        String programTitle = requireTitle(title, "节目标题");
        String selectedAlbum = requireNonBlankId(albumId, "请选择所属专辑");
        checkAlbumOwnership(selectedAlbum, ownerUid, albums);
        String url = sanitizeUrl(thirdPartyUrl);
        String path = sanitizeUrl(localPath);
        String source;
        // A URL still wins over a path here, and a malformed URL throws even when a path was also
        // given.
        if (url.length() > 0) {
            validateThirdPartyUrl(url);
            path = "";
            source = "third_party";
        } else {
            // Without a new source the existing audio is kept.
            source = path.length() > 0 ? "local_upload" : "preserve";
        }
        return new ProgramDraft(ownerUid, programTitle, sanitizeText(MAX_CONTENT_LENGTH, content), selectedAlbum,
            collapseWhitespace(MAX_TAG_LENGTH, tag), url, path, source);
    }

    /**
     * Only the token is checked here, not the draft text. Create has no target, so the id is empty
     * and buildPostRequest keeps it empty.
     */
    public static RequestDescriptor buildAlbumCreateRequest(AlbumDraft draft, String token) {
        requireLoginToken(token);
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("album_name", draft.name);
        params.put("album_description", draft.description);
        return buildPostRequest("album", "create", "", "album/create", params,
            false, false, "专辑创建成功", "专辑创建失败，请稍后重试", "write_result");
    }

    /**
     * localUpload is true only when draft.source is local_upload; third_party_url is sent even
     * when it is empty.
     */
    public static RequestDescriptor buildProgramCreateRequest(ProgramDraft draft, String token) {
        requireLoginToken(token);
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("program_name", draft.title);
        params.put("content", draft.content);
        params.put("album_id", draft.albumId);
        params.put("tag", draft.tag);
        params.put("third_party_url", draft.thirdPartyUrl);
        return buildPostRequest("program", "create", "", "program/create", params,
            false, "local_upload".equals(draft.source),
            "节目发布成功", "节目发布失败，请稍后重试", "write_result");
    }

    /**
     * Needs the album update plan from buildDetailRefreshPlan plus the detail parsed from its
     * reply. checkManageable rejects a plan for another album, action or owner before any param is
     * set.
     */
    public static RequestDescriptor buildAlbumUpdateRequest(
            OperationPlan plan, AlbumDetail detail, AlbumDraft draft, String token) {
        requireLoginToken(token);
        if (detail == null) {
            throw new ValidationException("操作前需要重新读取完整专辑详情");
        }
        checkManageable(plan, "album", "update", detail.id, detail.uid);
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("album_id", detail.id);
        params.put("album_name", draft.name);
        params.put("album_description", draft.description);
        return buildPostRequest("album", "update", detail.id, "album/update", params,
            false, false, "专辑修改成功", "专辑修改失败，请稍后重试", "write_result");
    }

    /**
     * Besides the plan checks, the draft must have been built for the same account uid as the
     * plan.
     */
    public static RequestDescriptor buildProgramUpdateRequest(
            OperationPlan plan,
            ProgramDetail detail,
            ProgramDraft draft,
            String token) {
        requireLoginToken(token);
        if (detail == null) {
            throw new ValidationException("操作前需要重新读取完整节目详情");
        }
        checkManageable(plan, "program", "update", detail.id, detail.uid);
        // This runs after checkManageable, so a stale or mismatched plan reports the 're-read
        // details' message first.
        if (!plan.ownerUid.equals(draft.uid)) {
            throw new ValidationException("只能使用当前账号自己的专辑");
        }
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("program_id", detail.id);
        params.put("program_name", draft.title);
        params.put("content", draft.content);
        params.put("album_id", draft.albumId);
        params.put("tag", draft.tag);
        params.put("third_party_url", draft.thirdPartyUrl);
        return buildPostRequest("program", "update", detail.id, "program/update", params,
            false, "local_upload".equals(draft.source),
            "节目修改成功", "节目修改失败，请稍后重试", "write_result");
    }

    /**
     * Marked destructive and always sends confirm=1 alongside the album id; the plan must have
     * been made for action delete.
     */
    public static RequestDescriptor buildAlbumDeleteRequest(
            OperationPlan plan, AlbumDetail detail, String token) {
        requireLoginToken(token);
        if (detail == null) {
            throw new ValidationException("操作前需要重新读取完整专辑详情");
        }
        checkManageable(plan, "album", "delete", detail.id, detail.uid);
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("album_id", detail.id);
        params.put("confirm", "1");
        return buildPostRequest("album", "delete", detail.id, "album/delete", params,
            true, false, "专辑删除成功", "专辑删除失败，请稍后重试", "write_result");
    }

    /**
     * Any kind other than program is treated as album, which selects album_id, the album item
     * endpoint and album_detail as result type. sanitizeId limits the id to letters, digits,
     * underscore and hyphen, which URLEncoder leaves unchanged. So id ab_12 yields the query
     * album_id=ab_12.
     */
    public static OperationPlan buildDetailRefreshPlan(
            String kind,
            String action,
            String targetId,
            String ownerUid,
            String token) {
        requireLoginToken(token);
        String id = requireNonBlankId(targetId,
            "program".equals(kind) ? "节目编号不可用" : "专辑编号不可用");
        String uid = requireNonBlankId(ownerUid, "声音巴士账号没有可用 UID");
        String idName = "program".equals(kind) ? "program_id" : "album_id";
        String endpoint = "program".equals(kind) ? "program/item" : "album/item";
        String resultType = "program".equals(kind) ? "program_detail" : "album_detail";
        String label = "program".equals(kind) ? "节目" : "专辑";
        String url = "https://vbus.cc/api/v1/" + endpoint + "?" + idName + "="
            + urlValue(id);
        // GET refresh descriptor with no params; destructive and localUpload are both false.
        RequestDescriptor request = new RequestDescriptor("GET", url, "refresh", kind, id,
            Collections.emptyMap(), false, false, label + "详情已刷新",
            label + "详情加载失败，请稍后重试", resultType);
        // action is stored unchecked; it must later equal the action a write builder passes to
        // checkManageable, such as update or delete.
        return new OperationPlan(kind, action, id, uid, request, "delete".equals(action));
    }

    /**
     * Reads data.album from the reply. id and uid must pass the id pattern or the parse fails,
     * while name and description are entity-decoded and may be empty. A program_count given as 2.5
     * or as non-numeric text reads as 0.
     */
    public static AlbumDetail parseAlbumDetail(String payload) {
        JSONObject data = extractDataObject(payload, "album", "专辑详情");
        String id = requireText(optString("album_id", data), "声音巴士专辑详情缺少可用专辑编号");
        String uid = requireText(optString("uid", data), "声音巴士专辑详情缺少可用发布者 UID");
        return new AlbumDetail(id, uid,
            stripHtml(MAX_TITLE_TEXT, optString("album_name", data)),
            stripHtml(MAX_CONTENT_LENGTH, optString("album_description", data)),
            Math.max(0, optInt("program_count", data)));
    }

    public static ProgramDetail parseProgramDetail(String payload) {
        JSONObject data = extractDataObject(payload, "program", "节目详情");
        String id = requireText(optString("program_id", data), "声音巴士节目详情缺少可用节目编号");
        String uid = requireText(optString("uid", data), "声音巴士节目详情缺少可用发布者 UID");
        String albumId = "";
        String albumName = "";
        // Non-object entries are skipped; only the first entry with a valid album id is kept and
        // later ones are ignored.
        JSONArray albums = data.optJSONArray("albums");
        if (albums != null) {
            for (int i = 0; i < albums.length(); i++) {
                JSONObject album = albums.optJSONObject(i);
                if (album == null) {
                    continue;
                }
                String candidateId = sanitizeId(optString("album_id", album));
                if (candidateId.length() != 0) {
                    albumId = candidateId;
                    albumName = stripHtml(MAX_TITLE_TEXT, optString("album_name", album));
                    break;
                }
            }
        }
        // Each tag name is cut to 100 input characters and decoded. Blanks and exact duplicates
        // are dropped and first-seen order is kept, so names rock, rock, jazz join to rock,jazz.
        ArrayList<String> tags = new ArrayList<>();
        JSONArray tagArray = data.optJSONArray("tags");
        if (tagArray != null) {
            for (int i = 0; i < tagArray.length(); i++) {
                JSONObject tag = tagArray.optJSONObject(i);
                String name = tag == null ? "" : stripHtml(100, optString("tag_name", tag));
                if (name.length() > 0 && !tags.contains(name)) {
                    tags.add(name);
                }
            }
        }
        StringBuilder joined = new StringBuilder();
        for (String tagName : tags) {
            if (tagName != null && tagName.length() != 0) {
                if (joined.length() > 0) {
                    joined.append(",");
                }
                joined.append(tagName);
            }
        }
        String tagText = joined.toString();
        // An invalid URL becomes empty instead of failing the parse.
        String thirdPartyUrl = sanitizeUrl(optString("third_party_url", data));
        // file_path is checked but not kept.
        sanitizeUrl(optString("file_path", data));
        return new ProgramDetail(id, uid,
            stripHtml(MAX_TITLE_TEXT, optString("program_name", data)),
            stripHtml(MAX_CONTENT_LENGTH, optString("content", data)),
            albumId, albumName, tagText, thirdPartyUrl);
    }

    /**
     * Only POST descriptors are accepted. An empty, over-long, non-JSON or non-success reply
     * raises the descriptor's failure message; otherwise the result carries its success message.
     */
    public static WriteResult parseWriteResult(RequestDescriptor request, String payload) {
        if (request == null || !"POST".equals(request.method)) {
            throw new ValidationException("声音巴士操作结果无法读取");
        }
        String body = nullToEmpty(payload);
        // Bodies above 1,000,000 characters are treated like empty ones and fail without being
        // parsed.
        if (body.length() > 1_000_000) {
            body = "";
        }
        if (body.length() == 0) {
            throw new ValidationException(request.failureMessage);
        }
        try {
            JSONObject root = new JSONObject(body);
            // code is read through optInt, so both 1 and "1" count as success, while 1.0 or true
            // read as 0 and fail.
            if (optInt("code", root) != 1) {
                throw new ValidationException(request.failureMessage);
            }
            JSONObject data = root.optJSONObject("data");
            String resultId = "";
            if (data != null) {
                // Id fields are tried in this order, and the first value that passes sanitizeId
                // wins.
                String[] names = {"program_id", "album_id", "id"};
                for (String name : names) {
                    String candidate = sanitizeId(optString(name, data));
                    if (candidate.length() > 0) {
                        resultId = candidate;
                        break;
                    }
                }
            }
            // The parsed id is not returned; only the success message is.
            resultId.length();
        } catch (ValidationException e) {
            // Rethrown first so its own message survives; the generic catch below would replace it
            // with the failure message.
            throw e;
        } catch (Exception e) {
            // JSON parse errors and any other runtime failure map to the descriptor's failure
            // message.
            throw new ValidationException(request.failureMessage);
        }
        return new WriteResult(request.successMessage);
    }

    public static String stripHtml(int maxInput, String input) {
        // The length cap applies before entity decoding, so "&amp;" counts as five input
        // characters but ends as one. Only these six entities are replaced; markup such as <b> is
        // left in place.
        String text = sanitizeText(maxInput, input);
        // &amp; is decoded last, so &amp;lt; ends as the text &lt; rather than <. The final trim
        // also drops a space produced by a leading &nbsp;.
        text = text.replace("&nbsp;", " ")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
            .replace("&amp;", "&");
        return text.trim();
    }

    /**
     * Appends endpoint to the fixed API base and passes id through sanitizeId, so an empty or
     * invalid id is stored as empty. The descriptor copies params.
     */
    public static RequestDescriptor buildPostRequest(
            String entity,
            String action,
            String id,
            String endpoint,
            LinkedHashMap<String, String> params,
            boolean destructive,
            boolean localUpload,
            String successMessage,
            String failureMessage,
            String resultType) {
        return new RequestDescriptor("POST", "https://vbus.cc/api/v1/".concat(endpoint), action, entity,
            sanitizeId(id), params, destructive, localUpload, successMessage, failureMessage,
            resultType);
    }

    /**
     * Shared reader for detail replies. The body must be non-empty, at most 1,000,000 characters,
     * a JSON object with code 1, and hold an object at data.<property>. Each case gets its own
     * message built from description, and unexpected parse errors map to the 'unreadable' message.
     */
    public static JSONObject extractDataObject(String payload, String property, String description) {
        String body = nullToEmpty(payload);
        if (body.length() > 1_000_000) {
            body = "";
        }
        if (body.length() == 0) {
            throw new ValidationException("声音巴士没有返回" + description);
        }
        try {
            JSONObject root = new JSONObject(body);
            if (optInt("code", root) != 1) {
                throw new ValidationException("声音巴士" + description + "暂时不可用");
            }
            JSONObject data = root.optJSONObject("data");
            JSONObject value = data == null ? null : data.optJSONObject(property);
            if (value == null) {
                throw new ValidationException("声音巴士" + description + "返回的数据无法读取");
            }
            return value;
        } catch (ValidationException e) {
            throw e;
        } catch (Exception e) {
            throw new ValidationException(ai.onnxruntime.b_2.g(
                "声音巴士", description, "返回的数据无法读取"));
        }
    }

    /**
     * Works in two stages with separate messages. First the plan must exist and match kind, action
     * and target id; then its owner must equal the detail's uid. Example: an update plan passed to
     * buildAlbumDeleteRequest fails the first stage even for the right album.
     */
    public static void checkManageable(
            OperationPlan plan, String kind, String action, String id, String uid) {
        if (plan == null || !kind.equals(plan.kind) || !action.equals(plan.action)
            || !plan.targetId.equals(id)) {
            throw new ValidationException("声音巴士管理操作需要重新读取完整详情");
        }
        if (!plan.ownerUid.equals(uid)) {
            throw new ValidationException("program".equals(kind)
                ? "只能管理当前账号自己的节目"
                : "只能管理当前账号自己的专辑");
        }
    }

    /**
     * Passes only when the list has at least one album owned by uid, and the selected id appears
     * with that owner and never with another. Example: entries (a1, u1) and (a1, u2) with uid u1
     * fail, because a1 also appears as foreign. A null list, or one with no album of this uid,
     * gives the 'create an album first' message.
     */
    public static void checkAlbumOwnership(
            String albumId, String uid, ArrayList<AlbumChoice> albums) {
        boolean ownedAlbums = false;
        boolean selectedOwned = false;
        boolean selectedForeign = false;
        if (albums != null) {
            for (AlbumChoice album : albums) {
                if (album == null) {
                    continue;
                }
                String owner = album.uid;
                if (uid.equals(owner)) {
                    ownedAlbums = true;
                }
                if (albumId.equals(album.id)) {
                    if (uid.equals(owner)) {
                        selectedOwned = true;
                    } else {
                        selectedForeign = true;
                    }
                }
            }
        }
        if (!ownedAlbums) {
            throw new ValidationException("当前账号还没有专辑，请先新建专辑");
        }
        if (!selectedOwned || selectedForeign) {
            throw new ValidationException("节目只能选择当前账号自己的专辑");
        }
    }

    /**
     * nullToEmpty trims first. Any other character outside letters, digits, underscore and hyphen,
     * or more than 200 characters, empties the whole value rather than stripping it. Example: '
     * ab-1 ' gives ab-1, while 'ab 1' gives empty.
     */
    public static String sanitizeId(String value) {
        value = nullToEmpty(value);
        return value.matches("[A-Za-z0-9_-]{1,200}") ? value : "";
    }

    public static String requireNonBlankId(String value, String message) {
        String sanitized = sanitizeId(value);
        if (sanitized.length() == 0) {
            throw new ValidationException(message);
        }
        return sanitized;
    }

    /**
     * Uses the same id pattern as requireNonBlankId, so accepted text is 1 to 200 id characters.
     */
    public static String requireText(String value, String message) {
        String sanitized = sanitizeId(value);
        if (sanitized.length() == 0) {
            throw new ValidationException(message);
        }
        return sanitized;
    }

    /**
     * The title is flattened to single-spaced text of at most MAX_TITLE_TEXT output characters;
     * input made only of whitespace counts as empty.
     */
    public static String requireTitle(String value, String label) {
        String title = collapseWhitespace(MAX_TITLE_TEXT, value);
        if (title.length() == 0) {
            throw new ValidationException(label + "不能为空");
        }
        return title;
    }

    /**
     * Keeps newlines and tabs, turns CRLF and lone CR into a single LF, and drops other control
     * characters. The cap counts output characters and stops the scan once reached. The trim
     * afterwards can leave the result shorter than maxLength. Example: a\r\nb\rc becomes a, b and
     * c on three lines.
     */
    public static String sanitizeText(int maxLength, String value) {
        value = nullToEmpty(value);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < value.length() && builder.length() < maxLength; i++) {
            char c = value.charAt(i);
            if (c == '\r') {
                // A CR followed by LF adds nothing here; that LF is appended on the next pass.
                if (i + 1 >= value.length() || value.charAt(i + 1) != '\n') {
                    builder.append('\n');
                }
                continue;
            }
            if (c == '\n' || c == '\t' || !Character.isISOControl(c)) {
                builder.append(c);
            }
        }
        return builder.toString().trim();
    }

    /**
     * Returns the trimmed value only if it has at most MAX_URL_LENGTH characters and no control
     * characters. Otherwise it returns empty without an error, so callers treat it as absent; the
     * URL format is not checked here.
     */
    public static String sanitizeUrl(String value) {
        value = nullToEmpty(value);
        if (value.length() > MAX_URL_LENGTH) {
            return "";
        }
        for (int i = 0; i < value.length(); i++) {
            if (Character.isISOControl(value.charAt(i))) {
                return "";
            }
        }
        return value;
    }

    public static void validateThirdPartyUrl(String value) {
        try {
            URI uri = new URI(value);
            String scheme = nullToEmpty(uri.getScheme()).toLowerCase(java.util.Locale.US);
            if (!("http".equals(scheme) || "https".equals(scheme))
                    || nullToEmpty(uri.getRawAuthority()).length() == 0) {
                throw new ValidationException("第三方播放地址必须是 http 或 https 地址");
            }
        } catch (ValidationException e) {
            // Rethrown as is; URISyntaxException and other failures below get the same scheme
            // message.
            throw e;
        } catch (Exception e) {
            throw new ValidationException("第三方播放地址必须是 http 或 https 地址");
        }
    }

    /**
     * Whitespace and control characters count as separators, and a run of them becomes one space.
     * Leading runs add nothing because the builder is still empty, and the trailing space is
     * trimmed. Example: ' a \t\n b ' gives 'a b'. The cap counts output characters.
     */
    public static String collapseWhitespace(int maxLength, String value) {
        value = nullToEmpty(value);
        StringBuilder builder = new StringBuilder();
        boolean previousWhitespace = false;
        for (int i = 0; i < value.length() && builder.length() < maxLength; i++) {
            char c = value.charAt(i);
            boolean whitespace = Character.isWhitespace(c) || Character.isISOControl(c);
            if (whitespace) {
                // A run of whitespace becomes a single space.
                if (!previousWhitespace && builder.length() > 0) {
                    builder.append(' ');
                }
            } else {
                builder.append(c);
            }
            previousWhitespace = whitespace;
        }
        return builder.toString().trim();
    }

    /**
     * Also trims, so every helper built on it ignores surrounding whitespace.
     */
    public static String nullToEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Missing, null, non-scalar or non-integer values all read as 0, so callers cannot tell 0 from
     * absent; a reply code that is absent therefore counts as failure.
     */
    public static int optInt(String name, JSONObject object) {
        String raw = nullToEmpty(optString(name, object));
        if (raw.length() == 0) {
            return 0;
        }
        try {
            return Integer.parseInt(raw);
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Strings, numbers and booleans become their text form, while JSON null, objects and arrays
     * give empty. Example: the number 7 gives 7 and true gives true.
     */
    public static String optString(String name, JSONObject object) {
        if (!object.has(name) || object.isNull(name)) {
            return "";
        }
        Object value = object.opt(name);
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        return "";
    }

    /**
     * Gives two messages: an empty token asks the user to log in, while a token over
     * MAX_LOGIN_TOKEN_LENGTH or holding a control character asks them to log in again. The token
     * is only checked and is not put into any descriptor.
     */
    public static void requireLoginToken(String token) {
        String loginToken = nullToEmpty(token);
        if (loginToken.length() == 0) {
            throw new ValidationException("请先登录声音巴士账号");
        }
        if (loginToken.length() > MAX_LOGIN_TOKEN_LENGTH
                || containsControlCharacter(loginToken)) {
            throw new ValidationException("声音巴士登录状态不可用，请重新登录");
        }
    }

    /**
     * Returns true at the first ISO control character, false for an empty string.
     */
    private static boolean containsControlCharacter(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (Character.isISOControl(value.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Encodes in application/x-www-form-urlencoded form with UTF-8; any encoding failure becomes a
     * ValidationException.
     */
    private static String urlValue(String value) {
        try {
            return URLEncoder.encode(nullToEmpty(value), "UTF-8");
        } catch (Exception e) {
            throw new ValidationException("声音巴士详情请求无法准备");
        }
    }

}
