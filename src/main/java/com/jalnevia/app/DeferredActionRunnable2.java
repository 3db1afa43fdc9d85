/*
 * Runs one of two deferred actions picked by mode, casting its untyped fields to match. Mode 0
 * restores accessibility focus inside a view tracked by an AccessibilityFocusTracker. Any other
 * mode sends a confirmed paid-chat request for a PaidChatPendingController. That path checks the
 * quote, saves a recovery record to preferences first, and only then marks the controller as
 * awaiting and issues the send.
 */
package com.jalnevia.app;

import android.view.View;

import org.json.JSONObject;

public final class DeferredActionRunnable2
implements Runnable {
    public final int mode;
    public final Object target;
    public final long conversationId;
    public final Object view;
    public final Object payload;

    public DeferredActionRunnable2(Object target, long conversationId, Object view, Object payload, int mode) {
        this.mode = mode;
        this.target = target;
        this.conversationId = conversationId;
        this.view = view;
        this.payload = payload;
    }

    @Override
    public final void run() {
        View startPoint = null;
        long id = this.conversationId;
        switch (this.mode) {
            case 0: {
                final AccessibilityFocusTracker tracker = (AccessibilityFocusTracker)this.target;
                final View view = (View)this.view;
                final AccessibilityFocusTracker.FocusSnapshot payload2 = (AccessibilityFocusTracker.FocusSnapshot)this.payload;
                // Each check turns a stale post into a no-op: a disabled tracker, a newer
                // generation, a changed focus or a hidden view ends the run.
                if (!tracker.enabled || !tracker.isCurrentGeneration(id)) break;
                if (tracker.focusedView != view) break;
                if (!view.isShown()) break;
                final AccessibilityFocusTracker.ViewPathNode path = payload2.path;
                if (path != null) {
                    // With no stored path, startPoint stays null and focusView is called with
                    // null.
                    startPoint = path.resolveInTree(view);
                }
                tracker.focusView(startPoint);
                break;
            }
            default: {
                PaidChatPendingController target = (PaidChatPendingController)this.target;
                JSONObject result = (JSONObject)this.view;
                JSONObject payload = (JSONObject)this.payload;
                // Nothing is sent while the conversation is inactive, a result is awaited, or a
                // pending record or result already exists; the pending text is flushed instead.
                if (
                        !target.isCurrentConversationActive() ||
                                target.awaitingResult ||
                                target.loadPending() != null ||
                                target.pendingResult != null
                ) {
                    target.flushPendingText();
                    return;
                }
                String message;
                // expiresAt is compared in seconds (currentTimeMillis / 1000), so a quote whose
                // value is missing reads as 0 and counts as expired, as does a quote whose
                // conversation is no longer active.
                if (
                        !target.conversation.isActiveConversation(id) ||
                                result.optLong("expiresAt") <= System.currentTimeMillis() / 1000L
                ) {
                    target.flushPendingText();
                    TextSetter.setTextIfChanged(target.logView, "报价已失效，请重新发送获取报价。");
                    return;
                }
                message = result.optString("recovery");
                String expectedType = result.optString("confirmation");
                // Both recovery and confirmation must be present, since optString yields an empty
                // string for an absent key.
                if (message.isEmpty() || expectedType.isEmpty()) {
                    target.flushPendingText();
                    TextSetter.setTextIfChanged(target.logView, "报价缺少核对信息，未发送。");
                    return;
                }
                // The record ties the requestId and recovery text to this conversation and stays
                // valid for 900000 ms, that is 15 minutes from now.
                final JSONObject record = PaidChatPendingController.json(
                        "requestId",
                        payload.optString("requestId"),
                        "recovery",
                        message,
                        "conversationId",
                        id,
                        "recoverUntil",
                        System.currentTimeMillis() + 900000L
                );
                // commit() writes synchronously and reports success, so the send goes out only
                // after the record is stored; a failed write aborts with a message.
                final boolean saved = target.prefs.edit()
                        .putString(target.pendingKey, record.toString())
                        .commit();
                if (!saved) {
                    target.flushPendingText();
                    TextSetter.setTextIfChanged(target.logView, "无法保存待核对记录，未发送。");
                    return;
                }
                JSONObject body;
                try {
                    // The body is built by reparsing the payload's text, so adding confirmation
                    // and confirmed=true leaves the original payload unchanged.
                    body = new JSONObject(payload.toString());
                    body.put("confirmation", expectedType);
                    body.put("confirmed", true);
                } catch (Exception ignore) {
                    return;
                }
                // Setting awaitingResult before the request makes a repeated run stop at the first
                // guard above; updateButtons then shows the new state.
                target.pendingBody = null;
                target.awaitingResult = true;
                TextSetter.setTextIfChanged(target.logView, "");
                target.updateButtons();
                // PaymentCallback in mode 3 receives the send result.
                target.request(
                        "send",
                        body,
                        new PaymentCallback(target, 3)
                );
            }
        }
    }
}
