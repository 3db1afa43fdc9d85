/*
 * Drives paid AI chat requests for either a chat page or an account dialog. processQueue takes
 * queued messages one at a time, builds a body with a fresh request id and starts with a catalog
 * request; each server call goes through requestWithView, which runs a task and a result callback
 * on the shared RequestRunner. The unfinished request is persisted in SharedPreferences under a
 * per-user key, and while it exists new messages wait. handleResult checks each result against
 * that request, updates text, sources and the chat list, and either clears the record once funds
 * are settled or released or keeps recovery polling going through scheduleRecovery.
 */
package com.jalnevia.app;

import app.callbacks.ActionCallback;
import app.audio.DelayedTask;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PaidChatPendingController {
    public final MainActivity activity;
    public final MainActivity.Account listener;
    public final AiChatPage conversation;
    public final AiChatPage.Requester callbackHost;
    public final SharedPreferences prefs;
    /**
     * Empty when no username is saved; otherwise built from a name-based UUID of the trimmed
     * username, so the same user always maps to the same key.
     */
    public final String pendingKey;
    public TextView statusView, logView;

    public AppDialog dialog, parentDialog;
    public TextView walletText;
    public JSONArray sources = new JSONArray();
    /**
     * Request ids whose result sound has already played; add returns false on a repeat, so each id
     * plays once.
     */
    public final HashSet<String> seenRequestIds = new HashSet<>();
    public String[] options;
    public int selectedIndex;
    public CheckBox checkBox;
    public Button sourcesButton, walletButton;
    /**
     * Messages waiting to be sent, each a JSON object with conversationId, model, text, thinking
     * and search; processQueue removes at most one item per pass.
     */
    public final ArrayDeque<JSONObject> pendingQueue = new ArrayDeque<>();
    /**
     * Posted on handler by processQueue for its delayed retries.
     */
    public final app.audio.TaskRunnable queueRunnable;
    public final Handler handler;
    /**
     * pendingBody holds the body of the message being sent until flushPendingText clears it;
     * pendingResult holds the latest result until a final one is handled.
     */
    public JSONObject pendingBody, pendingResult;
    /**
     * pollSerial is bumped by each submitNext; requestSerial is handed to each result callback as
     * its expected ticket; recoverDeadline is an elapsedRealtime bound after which recovery polls
     * are no longer posted.
     */
    public long pollSerial, requestSerial, recoverDeadline;
    public String lastRequestId = "";
    public boolean awaitingResult, requestInFlight, recovering;
    /**
     * Posted five seconds out by scheduleRecovery and removed by cancelPoll.
     */
    public final DelayedTask recoveryPoller;

    public PaidChatPendingController(MainActivity activity, MainActivity.Account listener, AiChatPage conversation, AiChatPage.RequestRunner requestRunner) {
        this.queueRunnable = new app.audio.TaskRunnable(20, this);
        // Retries and polls run on the main looper, the thread that Android views must be touched
        // from.
        this.handler = new Handler(Looper.getMainLooper());
        this.recoveryPoller = new DelayedTask(25, this);
        this.activity = activity;
        this.listener = listener;
        this.conversation = conversation;
        this.callbackHost = requestRunner;
        this.logView = new TextView(activity);
        this.prefs = activity.getSharedPreferences("jalnevia_settings", 0);
        // The pending request is stored per logged-in user.
        String loginName = this.prefs.getString("username", "").trim();
        this.pendingKey = loginName.isEmpty() ? "" : "paid_chat_pending_" + UUID.nameUUIDFromBytes(loginName.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds an object from alternating key/value arguments, e.g. json("a", 1, "b", true) gives
     * {"a":1,"b":true}; an odd count throws ArrayIndexOutOfBoundsException, a non-String key
     * throws ClassCastException, and a JSONException is rethrown as IllegalArgumentException.
     */
    public static JSONObject json(Object... values) {
        JSONObject result = new JSONObject();
        try {
            for (int i = 0; i < values.length; i += 2) {
                result.put((String) values[i], values[i + 1]);
            }
            return result;
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
    }

    public static boolean isSeedModel(String model) {
        return "doubao-seed-2-1-pro-260628".equals(model) || "doubao-seed-2-1-turbo-260628".equals(model);
    }

    public static boolean isHttpUrl(String value) {
        try {
            URI url = new URI(value);
            return ("http".equalsIgnoreCase(url.getScheme()) || "https".equalsIgnoreCase(url.getScheme())) && url.getHost() != null && !url.getHost().isEmpty() && url.getRawUserInfo() == null;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * A result counts as final once its fundsState is "settled" or "released"; null or any other
     * state counts as unfinished.
     */
    public static boolean isFinalized(JSONObject result) {
        return result != null && ("settled".equals(result.optString("fundsState")) || "released".equals(result.optString("fundsState")));
    }

    public interface JsonResultCallback {
        void accept(JSONObject result) throws JSONException;
    }

    public final void addSourcesButton(LinearLayout layout) {
        this.sourcesButton = addButton(layout, "\u67e5\u770b\u56de\u7b54\u6765\u6e90");
        // Visibility 0 is VISIBLE and 8 is GONE, so the button only takes space when sources
        // exist; handleResult updates it again later.
        this.sourcesButton.setVisibility(this.sources.length() > 0 ? 0 : 8);
        this.sourcesButton.setOnClickListener(new ActionClickListener9(this, 1));
    }

    public final Button addButton(LinearLayout layout, String text) {
        Button button = new Button(this.activity);
        button.setText(text);
        this.activity.applyButtonTheme(button);
        // In a horizontal row (orientation 0) buttons get zero width and weight 1 so they share
        // the row equally; in a vertical layout each fills the width.
        layout.addView(button, layout.getOrientation() == 0 ? new LinearLayout.LayoutParams(0, -2, 1.0f) : new LinearLayout.LayoutParams(-1, -2));
        return button;
    }

    public final boolean isActive() {
        if (this.conversation != null) {
            return this.activity.isChatPageActive(this.conversation, this.listener);
        }
        // Without a chat page, the controller is live only while the account page shows, its own
        // dialog is active, and any parent dialog is active too.
        return this.activity.isAccountPageActive(this.listener) && this.dialog != null && this.dialog.isActive() && (this.parentDialog == null || this.parentDialog.isActive());
    }

    public final void processQueue() {
        // Leaving the page, or having no chat page at all, discards every queued message.
        if (!isActive() || this.conversation == null) {
            this.pendingQueue.clear();
            return;
        }
        if (this.pendingQueue.isEmpty()) {
            return;
        }
        // Only one paid request may run at a time; otherwise wait and retry.
        if (this.awaitingResult || this.requestInFlight || loadPending() != null || this.pendingResult != null || !this.conversation.canSend || this.conversation.streaming || this.conversation.busy) {
            // While blocked, a stored request on the current screen that is past recoverDeadline
            // triggers a silent check; queryOrStop then sends a recover call only when the stored
            // request carries a recovery token.
            if (loadPending() != null && isCurrentConversationActive() && !this.recovering && SystemClock.elapsedRealtime() >= this.recoverDeadline) {
                queryOrStop(false, true);
            }
            // A stored request means the wait may be long, so retries slow from 500 ms to 5 s.
            this.handler.postDelayed(this.queueRunnable, loadPending() != null ? 5000 : 500);
            return;
        }
        JSONObject item = this.pendingQueue.remove();
        // A message for a conversation that is no longer active also clears every item behind it.
        if (!this.conversation.isActiveConversation(item.optLong("conversationId"))) {
            this.pendingQueue.clear();
            return;
        }
        String model = item.optString("model");
        String text = item.optString("text");
        long conversationId = item.optLong("conversationId");
        long revision = this.conversation.revision;
        boolean thinking = item.optBoolean("thinking");
        boolean search = item.optBoolean("search");
        // Each send gets a fresh random requestId and the page's current revision; thinking is
        // sent as the string "enabled" or "disabled".
        this.pendingBody = json("conversationId", conversationId, "revision", revision, "requestId", UUID.randomUUID().toString(), "model", model, "thinking", thinking ? "enabled" : "disabled", "search", search, "text", text);
        // Set before the catalog call, so later passes take the waiting branch while it stays set.
        this.requestInFlight = true;
        TextSetter.setTextIfChanged(this.logView, "");
        // The first server step is a catalog request; QuotePriceUpdate receives the body and
        // conversation id to continue from there.
        request("catalog", json(), new QuotePriceUpdate(this, this.pendingBody, conversationId));
        // Remaining items are rechecked in 500 ms and will wait, because requestInFlight is now
        // set.
        if (!this.pendingQueue.isEmpty()) {
            this.handler.postDelayed(this.queueRunnable, 500);
        }
    }

    public final boolean isCurrentConversationActive() {
        // The screen counts as current only if the activity is resumed and alive and the top of
        // its dialog stack is the parent dialog, or, for a chat page without a parent dialog, the
        // stack is empty.
        return isActive() && this.activity.resumed && !this.activity.isFinishing() && !this.activity.isDestroyed() && (this.parentDialog != null ? this.activity.dialogStack.top() == this.parentDialog : this.conversation != null && this.activity.dialogStack.top() == null);
    }

    public final JSONObject loadPending() {
        // A missing key gives null; a stored value that fails to parse gives an empty object,
        // which still counts as a pending request but has no requestId.
        if (!this.prefs.contains(this.pendingKey)) {
            return null;
        }
        try {
            return new JSONObject(this.prefs.getString(this.pendingKey, ""));
        } catch (Exception corrupted) {
            return new JSONObject();
        }
    }

    public final void handleResult(JSONObject result) {
        JSONObject pending = loadPending();
        String pendingRequestId;
        if (pending != null) {
            pendingRequestId = pending.optString("requestId");
        } else if (this.pendingResult == null) {
            pendingRequestId = "";
        } else {
            pendingRequestId = this.pendingResult.optString("requestId");
        }
        // The result must carry the same requestId as the stored request, or as pendingResult when
        // nothing is stored; with stored "r1" and result "r2", or with no id on either side, it
        // throws IllegalStateException.
        if (pendingRequestId.isEmpty() || !pendingRequestId.equals(result.optString("requestId"))) {
            throw new IllegalStateException();
        }
        this.pendingResult = result;
        String content = result.optString("content");
        JSONArray resultSources = result.optJSONArray("sources");
        this.sources = resultSources == null ? new JSONArray() : resultSources;
        if (this.sourcesButton != null) {
            this.sourcesButton.setVisibility(this.sources.length() > 0 ? 0 : 8);
        }
        TextView target = this.logView;
        StringBuilder status = new StringBuilder();
        // The account dialog shows full accounting (message, reserved amount, charge, four usage
        // counters and search details), while the chat page only writes a status line when no
        // content came back.
        if (this.conversation == null) {
            status.append(result.optString("message", "\u5904\u7406\u4e2d")).append("\n\u9884\u7559\uff1a").append(result.optString("reservedText")).append("\uff1b\u8d39\u7528\uff1a").append(result.isNull("chargeUnits") ? "\u5f85\u7ed3\u7b97" : result.optString("chargeText", "\u5f85\u7ed3\u7b97")).append("\n");
            JSONObject usage = result.optJSONObject("usage");
            if (usage == null) {
                usage = new JSONObject();
            }
            String[] keys = new String[]{"inputTokens", "outputTokens", "cachedTokens", "reasoningTokens"};
            String[] labels = new String[]{"\u8f93\u5165", "\u8f93\u51fa", "\u7f13\u5b58\u547d\u4e2d", "\u601d\u8003\uff08\u5df2\u5305\u542b\u5728\u8f93\u51fa\u4e2d\uff09"};
            status.append("\u7528\u91cf\uff1a");
            for (int i = 0; i < 4; i = i + 1) {
                // Counters after the first are comma-separated; a null counter shows a placeholder
                // instead of its value followed by " Token".
                status.append(i == 0 ? "" : "\uff0c").append(labels[i]).append(usage.isNull(keys[i]) ? "\u672a\u62a5\u544a" : usage.optString(keys[i]) + " Token");
            }
            status.append("\n\u8054\u7f51\u641c\u7d22\uff1a").append(result.optBoolean("search") ? "\u5f00\u542f" : "\u5173\u95ed").append("\uff1b\u641c\u7d22\u6b21\u6570\uff1a").append(usage.isNull("searchCalls") ? "\u672a\u62a5\u544a" : usage.optString("searchCalls")).append("\uff1b\u641c\u7d22\u539f\u59cb\u8d39\u7528\uff1a").append(result.isNull("searchChargeText") ? "\u672a\u62a5\u544a" : result.optString("searchChargeText")).append("\u3002\u5b9e\u9645\u603b\u8d39\u7528\u4ee5\u7ed3\u7b97\u91d1\u989d\u4e3a\u51c6\u3002");
        } else if (content.isEmpty()) {
            if ("released".equals(result.optString("fundsState"))) {
                status.append("\u672c\u6b21\u672a\u53d6\u5f97\u56de\u7b54\uff0c\u9884\u7559\u79ef\u5206\u5df2\u91ca\u653e\u3002");
            } else if ("settled".equals(result.optString("fundsState"))) {
                status.append("\u672c\u6b21\u672a\u53d6\u5f97\u6709\u6548\u56de\u7b54\uff0c\u53ef\u5728\u79ef\u5206\u660e\u7ec6\u67e5\u770b\u7ed3\u679c\u3002");
            }
        }
        TextSetter.setTextIfChanged(target, status.toString());
        if (this.conversation == null && !content.isEmpty()) {
            this.logView.append("\n\u56de\u7b54\uff1a" + content);
        }
        if (this.conversation != null && !content.isEmpty()) {
            long conversationId = result.optLong("conversationId");
            // The answer is appended only if the page still shows that conversation and the same
            // text is not already displayed, so repeated results for one request add it once.
            if (this.conversation.conversationId == conversationId && this.conversation.adapterItems != null && !this.conversation.displayedLines.contains(content)) {
                this.conversation.displayedLines.add(content);
                this.conversation.adapterItems.add(content);
                this.conversation.adapter.notifyDataSetChanged();
            }
        }
        // seenRequestIds.add returns false for an id already seen, so the notice sound plays at
        // most once per request.
        if (isFinalized(result) && this.conversation != null && !content.isEmpty() && this.conversation.isActiveConversation(result.optLong("conversationId")) && this.seenRequestIds.add(result.optString("requestId"))) {
            this.activity.playSound(R.raw.result_notice);
        }
        if (isFinalized(result)) {
            // The stored request is only dropped once the removal is committed.
            if (pending != null && !this.prefs.edit().remove(this.pendingKey).commit()) {
                return;
            }
            this.pendingResult = null;
            this.awaitingResult = false;
            cancelPoll();
            updateButtons();
            if (this.conversation != null) {
                long conversationId = result.optLong("conversationId");
                if (this.conversation.isActiveConversation(conversationId)) {
                    // The helper is marked busy, and the conversation is reloaded through its
                    // requester with the request sequence captured at this point.
                    this.conversation.helper.requestInFlight = true;
                    long currentRequestSeq = this.conversation.requestSeq;
                    ConversationLoader clearTask = new ConversationLoader(this.conversation, conversationId, 1);
                    ClearConversationTask clearTaskImpl = new ClearConversationTask(this.conversation, currentRequestSeq, conversationId);
                    ((AiChatPage.RequestRunner) this.conversation.requester).execute(clearTask, clearTaskImpl);
                }
            }
            refreshWallet();
        } else {
            // An unfinished result keeps recovery polling alive.
            scheduleRecovery();
        }
    }

    /**
     * Picks one action from the stored request, falling back to pendingResult: with neither it
     * queries the wallet; otherwise stop sends "stop", a stored recovery token sends "recover", a
     * non-silent call sends "status", and a silent call does nothing.
     */
    public final void queryOrStop(final boolean stop, final boolean silent) {
        JSONObject pending = loadPending();
        JSONObject operation = pending != null ? pending : this.pendingResult;
        if (operation == null) {
            TextSetter.setTextIfChanged(this.logView, "正在查询本人积分和跨端请求");
            PaymentCallback paymentCallback = new PaymentCallback(this, 1);
            request("wallet", json(), paymentCallback);
            return;
        }
        if (!silent) {
            TextSetter.setTextIfChanged(this.logView, stop ? "正在请求停止，停止不代表免费" : this.conversation == null ? "正在核对原请求" : "");
        }
        String action;
        JSONObject body;
        JsonResultCallback resultHandler;
        if (stop) {
            action = "stop";
            body = json("requestId", operation.optString("requestId"));
            resultHandler = new androidx.core.view.w_2(11, this);
        } else if (pending != null && !pending.optString("recovery").isEmpty()) {
            action = "recover";
            body = json("recovery", pending.optString("recovery"));
            resultHandler = new ActionCallback(this, pending, 18);
            TextView target = this.logView;
            requestWithView(action, body, target, resultHandler, silent);
            return;
        } else if (!silent) {
            action = "status";
            body = json("requestId", operation.optString("requestId"));
            resultHandler = new PaymentCallback(this, 2);
        } else {
            return;
        }
        request(action, body, resultHandler);
    }

    public final void submitNext(final boolean focus) {
        AppDialog targetDialog = this.dialog;
        // Each call bumps pollSerial and hands the new value to WalletBalanceTask.
        long currentSeq = pollSerial += 1;
        // Focus and selection are restored only when this dialog is on top, so a dialog stacked
        // above it keeps its focus.
        if (focus && this.activity.dialogStack.top() == targetDialog) {
            ListView listView = targetDialog.listView;
            listView.requestFocus();
            listView.setSelection(this.selectedIndex);
            listView.post(new app.callback.DispatchRunnable(this, targetDialog, listView, 10));
        }
        PaymentCallback paymentCallback = new PaymentCallback(this, 0);
        WalletBalanceTask reloadTask = new WalletBalanceTask(this, targetDialog, currentSeq);
        ((AiChatPage.RequestRunner) this.callbackHost).execute(paymentCallback, reloadTask);
    }

    public final void refreshWallet() {
        // Runs only while the parent dialog is active and walletText exists; the balance goes to
        // walletText instead of the log.
        if (this.parentDialog != null && this.parentDialog.isActive() && this.walletText != null) {
            requestWithView("wallet", json(), this.walletText, new androidx.core.view.w_2(12, this.walletText), false);
        }
    }

    public final void request(String action, JSONObject params, JsonResultCallback callback) {
        requestWithView(action, params, this.logView, callback, false);
    }

    public final void requestWithView(final String action, final JSONObject params, final TextView target, final JsonResultCallback callback, final boolean quiet) {
        // An inactive controller drops the call without invoking the callback.
        if (!isActive()) {
            return;
        }
        // Recovery and status queries never run concurrently.
        final boolean recovery = "recover".equals(action) || "status".equals(action);
        if (recovery) {
            // A second recover or status call while the flag is set is dropped; the recovery flag
            // is also passed to QueryResultCallback.
            if (this.recovering) {
                return;
            }
            this.recovering = true;
        }
        // The current requestSerial is captured so the callback receives the ticket it was issued
        // with.
        final long expectedTicket = this.requestSerial;
        MultiCallback requestTask = new MultiCallback(this, quiet, action, params);
        QueryResultCallback requestCallback = new QueryResultCallback(this, recovery, expectedTicket, quiet, action, target, callback);
        ((AiChatPage.RequestRunner) this.callbackHost).execute(requestTask, requestCallback);
    }

    public final void flushPendingText() {
        if (this.pendingBody != null && this.conversation != null) {
            long cid = this.pendingBody.optLong("conversationId");
            String text = this.pendingBody.optString("text");
            // The draft text goes back into the input only if that conversation is still active
            // and the input is empty, so typed text is never overwritten; pendingBody is cleared
            // either way.
            if (this.conversation.isActiveConversation(cid) && this.conversation.inputView != null && this.conversation.inputView.length() == 0) {
                this.conversation.inputView.setText(text);
            }
        }
        this.pendingBody = null;
    }

    public final void scheduleRecovery() {
        updateButtons();
        JSONObject pending = loadPending();
        // Polling needs both a requestId and a recovery token in the stored request; otherwise any
        // scheduled poll is cancelled.
        if (pending != null && !pending.optString("requestId").isEmpty() && !pending.optString("recovery").isEmpty()) {
            long current = System.currentTimeMillis();
            // The deadline is computed once per requestId; recoverUntil is stored as wall-clock
            // time, so a restart keeps the same window.
            if (!pending.optString("requestId").equals(this.lastRequestId)) {
                this.lastRequestId = pending.optString("requestId");
                // Recovery is attempted for at most 15 minutes.
                long deadline = pending.optLong("recoverUntil", current + 900000);
                if (!pending.has("recoverUntil")) {
                    // If writing or saving the deadline fails, the method returns before
                    // recoverDeadline is set or a poll is posted.
                    try {
                        pending.put("recoverUntil", deadline);
                    } catch (JSONException error) {
                        return;
                    }
                    if (!this.prefs.edit().putString(this.pendingKey, pending.toString()).commit()) {
                        return;
                    }
                }
                // Remaining wall-clock time is clamped to 0 through 900000 ms and added to
                // elapsedRealtime; a recoverUntil 5 minutes ahead gives a deadline 300000 ms away,
                // while a recoverUntil already passed gives the current time, so no poll is
                // posted.
                this.recoverDeadline = SystemClock.elapsedRealtime() + Math.max(0, Math.min(900000, deadline - current));
            }
            // Removing the old callback first keeps at most one poll queued.
            cancelPoll();
            if (SystemClock.elapsedRealtime() < this.recoverDeadline) {
                this.handler.postDelayed(this.recoveryPoller, 5000);
            }
        } else {
            cancelPoll();
        }
    }

    public final void showSources(String title, JSONArray sourceList, final View focusView) {
        ArrayList<String> labels = new ArrayList<>();
        final ArrayList<String> urls = new ArrayList<>();
        for (int i = 0; i < sourceList.length(); i++) {
            // Null entries are skipped and urls stays aligned with labels, so a clicked position
            // indexes the right URL; a missing title shows a default label.
            JSONObject sourceItem = sourceList.optJSONObject(i);
            if (sourceItem != null) {
                labels.add(sourceItem.optString("title", "来源") + "\n" + sourceItem.optString("url"));
                urls.add(sourceItem.optString("url"));
            }
        }
        LinearLayout container = new LinearLayout(this.activity);
        container.setOrientation(1);
        final TextView instruction = new TextView(this.activity);
        instruction.setText("选择来源可打开网页");
        // Live region 0 means none, so changes to the instruction are not announced.
        instruction.setAccessibilityLiveRegion(0);
        AccessibilityHelper.exposeTextViews(instruction);
        container.addView(instruction);
        ListView list = new ListView(this.activity);
        list.setContentDescription(title.concat("列表"));
        list.setAdapter(new ListRowAdapter(this.activity, this.activity, labels, false));
        // The list gets a fixed height of 320 dp inside the vertical container.
        container.addView(list, new LinearLayout.LayoutParams(-1, this.activity.dp(320)));
        list.setOnItemClickListener(new ItemClickHandler3(this, urls, instruction, 2));
        AppDialog.Builder builder = new AppDialog.Builder(this.activity);
        builder.title = title;
        builder.view = container;
        final AppDialog dialog = ai.onnxruntime.a_2.e(builder, -2, "\u5173\u95ed", null, builder);
        dialog.dismissListener = new DismissHandler2(this.activity, focusView, 0);
        dialog.show();
    }

    public final void cancelPoll() {
        this.handler.removeCallbacks(this.recoveryPoller);
    }

    public final void updateButtons() {
        if (this.walletButton == null) {
            return;
        }
        // pendingResult takes precedence over the stored request when deciding visibility.
        JSONObject source = this.pendingResult == null ? loadPending() : this.pendingResult;
        // The button shows only on a chat page with an unfinished request for the active
        // conversation.
        boolean visible = this.conversation != null && source != null && !isFinalized(source) && this.conversation.isActiveConversation(source.optLong("conversationId"));
        // Focus moves to the input when the focused button gets hidden.
        boolean shouldMoveFocus = visible || this.walletButton.getVisibility() != 0 ? false : this.walletButton.hasFocus() || this.walletButton.isAccessibilityFocused();
        // Visibility is read before setVisibility changes it, so focus moves only for a button
        // that was showing and held input or accessibility focus.
        this.walletButton.setVisibility(visible ? 0 : 8);
        if (shouldMoveFocus) {
            AiChatPage.postUpdate(this.conversation.inputView);
        }
    }
}
