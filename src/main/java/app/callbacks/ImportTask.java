/*
 * Does three kinds of work, chosen by the interface that calls it: importing a user-picked
 * document into the local novel store, submitting or regenerating an audio request after account
 * checks, and editing timer state, either around another editor or at a reminder checkpoint. mode
 * picks the branch inside run and edit3. Results leave through return values, or through
 * one-element arrays passed in as target or callback, which the caller reads after the edit.
 */
package app.callbacks;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;

import app.core.ListenerSet;

import com.jalnevia.app.AiChatPage;
import com.jalnevia.app.AudioTaskController;
import com.jalnevia.app.ClockTimerHelper;
import com.jalnevia.app.AccountStore;
import com.jalnevia.app.LocalNovelStore;
import com.jalnevia.app.MainActivity;
import com.jalnevia.app.NovelSearchPanel;
import com.jalnevia.app.TimerController;
import com.jalnevia.app.ClockTimerData;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

public final class ImportTask implements ListenerSet.ListenerEvent, AccountStore.StateEditor, AiChatPage.RequestWork, NovelSearchPanel.RequestFunction {
   public final int mode;
   public final Object owner;
   public final Object target;
   public final Object callback;

   public ImportTask(Object owner, Object target, Object callback, int mode) {
      this.mode = mode;
      this.owner = owner;
      this.target = target;
      this.callback = callback;
   }

