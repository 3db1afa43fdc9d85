/*
 * Runs a network request tied to a session and an account, checking that the caller's context
 * still matches. The constructor used decides how the untyped context and extra fields are read.
 * The Context/String form serves fetch, which goes through the cache request. The
 * ListPanel/JSONObject form serves run, which posts the JSON payload with the account's current
 * auth token. Calling the method that the constructor did not prepare for fails with a
 * ClassCastException.
 */
package com.jalnevia.app;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class DetailFetchTask implements AiChatPage.RequestWork {
    public final Object context;
    public final String account;
    public final long sessionId;
    public final Object extra;

    public DetailFetchTask(long sessionId, Context context, String account, String extra) {
        this.context = context;
        this.account = account;
        this.sessionId = sessionId;
        this.extra = extra;
    }

    public DetailFetchTask(ListPanel controller, long sessionId, String account, JSONObject extra) {
        this.context = controller;
        this.sessionId = sessionId;
        this.account = account;
        this.extra = extra;
    }

    public final JSONObject fetch(String path, String label, JSONObject body) throws IOException {
        Context context = (Context) this.context;
        String extraValue = (String) this.extra;
        long id = this.sessionId;
        String accountName = this.account;
        // The account check is repeated after the request, so a response fetched across an account
        // change is not returned.
        TimerSoundSync.checkAccountUnchanged(id, context, accountName);
        JSONObject response = TimerSoundSync.cache.request(path, extraValue, body);
        TimerSoundSync.checkAccountUnchanged(id, context, accountName);
        return response;
    }

    @Override
    public final JSONObject run() throws MainActivity.ApiException, IOException, JSONException {
        ListPanel lotteryController = (ListPanel) this.context;
        JSONObject payload = (JSONObject) this.extra;
        // Fails fast, before any network work, when the panel's session has ended or its account
        // is no longer the current one.
        if (!lotteryController.isSessionActive(this.sessionId)) {
            throw new IOException("页面已关闭。");
        }
        MainActivity mainActivity = lotteryController.activity;
        MainActivity.Account account = lotteryController.owner;
        if (!mainActivity.isAccountCurrent(account)) {
            throw new IOException("账号已变化，请重新进入。");
        }
        return MainActivity.ApiClient.postJson(mainActivity.getAuthToken(account), this.account, payload);
    }
}
