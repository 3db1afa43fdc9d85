/*
 * Receives a string result for a chapter reader and, unless the reader has been released, stops
 * reading and shows the string in its status label.
 */
package com.jalnevia.app;

import java.util.function.Consumer;

public final class TextResultHandler implements Consumer {
   public final int parentType;
   public final NovelSearchPanel.ChapterReader target1;

   public TextResultHandler(NovelSearchPanel.ChapterReader target1, int parentType) {
      this.parentType = parentType;
      this.target1 = target1;
   }

   @Override
   public final void accept(Object value) {
      // Both branches act the same way, whatever parentType is.
      switch(this.parentType) {
      case 0:
         // The cast runs before the released check, so a non-String value throws even for a
         // released reader.
         String text = (String)value;
         if (!this.target1.released) {
            this.target1.stopReading();
            TextSetter.setTextIfChanged(this.target1.statusLabel, text);
         }
         break;
      default:
         String message = (String)value;
         if (!this.target1.released) {
            this.target1.stopReading();
            TextSetter.setTextIfChanged(this.target1.statusLabel, message);
         }
      }

   }
}
