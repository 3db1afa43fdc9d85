/*
 * Converts songs between their JSON form and MainActivity.SongInfo: parseSong reads an entry, and
 * toJson writes the fields back without title and author.
 */
package com.jalnevia.app;

import org.json.JSONException;
import org.json.JSONObject;

public final class SongJsonMapper {

    /**
     * source, name and resultType are required and throw JSONException when absent; the other
     * fields default to empty strings.
     */
    public static MainActivity.SongInfo parseSong(JSONObject raw) throws JSONException {
        MainActivity.SongInfo s = new MainActivity.SongInfo();
        s.source = raw.getString("source");
        s.id = raw.optString("id");
        s.mid = raw.optString("mid");
        s.name = raw.getString("name");
        s.singer = raw.optString("singer");
        // The lists and the player read a song's name and singer as title and author.
        s.title = s.name;
        s.author = s.singer;
        s.album = raw.optString("album");
        s.albumId = raw.optString("albumId");
        s.albumMid = raw.optString("albumMid");
        s.resultType = raw.getString("resultType");
        s.detailKind = raw.optString("detailKind");
        s.detailSection = raw.optString("detailSection");
        // With an empty id, the mid becomes the key.
        s.key = s.id.isEmpty() ? s.mid : s.id;
        s.playable = false;
        return s;
    }

    public static JSONObject toJson(MainActivity.SongInfo s) throws JSONException {
        return new JSONObject()
                .put("source", s.source)
                .put("id", s.id.isEmpty() ? s.key : s.id)
                .put("mid", s.mid)
                .put("name", s.name)
                .put("singer", s.singer)
                .put("album", s.album)
                .put("albumId", s.albumId)
                .put("albumMid", s.albumMid)
                .put("resultType", s.resultType)
                .put("detailKind", s.detailKind)
                .put("detailSection", s.detailSection)
                .put("playable", false);
    }
}
