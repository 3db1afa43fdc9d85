/*
 * Gathers small callbacks from several features behind one object of three final fields, so one
 * instance can be passed wherever any of the implemented single-method interfaces is expected.
 * Each interface method casts owner and target to the types its use needs, so a wrong pairing
 * shows up only as a ClassCastException when that method runs. The work covers creating a chat
 * conversation, paying for, deleting or reconciling audio and chat requests over JSON APIs, saving
 * timer projects and the download folder, scoring decoder tracks, and forwarding load, error and
 * result events to listeners.
 */
package app.callbacks;

import android.content.Context;
import android.widget.TextView;

import app.codec.CodecRunner;
import app.core.Consumer;
import app.core.ListenerSet;
import app.core.Task;
import app.media.ResultInfo;
import app.source.LoadData;
import app.source.SourceEventListener;

import codec.DecoderLookup;
import codec.TrackInfo;

import m.k_2;

import com.jalnevia.app.AiChatPage;
import com.jalnevia.app.AppDialog;
import com.jalnevia.app.AudioTaskController;
import com.jalnevia.app.AccountStore;
import com.jalnevia.app.PaidChatPendingController;
import com.jalnevia.app.DownloadPaths;
import com.jalnevia.app.IoExecutor;
import com.jalnevia.app.MainActivity;
import com.jalnevia.app.PlaylistApi;
import com.jalnevia.app.TextSetter;
import com.jalnevia.app.TimerPage;
import com.jalnevia.app.ClockTimerData;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * kind picks the branch, and owner and target are cast to match it. Methods without a switch
 * ignore kind.
 *
 * call() cannot share the name run() with the void run() of TimerPage.Job and IoAction, so kinds
 * 13 and 15 are handed over as AiChatPage.RequestWork with ActionCallback::call.
 */
public final class ActionCallback implements ListenerSet.ListenerEvent, Task, DecoderLookup.ScoreFunction, Consumer, TimerPage.Job, AudioTaskController.ResultCallback, IoExecutor.IoAction, PaidChatPendingController.JsonResultCallback, PlaylistApi.ResultCallback {
   public final int kind;
   public final Object owner;
   public final Object target;

   public ActionCallback(Object owner, Object target, int kind) {
      this.kind = kind;
      this.owner = owner;
      this.target = target;
   }

   /**
    * Kind 13 creates a chat conversation titled by target and sends a null token as an empty
    * string. Any other kind pays for the audio task in target by its requestId, and getString
    * throws JSONException before any request when that key is missing.
    */
   public final JSONObject call() throws MainActivity.ApiException, IOException, JSONException {
      switch(this.kind) {
         case 13: {
            AiChatPage page = (AiChatPage)this.owner;
            String title = (String)this.target;
            String token = page.loadToken();
            String baseUrl = MainActivity.ApiClient.baseUrl;
            return MainActivity.ApiClient.request("POST", "/api/ai/conversations", new JSONObject().put("title", title),
                  (token == null ? "" : token).trim(), 20);
         }
         default: {
            AudioTaskController controller = (AudioTaskController)this.owner;
            JSONObject task = (JSONObject)this.target;
            return controller.callAudioApi("pay", AudioTaskController.buildJson("requestId", task.getString("requestId")));
         }
      }
   }