   @Override
   public final JSONObject request(MainActivity.CancelToken host) throws IOException, JSONException {
      NovelSearchPanel panel = (NovelSearchPanel) this.owner;
      Uri uri = (Uri) this.target;
      LocalNovelStore store = (LocalNovelStore) this.callback;
      Context context = panel.activity;
      // Only the display name column is requested; a null cursor, an empty result or a null name
      // all fall back to the same default file name.
      Cursor cursor = context.getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null);
      String displayName;
      if (cursor != null) {
         try {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
               displayName = cursor.getString(0);
            } else {
               displayName = "\u672c\u5730\u5c0f\u8bf4.txt";
            }
         } catch (Throwable e) {
            try {
               cursor.close();
            } catch (Throwable closeError) {
               e.addSuppressed(closeError);
            }
            throw e;
         }
      } else {
         displayName = "\u672c\u5730\u5c0f\u8bf4.txt";
      }
      if (cursor != null) {
         cursor.close();
      }
      // The host token is checked once between the name lookup and opening the stream, and is then
      // passed on to importStream.
      host.checkCancelled();
      InputStream stream = context.getContentResolver().openInputStream(uri);
      try {
         if (stream == null) {
            throw new IOException("\u65e0\u6cd5\u8bfb\u53d6\u6240\u9009\u6587\u4ef6\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002");
         }
         store.importStream(stream, displayName, host);
      } catch (Throwable e) {
         if (stream != null) {
            try {
               stream.close();
            } catch (Throwable closeError) {
               e.addSuppressed(closeError);
            }
         }
         throw e;
      }
      stream.close();
      return new JSONObject().put("ok", true);
   }

   @Override
   public final JSONObject run() throws MainActivity.ApiException, IOException, JSONException {
      switch(this.mode) {
         case 3: {
            AudioTaskController controller = (AudioTaskController)this.owner;
            String pendingRequest = (String)this.target;
            JSONObject body = (JSONObject)this.callback;
            JSONObject account = controller.callAudioApi("list", AudioTaskController.buildJson());
            // The limit excludes 24,000 itself: 23,999 available units throws and 24,000 passes. A
            // missing field makes getLong throw JSONException instead.
            if (account.getLong("availableUnits") < 24000L) {
               throw new IOException("\u53ef\u7528\u79ef\u5206\u4e0d\u8db3240\u79ef\u5206\uff0c\u8bf7\u8054\u7cfb\u5ba2\u670d\u5145\u503c\u3002");
            }
            if (!account.getBoolean("enabled")) {
               throw new IOException("\u8c46\u5305\u97f3\u9891\u751f\u6210\u670d\u52a1\u5c1a\u672a\u5f00\u542f\u3002");
            }
            // isAccountValid is tested first, so an invalid account never writes the pending key;
            // a commit that returns false also stops the request.
            if (!controller.isAccountValid() || !controller.prefs.edit().putString(controller.pendingKey, pendingRequest).commit()) {
               throw new IOException("\u65e0\u6cd5\u4fdd\u5b58\u539f\u8bf7\u6c42\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002");
            }
            return controller.callAudioApi("submit", body);
         }
         default: {
            AudioTaskController controller = (AudioTaskController)this.owner;
            String requestId = (String)this.target;
            String sourceRequestId = (String)this.callback;
            JSONObject account = controller.callAudioApi("list", AudioTaskController.buildJson());
            if (account.getLong("availableUnits") < 24000L) {
               throw new IOException("\u53ef\u7528\u79ef\u5206\u4e0d\u8db3240\u79ef\u5206\uff0c\u8bf7\u8054\u7cfb\u5ba2\u670d\u5145\u503c\u3002");
            }
            if (!account.getBoolean("enabled")) {
               throw new IOException("\u8c46\u5305\u97f3\u9891\u751f\u6210\u670d\u52a1\u5c1a\u672a\u5f00\u542f\u3002");
            }
            if (!controller.isAccountValid() || !controller.prefs.edit().putString(controller.pendingKey, requestId).commit()) {
               throw new IOException("\u65e0\u6cd5\u4fdd\u5b58\u539f\u8bf7\u6c42\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002");
            }
            return controller.callAudioApi("regenerate", AudioTaskController.buildJson("requestId", requestId, "sourceRequestId", sourceRequestId));
         }
      }
   }

   @Override
   public final void edit3(ClockTimerData state) {
      switch(this.mode) {
         case 1: {
            BooleanSupplier active = (BooleanSupplier)this.owner;
            AccountStore.StateEditor editor = (AccountStore.StateEditor)this.target;
            String[] result = (String[])this.callback;
            String[] messages = ClockTimerHelper.statusMessages;
            // ensureActive runs before the nested edit, so if it throws, the nested editor is
            // never called.
            AccountStore.ensureActive(active);
            editor.edit3(state);
            // Reads state.run after the nested edit, so that edit must leave a running timer.
            result[0] = state.run.id;
            return;
         }
         default: {
            ClockTimerData.RunningTimer expected = (ClockTimerData.RunningTimer)this.owner;
            ClockTimerData.RunningTimer[] snapshot = (ClockTimerData.RunningTimer[])this.target;
            String[] result = (String[])this.callback;
            String message = TimerController.errorMessage;
            ClockTimerData.RunningTimer running = state.run;
            // Cancels if the timer was stopped, replaced by another id, or finished since expected
            // was captured (recordHistory clears a finished run; its finished flag is the
            // five-second warning's, saved as "final", so it cannot stand for the run's end).
            if (running == null || !expected.id.equals(running.id)) {
               throw new CancellationException();
            }
            long now = SystemClock.elapsedRealtime();
            // The JSON round trip copies the run before finished, reminderAt or checkpointAt
            // change below, so snapshot[0] holds the run as it was before this checkpoint.
            snapshot[0] = ClockTimerData.RunningTimer.fromJson(state.run.toJson());
            long wallTime = System.currentTimeMillis();
            ClockTimerData.RunningTimer current = state.run;
            // Works out which reminder, if any, is due at this checkpoint.
            String event;
            if (current != null) {
               long elapsed = current.elapsedMillis(now);
               ClockTimerData.RunningTimer timer = state.run;
               ClockTimerData.TimerProject project = timer.project;
               long durationSeconds = project.targetSeconds;
               // Example: a target of 600 s and 597,000 ms elapsed give 3,000 ms remaining, which
               // yields final on a run of at least 5 s that has not been warned yet; at 0 ms or
               // less the run is recorded as complete.
               long remaining = 1000L * durationSeconds - elapsed;
               if (remaining <= 0L) {
                  state.recordHistory(now, wallTime, "\u5b8c\u6210");
                  event = "complete";
               } else if (!timer.finished && durationSeconds >= 5L && remaining <= 5000L) {
                  timer.finished = true;
                  event = "final";
               } else {
                  // Example: an interval of 10 minutes and 1,250,000 ms elapsed give index 2; with
                  // reminderAt at 1 it becomes 2, and interval fires if more than 5,000 ms remain.
                  long intervalIndex = elapsed / (project.interval * 60000L);
                  if (intervalIndex > timer.reminderAt) {
                     timer.reminderAt = intervalIndex;
                     // reminderAt advances even when no event is returned, so a boundary crossed
                     // inside the last five seconds is used up without an interval reminder.
                     if (remaining > 5000L) {
                        event = "interval";
                     } else {
                        event = "";
                     }
                  } else {
                     event = "";
                  }
               }
            } else {
               event = "";
            }
            result[0] = event;
            // After a completion the run may be gone, so the checkpoint is stored only on a run
            // that still exists.
            ClockTimerData.RunningTimer latest = state.run;
            if (latest != null) {
               latest.checkpointAt = latest.elapsedMillis(now);
            }
            return;
         }
      }
   }

   @Override
   public final void invoke(Object listener) {
      listener.getClass();
   }
}
