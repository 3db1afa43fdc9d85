/*
 * Takes a picked Uri and, when one is given and the condition holds, starts an import into the
 * local novel store through the panel's submitLoad, reporting to the status view and running
 * onDone through a callback adapter.
 */
package com.jalnevia.app;

import android.net.Uri;
import android.widget.TextView;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import app.callbacks.ImportTask;

public final class UriSelectHandler implements Consumer{
   public final NovelSearchPanel panel;
   public final BooleanSupplier condition;
   public final TextView statusView;
   public final Runnable onDone;
   public final LocalNovelStore store;

   public UriSelectHandler(NovelSearchPanel panel, BooleanSupplier condition, TextView statusView, Runnable onDone, LocalNovelStore store) {
      this.panel = panel;
      this.condition = condition;
      this.statusView = statusView;
      this.onDone = onDone;
      this.store = store;
   }

   @Override
   public final void accept(Object value) {
      TextView statusView = this.statusView;
      Uri uri = (Uri)value;
      NovelSearchPanel panel = this.panel;
      // A null Uri or a false condition does nothing, and onDone is not run.
      if (uri != null && this.condition.getAsBoolean()) {
         panel.submitLoad(statusView, this.condition, new RunnableCallbackAdapter(this.onDone), new TaskRunnable3(6), new ImportTask(panel, uri, this.store, 5));
      }

   }
}
