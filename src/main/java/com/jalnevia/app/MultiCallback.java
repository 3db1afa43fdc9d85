/*
 * One class serves three unrelated callbacks, with four generic fields whose meaning depends on
 * which constructor built the instance. onFailure resolves a pending clock request, run performs
 * an authenticated API request, and onResult loads a page of conversations. Each method casts the
 * fields to its own types, so calling a method on an instance built for another role fails with
 * ClassCastException.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.Button;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MultiCallback implements AccountStore.FailureListener, AiChatPage.ResultCallback,
        AiChatPage.RequestWork
{
    public final Object owner;
    public final Object flag;
    public final Object quality;
    public final boolean disabled;

    public MultiCallback(Object owner, boolean disabled, Object flag, Object quality)
    { this.owner = owner; this.disabled = disabled; this.flag = flag; this.quality = quality; }

    /**
     * Here disabled marks a forced request, and the other three fields hold the request, its
     * callback and the activity.
     */
    public MultiCallback(boolean force, ClockTimerHelper.PendingRequest request, ClockTimerHelper.RequestCallback callback, MainActivity activity)
    {
        disabled = force;
        owner = request;
        flag = callback;
        quality = activity;
    }

    @Override
    public void onFailure(AccountStore store, Exception failure)
    {
        boolean force = disabled;
        ClockTimerHelper.PendingRequest request = (ClockTimerHelper.PendingRequest) owner;
        ClockTimerHelper.RequestCallback callback = (ClockTimerHelper.RequestCallback) flag;
        MainActivity activity = (MainActivity) quality;
        // Acts only if this request still occupies its static slot, forced or normal, so stale
        // callbacks are ignored; clearing the slot makes any later callback for the same request a
        // no-op.
        boolean requestActive = (force ? ClockTimerHelper.pendingForcedRequest : ClockTimerHelper.pendingRequest) == request;
        if (!requestActive) return;
        if (force) ClockTimerHelper.pendingForcedRequest = null; else ClockTimerHelper.pendingRequest = null;
        // Rethrowing the failure sends a reported failure and an exception from onReady to the
        // same message. When the session check is false, the slot is cleared without any message.
        if (request.session.getAsBoolean()) try { if (failure != null) throw failure; callback.onReady(store); }
        catch (Exception ex)
        {
            String message = force ? "停止确认失败，请到好追时钟重试。" : "项目选择失败，请在好追时钟重试。";
            // Only the forced case also records the message in TimerController.speechStatus.
            if (force) TimerController.speechStatus = message;
            activity.showMessage(message);
        }
    }

    @Override
    public JSONObject run() throws MainActivity.ApiException, IOException, JSONException
    {
        PaidChatPendingController scope = (PaidChatPendingController) owner;
        String path = (String) flag;
        JSONObject body = (JSONObject) quality;
        MainActivity activity = scope.activity;
        MainActivity.Account account = scope.listener;
        // Here disabled additionally requires the current conversation to be active; the unchecked
        // IllegalStateException stops the request.
        if (!activity.isAccountCurrent(account) || disabled && !scope.isCurrentConversationActive())
            throw new IllegalStateException("账号或页面已变化");
        return MainActivity.ApiClient.request(activity.getAuthToken(account), path, body);
    }

    @Override
    public void onResult(JSONObject payload)
    {
        AiChatPage panel = (AiChatPage) owner;
        View moreButton = (Button) flag;
        Runnable refresh = (Runnable) quality;
        ArrayList<AiChatPage.Conversation> loaded = new ArrayList<>();
        // A missing "items" array loads nothing, and conversations with an id of 0 or below are
        // dropped.
        JSONArray items = payload.optJSONArray("items");
        if (items != null) for (int i = 0; i < items.length(); i++)
        { AiChatPage.Conversation conversation = AiChatPage.Conversation.fromJson(items.optJSONObject(i)); if (conversation.id > 0) loaded.add(conversation); }
        ArrayList<AiChatPage.Conversation> target = panel.conversations;
        // When disabled is false the list is replaced; when true the new page is appended.
        if (!disabled) target.clear();
        target.addAll(loaded);
        // A missing cursor becomes 0, which disables the "more" button.
        panel.listCursor = payload.optLong("nextBeforeId", 0);
        moreButton.setEnabled(panel.listCursor > 0);
        refresh.run();
        panel.setStatus("已读取 " + target.size() + " 个会话");
    }

    // R8 had merged a Media3 track-selector lambda (i0.e_2.g.a_2, its constructor and e(...))
    // into this class; the app's player is a stand-in without track selection, so that part has
    // no job here (NOTES: Media3 names used only inside the lambda groups).
}
