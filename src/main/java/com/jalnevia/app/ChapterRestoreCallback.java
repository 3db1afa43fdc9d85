/*
 * Receives the result of a chapter lookup for a novel's chapter list. It scrolls the list to the
 * chapter named in the data and prefetches around it. When saved progress exists, it then jumps to
 * the saved chapter and starts reading at the stored offset, or shows a fixed message if that
 * chapter is no longer listed.
 */
package com.jalnevia.app;

import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChapterRestoreCallback implements NovelSearchPanel.ResultCallback {
   public final NovelSearchPanel controller;
   public final ArrayList chapters;
   public final ListView chapterList;
   public final String sourceId;
   public final NovelSearchPanel.NovelItem chapterEntry;
   public final JSONObject savedProgress;
   public final TextView messageView;

   public ChapterRestoreCallback(NovelSearchPanel controller, ArrayList chapters, ListView chapterList, String sourceId, NovelSearchPanel.NovelItem chapterEntry, JSONObject savedProgress, TextView messageView) {
      this.controller = controller;
      this.chapters = chapters;
      this.chapterList = chapterList;
      this.sourceId = sourceId;
      this.chapterEntry = chapterEntry;
      this.savedProgress = savedProgress;
      this.messageView = messageView;
   }

   @Override
   public final void accept(JSONObject data) throws JSONException {
      String sourceId = this.sourceId;
      NovelSearchPanel.NovelItem chapterEntry = this.chapterEntry;
      NovelSearchPanel controller = this.controller;
      ArrayList chapters = this.chapters;
      ListView chapterList = this.chapterList;
      int index = 0;

      // Select the chapter named in the received data, falling back to the first one
      int selected;
      // When data is null or names no listed chapter, selected falls back to index 0 and the list
      // is not scrolled.
      found: {
         if (data != null) {
            for(selected = 0; selected < chapters.size(); ++selected) {
               if (((NovelSearchPanel.NovelItem)chapters.get(selected)).id.equals(data.optString("chapter"))) {
                  chapterList.setSelection(selected);
                  break found;
               }
            }
         }

         selected = 0;
      }

      if (!chapters.isEmpty()) {
         // Prefetch needs at least one chapter, since selected may be 0 on an empty list.
         controller.prefetch(sourceId, chapterEntry, chapters, selected);
      }

      JSONObject savedProgress = this.savedProgress;
      if (savedProgress != null) {
         // Stays -1 when the saved chapter id matches no entry in the current list.
         int position = -1;

         for(int i = index; i < chapters.size(); ++i) {
            // Throws JSONException if the saved progress has no "chapter" value.
            if (((NovelSearchPanel.NovelItem)chapters.get(i)).id.equals(savedProgress.getString("chapter"))) {
               position = i;
               break;
            }
         }

         if (position < 0) {
            TextSetter.setTextIfChanged(this.messageView, "\u8bb0\u5f55\u4e2d\u7684\u7ae0\u8282\u5df2\u4e0d\u5b58\u5728\uff0c\u8bf7\u4ece\u76ee\u5f55\u9009\u62e9\u3002");
         } else {
            chapterList.setSelection(position);
            // The saved chapter overrides the earlier selection, and reading resumes at the saved
            // character offset.
            controller.startReading(sourceId, chapterEntry, chapters, position, savedProgress.getInt("offset"));
         }

      }
   }
}
