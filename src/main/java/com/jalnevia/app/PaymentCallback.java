/*
 * Serves PaidChatPendingController in two roles. run performs the blocking wallet request for the
 * controller's account, and accept routes the JSON result by mode. Mode 1 stores the active
 * request, or null, and either handles it or reports that none is pending. Mode 2 handles the
 * reply's request. Any other mode first clears requestInFlight and then handles it.
 */
package com.jalnevia.app;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/** Wallet request and its result handling for the payment dialogs. */
public final class PaymentCallback implements AiChatPage.RequestWork,
        PaidChatPendingController.JsonResultCallback {
    public final int mode;
    public final PaidChatPendingController owner;

    public PaymentCallback(PaidChatPendingController owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void accept(JSONObject result) throws JSONException {
        int mode = this.mode;
        PaidChatPendingController owner = this.owner;
        switch (mode) {
            case 1: {
                JSONObject activeRequest = result.optJSONObject("activeRequest");
                // pendingResult is overwritten even with null, so a reply without an active
                // request clears whatever was stored before.
                owner.pendingResult = activeRequest;
                if (activeRequest != null) {
                    owner.handleResult(activeRequest);
                } else {
                    TextSetter.setTextIfChanged(owner.statusView, "没有在途付费请求。");
                }
                return;
            }
            case 2: {
                // getJSONObject throws JSONException when request is missing, and that exception
                // propagates out of accept.
                owner.handleResult(result.getJSONObject("request"));
                return;
            }
            default:
                // The flag is cleared before the lookup, so it is reset even when the reply has no
                // request and getJSONObject throws.
                owner.requestInFlight = false;
                owner.handleResult(result.getJSONObject("request"));
                return;
        }
    }

    @Override
    public final JSONObject run() throws MainActivity.ApiException, IOException, JSONException {
        PaidChatPendingController owner = this.owner;
        MainActivity activity = owner.activity;
        MainActivity.Account account = owner.listener;
        // The wallet call is made with that account's token only while the account is still
        // current. Otherwise the work fails before any network request.
        if (!activity.isAccountCurrent(account)) {
            throw new IllegalStateException("账号已变化");
        }
        return MainActivity.ApiClient.getJson(activity.getAuthToken(account), "wallet",
                PaidChatPendingController.json());
    }
}
