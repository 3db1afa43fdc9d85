/*
 * Coordinates starting a clock timer through static state that every caller shares. requestStart
 * and scheduleRequest register a PendingRequest for each prompt mode and hand the work to
 * AccountStore. startTimerOrPrompt either reports an existing timer or records who began the
 * selection and when, then shows the picker in MainActivity, launches the activity, or returns a
 * prompt. isTimerPending treats that record as live for five minutes within the same user and
 * session generation. startBackgroundTimer commits a pending entry, starts the service, and undoes
 * the entry if that fails.
 */
package com.jalnevia.app;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

import org.json.JSONException;

import androidx.core.view.v_2;

public final class ClockTimerHelper {
  public static final String[] statusMessages = {"\u4e0d\u4f7f\u7528", "\u9009\u62e9\u9879\u76ee\u5e76\u5f00\u59cb\u8ba1\u65f6", "\u505c\u6b62\u8ba1\u65f6\u5e76\u4fdd\u7559\u8bb0\u5f55", "\u64ad\u62a5\u5269\u4f59\u65f6\u95f4"};

  /**
   * Set together in startTimerOrPrompt and read by isTimerPending.
   */
  public static long startRevision, startElapsed;
  public static String lastUserId = "";
  public static WeakReference<MainActivity> activityRef = new WeakReference<>(null);
  public static WeakReference<AppDialog> pickerRef = new WeakReference<>(null),
          dialogRef = new WeakReference<>(null);
  /**
   * Prompting and non-prompting requests have separate slots, so one kind does not replace the
   * other.
   */
  public static PendingRequest pendingRequest, pendingForcedRequest;

  public interface RequestCallback {
    void onReady(AccountStore store);
  }

  public static final class PendingRequest {
    public final WeakReference<MainActivity> activityRef;
    public final String key;
    public final StillCurrentCheck session;

    public PendingRequest(MainActivity activity, String key) {
      activityRef = new WeakReference<>(activity);
      this.key = key;
      session = activity.createStillCurrentCheck();
    }
  }

  public static final class TimerFlags {
    public boolean cancelled, finished;
  }

  public static void requestStart(MainActivity activity, String taskKey, ClockRunnable action) {
    AppDialog dialog = dialogRef.get();
    // While the stored dialog is active, new start requests are ignored.
    if (dialog != null && dialog.isActive()) return;
    scheduleRequest(activity, true, taskKey == null ? "" : taskKey,
            new ActionTask(activity, taskKey, action, 3));
  }

  public static int readIntPref(Context context, String key) {
    int value = context.getSharedPreferences("clock_timer_controls", Context.MODE_PRIVATE).getInt(key, 0);
    // Values outside 0 to 3 fall back to 0; for example, a stored 5 reads as 0.
    return value < 0 || value > 3 ? 0 : value;
  }

  public static boolean isShakeEnabled(Context context) {
    return readIntPref(context, "shake") != 0;
  }

  public static boolean isTimerPending(Context context) {
    // 300000 ms is five minutes. The user id, the session generation and the elapsed window must
    // all still match.
    return !lastUserId.isEmpty() && lastUserId.equals(AccountStore.currentUserId(context)) && startRevision == SessionManager.generation && SystemClock.elapsedRealtime() - startElapsed < 300000L;
  }

  public static void scheduleRequest(MainActivity activity, boolean allowPrompt, String callerKey, RequestCallback callback) {
    PendingRequest pending = allowPrompt ? pendingForcedRequest : pendingRequest;
    // Skip when the same activity already has a live request for this key.
    if (pending != null && pending.activityRef.get() == activity && pending.key.equals(callerKey) && pending.session.getAsBoolean()) return;
    // Each new request replaces the stored one, so earlier requests stop matching the duplicate
    // check above.
    PendingRequest request = new PendingRequest(activity, callerKey);
    if (allowPrompt) pendingForcedRequest = request;
    else pendingRequest = request;
    AccountStore.withInstance(activity, new MultiCallback(allowPrompt, request, callback, activity), true);
  }

  public static String startTimerOrPrompt(Context context) throws IOException, JSONException {
    ClockTimerData.RunningTimer current = AccountStore.getOrCreate(context, AccountStore.currentUserId(context)).getRecord();
    // Returns early, so this path does not start a second timer on top of a running one.
    if (current != null) return "\u5df2\u6709\u8ba1\u65f6\u3002" + ClockTimerData.remainingText(current, SystemClock.elapsedRealtime());

    lastUserId = AccountStore.currentUserId(context);
    startRevision = SessionManager.generation;
    startElapsed = SystemClock.elapsedRealtime();
    MainActivity activity = activityRef.get();
    // An empty string tells the caller that the picker is already shown in the activity.
    if (activity != null && activity.tryShowTimerProjectPicker()) {
      return "";
    }
    final String prompt = "\u8bf7\u70b9\u51fb\u597d\u8ffd\u65f6\u949f\u901a\u77e5\u9009\u62e9\u9879\u76ee\uff1b\u5141\u8bb8\u663e\u793a\u5728\u5176\u4ed6\u5e94\u7528\u4e0a\u5c42\u540e\uff0c\u53ef\u4ece\u540e\u53f0\u6253\u5f00\u9009\u62e9\u9875\u9762\u3002";
    // The activity is launched from here only with the overlay permission. Without it, or if the
    // launch throws, the prompt text is returned.
    if (Settings.canDrawOverlays(context)) {
      try {
        context.startActivity(new Intent(context, MainActivity.class).putExtra("open_jalnevia_clock", true).putExtra("select_timer_project", true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        return "\u8bf7\u9009\u62e9\u8ba1\u65f6\u9879\u76ee\u3002";
      } catch (RuntimeException ignored) {
        return prompt;
      }
    }
    return prompt;
  }

  public static void startBackgroundTimer(MainActivity activity, AccountStore store, AccountStore.StateEditor state, BooleanSupplier stillCurrent) {
    final long generation = SessionManager.generation;
    // A one-element array that the committed task can fill. Its first element is then passed to
    // resumeTimerStart and to the rollback.
    String[] pendingKey = {""};
    store.commitPending(new app.callbacks.ImportTask(stillCurrent, state, pendingKey, 1));
    try {
      AccountStore.ensureActive(stillCurrent);
      if (!JalneviaClockService.resumeTimerStart(generation, activity, pendingKey[0], store.ownerId)) throw new IllegalStateException("\u65e0\u6cd5\u542f\u52a8\u540e\u53f0\u8ba1\u65f6\uff0c\u8bf7\u8fd4\u56de\u5e94\u7528\u540e\u91cd\u8bd5\u3002");
    } catch (Exception e) {
      // Roll back the pending entry before rethrowing.
      try {
        store.commitPending(new v_2(11, pendingKey));
      } catch (CancellationException ignored) {}
      // The original exception is rethrown even if the rollback itself is cancelled.
      throw e;
    }
    // The error message is cleared only while the caller's session is still current.
    if (stillCurrent.getAsBoolean()) TimerController.errorMessage = "";
  }
}
