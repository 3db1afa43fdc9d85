package com.jalnevia.app;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/** Wallet request and its result handling for the payment dialogs. */
public final class PaymentCallback implements EpisodeListPanel.ActionTask,
        ContentState.PointsLedgerListener {
    public final int mode;
    public final ContentState owner;

    public PaymentCallback(ContentState owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void accept(JSONObject result) throws JSONException {
        int mode = this.mode;
        ContentState owner = this.owner;
        switch (mode) {
            // A null activeRequest is stored too, which clears any earlier one.
            case 1: {
                JSONObject activeRequest = result.optJSONObject("activeRequest");
                owner.activeRequest = activeRequest;
                if (activeRequest != null) {
                    owner.showRequest(activeRequest);
                } else {
                    UiText.setTextIfChanged(owner.statusView, "没有在途付费请求。");
                }
                return;
            }
            case 2: {
                owner.showRequest(result.getJSONObject("request"));
                return;
            }
            default:
                // busy is cleared before "request" is read, so it resets even when that key is
                // missing and getJSONObject throws.
                owner.busy = false;
                owner.showRequest(result.getJSONObject("request"));
                return;
        }
    }

    @Override
    public final JSONObject runTask() throws MainActivity.RequestException, IOException, JSONException {
        ContentState owner = this.owner;
        MainActivity activity = owner.activity;
        MainActivity.Account account = owner.account;
        // This check runs before the network call, so the wallet is never fetched for an account
        // that is no longer current.
        if (!activity.isCurrentAccount(account)) {
            throw new IllegalStateException("账号已变化");
        }
        return MainActivity.ApiClient.getJson(activity.sessionFor(account), "wallet",
                ContentState.walletParams());
    }
}
