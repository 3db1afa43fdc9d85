/*
 * Tells the server in the background that a chat message was delivered, posting its id with device
 * info and the account's auth token. The result is not used and every exception is swallowed, so a
 * failed report passes silently.
 */
package com.jalnevia.app;

import android.os.AsyncTask;

import org.json.JSONObject;

public final class MarkDeliveredTask extends AsyncTask {
    public final MainActivity activity;
    public final MainActivity.Account message;
    public final long messageId;

    public MarkDeliveredTask(long j, MainActivity.Account account, MainActivity mainActivity) {
        this.activity = mainActivity;
        this.message = account;
        this.messageId = j;
    }

    @Override
    public final Object doInBackground(Object[] objArr) {
        MainActivity mainActivity = activity;
        try {
            MainActivity.Account account = message;
            String str = MainActivity.TAG;
            String authToken = mainActivity.getAuthToken(account);
            long j = messageId;
            JSONObject deviceInfo = mainActivity.clientInfo();
            String str2 = MainActivity.ApiClient.BASE_URL;
            JSONObject jSONObject = new JSONObject();
            // Negative ids are sent as 0: -5 becomes 0.
            jSONObject.put("messageId", Math.max(0L, j));
            MainActivity.ApiClient.attachDeviceInfo(jSONObject, deviceInfo);
            String str3 = "";
            // A null token is sent as an empty string and any other token is trimmed; the final
            // argument 20 goes to request unchanged.
            MainActivity.ApiClient.request("POST", "/api/chat/delivered", jSONObject, authToken == null ? str3 : authToken.trim(), 20);
        } catch (Exception unused) {
        }
        return null;
    }
}
