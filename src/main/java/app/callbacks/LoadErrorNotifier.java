/*
 * Holds the details of one failed load and replays them to listeners: as a Consumer it passes
 * every field to a SourceEventListener, and as a listener event it passes on only the load data.
 */
package app.callbacks;

import app.core.Consumer;
import app.core.ListenerSet;
import app.source.LoadData;
import app.source.LoadInfo;
import app.source.SourceEventListener;

import java.io.IOException;

public final class LoadErrorNotifier implements ListenerSet.ListenerEvent, Consumer {
   public final Object event;
   public final LoadInfo request;
   public final LoadData response;
   public final IOException error;
   public final boolean fromCache;

   public LoadErrorNotifier(Object event, LoadInfo request, LoadData response, IOException error, boolean fromCache) {
      this.event = event;
      this.request = request;
      this.response = response;
      this.error = error;
      this.fromCache = fromCache;
   }

   @Override
   public final void accept(Object listener) {
      SourceEventListener.Dispatcher dispatcher = (SourceEventListener.Dispatcher)this.event;
      LoadInfo info = this.request;
      LoadData data = this.response;
      IOException failure = this.error;
      boolean cached = this.fromCache;
      ((SourceEventListener)listener).onLoadError(dispatcher.windowIndex, dispatcher.periodId, info, data, failure, cached);
   }

   @Override
   public final void invoke(Object listener) {
      LoadData data = this.response;
      ((b_2)listener).onDone(data);
   }
}
