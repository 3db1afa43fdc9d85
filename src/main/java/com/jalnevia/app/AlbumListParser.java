/*
 * Digs an album's song array out of a JSON reply that may wrap it in objects, one-element arrays
 * or JSON text held in strings, recursing through unwrapAlbumList with a depth count. In strict
 * mode every object level is first checked for a failure status. Each dead end throws
 * IllegalStateException with a user-facing message.
 */
package com.jalnevia.app;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class AlbumListParser {
	/**
	 * Probe order matters: the first key holding an array, object or string is followed, and later
	 * keys are not tried.
	 */
	public static final String[] songListKeys = {"songList", "songs", "data", "list"};
	public static boolean hasSongList(JSONObject o) {
		if (o == null) return false;
		for (String key : songListKeys) if (o.opt(key) instanceof JSONArray || o.opt(key) instanceof JSONObject) return true;
		return false;
	}

	// Unwraps nested wrapper objects until the album's song array is reached.
	public static JSONArray unwrapAlbumList(int depth, Object value, boolean strict) throws JSONException {
		// Each level adds one, so a call at depth 0 can descend through six levels before this
		// throws.
		if (depth > 5) throw new IllegalStateException("专辑目录层级异常，请稍后重试。");
		if (value instanceof JSONArray) return unwrapSingletonAlbumArray((JSONArray) value, depth, strict);
		if (value instanceof JSONObject) return unwrapAlbumObject((JSONObject) value, depth, strict);
		throw new IllegalStateException("来源没有返回有效专辑目录，请稍后重试。");
	}

	private static JSONArray unwrapSingletonAlbumArray(JSONArray array, int depth, boolean strict) throws JSONException {
		// Only a one-element array whose element has a song-list key is unwrapped;
		// [{"songs":[...]}] descends, while a one-song list stays as is.
		return array.length() == 1 && hasSongList(array.optJSONObject(0)) ? unwrapAlbumList(depth + 1, array.opt(0), strict) : array;
	}

	private static JSONArray unwrapAlbumObject(JSONObject object, int depth, boolean strict) throws JSONException {
		if (strict) rejectFailedEnvelope(object);
		for (String key : songListKeys) {
			Object child = object.opt(key);
			if (child instanceof JSONArray || child instanceof JSONObject) return unwrapAlbumList(depth + 1, child, strict);
			if (child instanceof String) return unwrapAlbumList(depth + 1, new JSONTokener((String) child).nextValue(), strict);
		}
		throw new IllegalStateException("来源没有返回有效专辑目录，请稍后重试。");
	}

	private static void rejectFailedEnvelope(JSONObject object) {
		for (String key : new String[]{"ok", "success", "code", "status", "error"}) {
			if (!object.has(key) || object.isNull(key)) continue;
			String value = String.valueOf(object.opt(key)).trim().toLowerCase(Locale.ROOT);
			// error passes on empty, 0 or false; ok and success fail only on false or 0; code and
			// status pass only on empty, 0, 1, 200, ok, success or true, so {"code":404} throws.
			boolean success = key.equals("error") ? value.isEmpty() || value.equals("0") || value.equals("false") : key.equals("ok") || key.equals("success") ? !value.equals("false") && !value.equals("0") : value.isEmpty() || value.equals("0") || value.equals("1") || value.equals("200") || value.equals("ok") || value.equals("success") || value.equals("true");
			if (!success) throw new IllegalStateException("来源返回目录错误，请稍后重试；当前不能确认专辑完整。");
		}
	}
}