   @Override
   public final void run() {
      // The implemented run() signatures declare no checked exceptions, so everything thrown
      // inside, including the IOException below, is rethrown unchanged through sneakyThrow instead
      // of being wrapped.
      try {
         switch(this.kind) {
            case 10: {
               CodecRunner runner = (CodecRunner)this.owner;
               Task task = (Task)this.target;
               runner.gate.reset();
               task.run();
               return;
            }
            case 14: {
               TimerPage page = (TimerPage)this.owner;
               ClockTimerData.TimerProject project = (ClockTimerData.TimerProject)this.target;
               ScheduledThreadPoolExecutor scheduler = TimerPage.SCHEDULER;
               androidx.core.view.w_2 update = new androidx.core.view.w_2(8, project);
               ai.onnxruntime.providers.a_2 done = new ai.onnxruntime.providers.a_2(9);
               TextView statusView = page.statusView;
               AccountStore store = page.requireData();
               // Hands the save to the page: the kind-3 FlowCallback wraps the account data and
               // the project update, and done and statusView go along as the other arguments.
               page.save(new FlowCallback(store, update, 3), done, statusView, null);
               return;
            }
            default: {
               Context context = (MainActivity)this.owner;
               String path = (String)this.target;
               ExecutorService executor = IoExecutor.executor;
               Context applicationContext = context.getApplicationContext();
               // prepareRoot runs first, so if it throws, nothing is written to the settings and
               // the earlier download root is kept.
               File root = DownloadPaths.prepareRoot(path);
               // Both keys go in one commit, which writes synchronously and returns false on
               // failure; a false result becomes an IOException, so the caller learns the path was
               // not saved.
               if (!applicationContext.getSharedPreferences("jalnevia_settings", 0).edit()
                     .putString("download_root", root.getAbsolutePath())
                     .putBoolean("download_root_confirmed", true).commit()) {
                  throw new IOException("\u4fdd\u5b58\u4e0b\u8f7d\u8def\u5f84\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\u3002");
               }
               return;
            }
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   @Override
   public final int matches(Object item) {
      Context context = (Context)this.owner;
      k_2 format = (k_2)this.target;
      TrackInfo info = (TrackInfo)item;
      HashMap<DecoderLookup.CacheKey, List<TrackInfo>> cache = DecoderLookup.decoderCache;
      String formatMime = format.q;
      String infoMime = info.mimeType;
      return (infoMime.equals(formatMime) || infoMime.equals(DecoderLookup.alternateMimeType(format)))
            && info.checkCompatible(context, format, false) && info.canDecode(format) ? 1 : 0;
   }

   @Override
   public final void accept(JSONObject result) throws JSONException {
      // Kind 19 is the playlist sync's success callback (新建歌单, 重命名).
      if (this.kind == 19) { onConfirm(result); return; }
      PaidChatPendingController state = (PaidChatPendingController)this.owner;
      JSONObject request = (JSONObject)this.target;
      JSONObject pending = state.loadPending();
      if (pending != null && request.optString("requestId").equals(pending.optString("requestId"))
            && request.optString("recovery").equals(pending.optString("recovery"))) {
         if ("not_committed".equals(result.optString("state"))) {
            // Memory and UI are reset only after the removal is committed; if the commit fails,
            // the pending state and buttons stay as they were.
            if (state.prefs.edit().remove(state.pendingKey).commit()) {
               state.pendingResult = null;
               state.awaitingResult = false;
               state.cancelPoll();
               state.updateButtons();
               TextSetter.setTextIfChanged(state.logView, "已核对：原请求未被受理。可主动重新发送。");
               state.refreshWallet();
            }
         } else if (result.optJSONObject("request") != null) {
            state.handleResult(result.getJSONObject("request"));
         } else {
            TextSetter.setTextIfChanged(state.logView, "原请求状态尚未确定，请稍后核对；不会自动重发。");
         }
      }
   }

   public final void onConfirm(JSONObject result) {
      AppDialog dialog = (AppDialog)this.owner;
      Runnable action = (Runnable)this.target;
      dialog.dismiss();
      action.run();
   }

   @Override
   public final void onResult(JSONObject result) throws IOException, JSONException {
      AudioTaskController controller = (AudioTaskController)this.owner;
      String requestId = (String)this.target;
      if (!result.getBoolean("deleted") || !requestId.equals(result.getString("requestId"))) {
         throw new IOException("\u5220\u9664\u7ed3\u679c\u672a\u786e\u8ba4\uff0c\u8bf7\u5237\u65b0\u3002");
      }
      JSONObject current = controller.currentRecord;
      if (current != null && requestId.equals(current.optString("requestId"))) {
         controller.stopPlayback(); controller.currentRecord = null;
      }
      File file = controller.cacheFileFor(requestId);
      // A cache file that never existed counts as cleaned. When delete fails, the record stays in
      // the list and the status shows the failure message instead of the success one.
      if (file.exists() && !file.delete()) {
         TextSetter.setTextIfChanged(controller.statusView,
               "\u97f3\u9891\u5df2\u5220\u9664\uff0c\u672c\u673a\u7f13\u5b58\u6e05\u7406\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\u3002");
      } else {
         controller.removeRecord(requestId);
         TextSetter.setTextIfChanged(controller.statusView, "\u97f3\u9891\u5df2\u5220\u9664\u3002");
         controller.historyList.requestFocus();
      }
   }

   @Override
   public final void accept(Object listener) {
      SourceEventListener.Dispatcher dispatcher = (SourceEventListener.Dispatcher)this.owner;
      LoadData data = (LoadData)this.target;
      ((SourceEventListener)listener).onLoadData(dispatcher.windowIndex, dispatcher.periodId, data);
   }

   @Override
   public final void invoke(Object listener) {
      switch(this.kind) {
         case 0:
            ((b_2)listener).getClass();
            break;
         case 1:
            ((b_2)listener).getClass();
            break;
         case 2:
            ((b_2)listener).getClass();
            break;
         case 3:
            ((b_2)listener).getClass();
            break;
         case 4:
            ((b_2)listener).getClass();
            break;
         case 5:
            ((b_2)listener).getClass();
            break;
         case 6:
            ((b_2)listener).getClass();
            break;
         case 7:
            Exception error = (Exception)this.target;
            ((b_2)listener).onError(error);
            break;
         case 8:
            ((b_2)listener).getClass();
            break;
         default:
            ResultInfo info = (ResultInfo)this.target;
            ((b_2)listener).onResult(info);
            int code = info.code;
      }

   }

   // Rethrows checked exceptions that the implemented interfaces do not declare.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // Because of erasure the cast to T checks nothing, so the original throwable leaves as it
      // is; the RuntimeException return type only lets callers write throw sneakyThrow(...).
      throw (T) thrown;
   }
}
