/*
 * Drives a draw panel made of status text, draw records paged by cursor, and a result dialog.
 * request captures the current sessionId and hands it to both the worker task and its callback.
 * cancel increments sessionId and requestSeq and clears the handler, and isSessionActive checks a
 * captured id against the current state. refreshStatus and loadRecords set loading, and
 * updateButtons keeps the controls in step with it. applyStatus resets the records when the server
 * epoch changes, and showResult only displays results whose epoch matches.
 */
package com.jalnevia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class ListPanel {
  public final MainActivity activity;
  public final MainActivity.Account owner;
  public final AiChatPage.Requester requestQueue;
  public final SharedPreferences prefs;
  public final String pendingKey;
  public final Handler handler = new Handler();
  public final Host host;

  /**
   * Cleared together with recordIds whenever the epoch changes.
   */
  public final ArrayList<JSONObject> records = new ArrayList<>();
  public final ArrayList<String> recordIds = new ArrayList<>();
  public ListRowAdapter adapter;
  public TextView messageView;
  public TextView rulesView;
  public Button drawButton;
  public Button refreshButton;
  public Button loadMoreButton;
  public Button copyButton;
  public ListView listView;
  /**
   * sessionId is incremented by cancel. requestSeq is incremented by cancel and onError.
   */
  public long sessionId;
  public long requestSeq;
  public String epoch = "";
  /**
   * The paging position sent as "before". At 0 there is no further page: loadRecords refuses to
   * append and updateButtons disables load-more.
   */
  public long cursor;
  public boolean enabled;
  public boolean canDraw;
  public boolean loading;
  public boolean active;
  public JSONObject pendingResult;
  public boolean awaitingResult;
  public AppDialog resultDialog;
  public boolean sessionActive;

  public ListPanel(MainActivity activity, MainActivity.Account owner) {
    this.activity = activity;
    this.owner = owner;
    this.requestQueue = new AiChatPage.RequestRunner();
    this.prefs = activity.getSharedPreferences("lucky_draw", Context.MODE_PRIVATE);
    // A name-based UUID of the trimmed, lowercased username from jalnevia_settings. Case and
    // surrounding spaces in the name therefore do not change the key.
    this.pendingKey = "pending_" + UUID.nameUUIDFromBytes(activity.getSharedPreferences("jalnevia_settings", Context.MODE_PRIVATE).getString("username", "").trim().toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
    this.host = new MediaCuePlayer(activity);
  }

  public static String describeResult(JSONObject result) {
    // A winning result shows the prize name and receipt. The server message is appended on a new
    // line unless it is empty or identical to that summary.
    String summary = result.optBoolean("won") ? "抽中了：" + result.optString("prizeName") + "。兑奖编号：" + result.optString("receipt") : "本次未中奖。";
    String message = result.optString("message").trim();
    return message.isEmpty() || message.equals(summary) ? summary : summary + "\n" + message;
  }

  public interface ResultCallback {
    void onResult(JSONObject result)
        throws IOException, JSONException;
  }

  public final Button addButton(LinearLayout layout, String label, final Runnable action) {
    Button button = new Button(activity);
    button.setText(label);
    activity.applyButtonTheme(button);
    layout.addView(button);
    button.setOnClickListener(new RunOnClickListener2(0, action));
    return button;
  }

  public final void applyStatus(JSONObject status) throws JSONException, IOException {
    // A false "ok" throws IOException, and any missing key throws JSONException from its getter.
    // adapter, rulesView, messageView and drawButton must already be built.
    if (!status.getBoolean("ok")) {
      throw new IOException("活动读取失败。");
    } else {
      String nextEpoch = status.getString("epoch");
      // A new epoch invalidates the loaded records, so the list, ids and cursor are cleared before
      // the status fields are taken.
      if (!nextEpoch.equals(epoch)) {
        records.clear();
        recordIds.clear();
        adapter.notifyDataSetChanged();
        cursor = 0;
      }
      epoch = nextEpoch;
      enabled = status.getBoolean("enabled");
      canDraw = status.getBoolean("canDraw");
      rulesView.setText(status.getString("rules"));
      messageView.setText(status.getString("message"));
      drawButton.setText("开始抽奖");
    }
  }

  public final void clearPending() throws IOException {
    // commit writes synchronously and returns false on failure, which is reported as an
    // IOException.
    if (!prefs.edit().remove(pendingKey).commit()) {
      throw new IOException("结果已保存，请刷新核对。");
    }
  }

  public final TextView createText(String text) {
    TextView view = new TextView(activity);
    view.setText(text);
    activity.applyTextTheme(view);
    return view;
  }

  public final void updateButtons() {
    // Until the panel's views are built drawButton is null and nothing is updated. The other three
    // buttons are dereferenced without their own checks.
    if (drawButton == null) {
      return;
    }
    drawButton.setEnabled(!loading && enabled && canDraw);
    refreshButton.setEnabled(!loading);
    loadMoreButton.setEnabled(!loading && cursor > 0);
    copyButton.setEnabled(!loading && !records.isEmpty());
  }

  public final boolean isSessionActive(long mySessionId) {
    // A reply counts only if all of these hold: the session is still open with the same id, the
    // owner account is current, this panel is the activity's current panel with currentScreen 4
    // and currentSection 5, and the activity is not finishing.
    return sessionActive && mySessionId == sessionId && activity.isAccountCurrent(owner) && (this == activity.currentPanel && activity.currentScreen == 4 && activity.currentSection == 5) && !activity.isFinishing();
  }

  public final void onError(Exception exception) {
    // Incrementing requestSeq and removing all handler callbacks drops queued work. Releasing
    // loading then lets the refresh button be pressed again.
    requestSeq++;
    handler.removeCallbacksAndMessages(null);
    ((MediaCuePlayer) host).stopAndRelease();
    loading = false;
    pendingResult = null;
    messageView.setText("操作尚未确认，请点击刷新查询原抽奖。" + (exception.getMessage() == null ? "" : exception.getMessage()));
    updateButtons();
  }

  public final void flushPending() {
    // Acts only when a result was held back while awaiting. The held result is cleared first, so a
    // second call does nothing, and status is then re-queried with it.
    if (awaitingResult && pendingResult != null) {
      handler.removeCallbacksAndMessages(null);
      final JSONObject pending = pendingResult;
      pendingResult = null;
      request("status", new JSONObject(), new DrawResultCallback(this, pending, 0));
    }
  }

  public final void cancel() {
    // Incrementing sessionId makes isSessionActive false for every earlier captured id, which also
    // stops the result dialog's polling loop.
    sessionActive = false;
    sessionId++;
    requestSeq++;
    handler.removeCallbacksAndMessages(null);
    ((MediaCuePlayer) host).stopAndRelease();
    pendingResult = null;
    if (resultDialog != null) {
      resultDialog.dismiss();
      resultDialog = null;
    }
  }

  public final void loadRecords(final boolean append) {
    // Skips when another request is loading, when no epoch is known yet, or when asked to append
    // while cursor is 0.
    if (loading || epoch.isEmpty() || (append && cursor == 0L)) {
      return;
    }
    loading = true;
    updateButtons();
    int checkedPosition = listView.getCheckedItemPosition();
    // The checked row's receipt, or an empty string when no valid row is checked, is handed to
    // AppendPageCallback. So are the first visible row and its pixel offset.
    final String selectedReceipt = checkedPosition >= 0 && checkedPosition < records.size() ? records.get(checkedPosition).optString("receipt") : "";
    final int scrollPosition = listView.getFirstVisiblePosition();
    final int scrollOffset = listView.getChildAt(0) == null ? 0 : listView.getChildAt(0).getTop();
    try {
      // A fresh load sends before 0, and an append sends the current cursor.
      request("records", AudioTaskController.buildJson("epoch", epoch, "before", append ? cursor : 0L), new AppendPageCallback(this, append, selectedReceipt, scrollPosition, scrollOffset));
    } catch (Exception e) {
      // Failures while building the request go through onError, which releases loading.
      onError(e);
    }
  }

  public final void request(String action, JSONObject body, ResultCallback callback) {
    // Captured now, so both the task and the callback carry the id that was current when the
    // request was issued.
    final long mySessionId = this.sessionId;
    DetailFetchTask task = new DetailFetchTask(this, mySessionId, action, body);
    app.callbacks.PriceSearchCallback resultCallback = new app.callbacks.PriceSearchCallback(this, mySessionId, callback);
    ((AiChatPage.RequestRunner) requestQueue).execute(task, resultCallback);
  }

  public final void refreshStatus() {
    if (loading) {
      return;
    }
    loading = true;
    updateButtons();
    request("status", new JSONObject(), new androidx.core.view.v_2(19, this));
  }

  public final void showResult(final JSONObject result, boolean fromCancelledDraw) {
    final long mySessionId = sessionId;
    // Ignores stale results: the session has ended or changed, or the result's epoch differs from
    // the panel's.
    if (!isSessionActive(mySessionId) || !epoch.equals(result.optString("epoch"))) {
      return;
    } else {
      // Any previous result dialog is dismissed before the new one replaces it.
      if (resultDialog != null) {
        resultDialog.dismiss();
      }
      String message = (fromCancelledDraw ? "音效播放未完成，已查询抽奖结果。\n" : "") + describeResult(result);
      messageView.setText(message);
      AppDialog.Builder builder = new AppDialog.Builder(activity);
      builder.title = result.optBoolean("won") ? "抽奖结果：中奖了" : "抽奖结果：未中奖";
      builder.message = message;
      builder.setButton(-1, "知道了", null);
      if (result.optBoolean("won")) {
        builder.setButton(-3, "复制中奖信息", new CopyPrizeInfoListener(this, mySessionId, result));
      }
      resultDialog = new AppDialog(builder);
      final AppDialog dialog = resultDialog;
      // Closes the dialog once the session or epoch it belongs to is no longer current.
      Runnable keepOpen = new Runnable() {
        @Override
        public void run() {
          // Rechecks every 500 ms and stops rescheduling as soon as the dialog is no longer
          // active.
          if (!dialog.isActive()) {
            return;
          }
          if (isSessionActive(mySessionId) && epoch.equals(result.optString("epoch"))) {
            handler.postDelayed(this, 500);
          } else {
            dialog.dismiss();
          }
        }
      };
      resultDialog.dismissListener = new DialogDismissHandler(this, keepOpen, resultDialog, mySessionId);
      resultDialog.show();
      // The first check runs on the next handler turn. cancel and onError remove these callbacks
      // through removeCallbacksAndMessages(null).
      handler.post(keepOpen);
    }
  }

  public interface Host {
  }
}
