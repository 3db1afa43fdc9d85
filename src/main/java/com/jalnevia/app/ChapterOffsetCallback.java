/*
 * Receives saved reading progress and starts reading the chosen chapter. It resumes at the saved
 * offset only when that progress belongs to the same chapter, and otherwise starts at 0.
 */
package com.jalnevia.app;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChapterOffsetCallback implements NovelSearchPanel.ResultCallback {
    public final NovelSearchPanel reader;
    public final ArrayList chapters;
    public final int chapterIndex;
    public final String path;
    public final NovelSearchPanel.NovelItem chapter;

    public ChapterOffsetCallback(NovelSearchPanel reader, ArrayList chapters, int chapterIndex, String path, NovelSearchPanel.NovelItem chapter) {
        this.reader = reader;
        this.chapters = chapters;
        this.chapterIndex = chapterIndex;
        this.path = path;
        this.chapter = chapter;
    }

    @Override
    public final void accept(JSONObject jsonObject) throws JSONException {
        NovelSearchPanel loader = reader;
        ArrayList chapterList = chapters;
        int index = chapterIndex;
        String bookPath = path;
        NovelSearchPanel.NovelItem bookItem = chapter;
        int offset = 0;
        // A null result, or one saved for a different chapter id, leaves offset at 0. For example,
        // {"chapter":"c7","offset":340} resumes at 340 only if the entry at chapterIndex has id
        // c7.
        if (jsonObject != null) {
            if (((NovelSearchPanel.NovelItem) chapterList.get(index)).id.equals(jsonObject.optString("chapter"))) {
                // getInt throws JSONException when offset is missing or not numeric, and accept
                // passes it to its caller instead of starting at 0.
                offset = jsonObject.getInt("offset");
            }
        }
        loader.startReading(bookPath, bookItem, chapterList, index, offset);
    }
}
