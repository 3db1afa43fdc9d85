package com.jalnevia.app;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts reading a chapter at its saved offset, or at 0 when none applies.
 */
public final class ChapterOffsetCallback implements JsonLoader.ResultCallback {
    public final JsonLoader reader;
    public final ArrayList chapters;
    public final int chapterIndex;
    public final String path;
    public final JsonLoader.BookItem chapter;

    public ChapterOffsetCallback(JsonLoader reader, ArrayList chapters, int chapterIndex, String path, JsonLoader.BookItem chapter) {
        this.reader = reader;
        this.chapters = chapters;
        this.chapterIndex = chapterIndex;
        this.path = path;
        this.chapter = chapter;
    }

    @Override
    public final void accept(JSONObject jsonObject) throws JSONException {
        JsonLoader loader = reader;
        ArrayList chapterList = chapters;
        int index = chapterIndex;
        String bookPath = path;
        JsonLoader.BookItem bookItem = chapter;
        int offset = 0;
        // A null result, or a saved chapter id that differs from the selected one, starts at 0. A
        // matching entry without an int offset throws JSONException.
        if (jsonObject != null) {
            if (((JsonLoader.BookItem) chapterList.get(index)).id.equals(jsonObject.optString("chapter"))) {
                offset = jsonObject.getInt("offset");
            }
        }
        // Reading starts in every case, even without saved progress.
        loader.startReading(bookPath, bookItem, chapterList, index, offset);
    }
}
