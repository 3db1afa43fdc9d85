/*
 * Receives the paid-chat status JSON and shows its price text when it is non-empty. When the
 * service is disabled or the user is not VIP-eligible, it ends the request with a message in the
 * log view. Otherwise it requests a "quote" for the same request, passing the original send time
 * on to the next callback.
 */
package com.jalnevia.app;

import org.json.JSONObject;

/**
 * Handles the paid-chat status: asks for a quote when the user is VIP-eligible,
 * otherwise stops the pending request and shows why sending is unavailable.
 */
public final class QuotePriceUpdate implements PaidChatPendingController.JsonResultCallback {
    public final PaidChatPendingController chatPanel;
    public final JSONObject request;
    public final long sentAt;

    public QuotePriceUpdate(PaidChatPendingController p, JSONObject q, long s) {
        chatPanel = p; request = q; sentAt = s;
    }

    @Override public final void accept(JSONObject status) {
        PaidChatPendingController c = chatPanel;
        if (!status.optString("searchPriceText").isEmpty()) {
            c.statusView.setText(status.optString("searchPriceText"));
        }
        // optBoolean returns false for a missing key, so a status without "enabled" or
        // "vipEligible" takes the stop path.
        if (!status.optBoolean("enabled")) {
            c.requestInFlight = false;
            c.flushPendingText();
            TextSetter.setTextIfChanged(c.logView, "付费聊天服务未开放。仍可使用原智谱模型。");
            return;
        }
        if (!status.optBoolean("vipEligible")) {
            c.requestInFlight = false;
            c.flushPendingText();
            TextSetter.setTextIfChanged(c.logView, "付费发送需要有效VIP；原请求仍可核对。");
            return;
        }
        c.request("quote", request, new app.callbacks.PriceSearchCallback(c, sentAt, request));
    }
}
