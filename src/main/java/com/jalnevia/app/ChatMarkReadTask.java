/*
 * Reports a chat message id as read to the server for one account and, when the server answers ok,
 * raises the locally stored last-read id. The write happens under the activity's chatLock and only
 * while the account is still current, and the stored value only moves forward.
 */
package com.jalnevia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import org.json.JSONObject;

public final class ChatMarkReadTask extends AsyncTask<Void, Void, Boolean> {
    public final MainActivity activity;
    public final MainActivity.Account account;
    public final long messageId;

    public ChatMarkReadTask(long messageId, MainActivity.Account account, MainActivity activity) {
        this.activity = activity;
        this.account = account;
        this.messageId = messageId;
    }

    @Override
    public final Boolean doInBackground(Void... ignored) {
        try {
            String token = activity.getAuthToken(account);
            long id = messageId;
            JSONObject session = activity.clientInfo();
            JSONObject body = new JSONObject();
            // Negative ids are sent as 0; the stored value below still uses the unclamped
            // messageId.
            body.put("messageId", Math.max(0L, id));
            MainActivity.ApiClient.appendClientInfo(body, session);
            return MainActivity.ApiClient.request("POST", "/api/chat/read", body, token == null ? "" : token.trim(), 20)
                    .optBoolean("ok", false);
        } catch (Exception exception) {
            // Any failure counts as not read, so onPostExecute leaves the stored id unchanged.
            return false;
        }
    }

    @Override
    public final void onPostExecute(Boolean result) {
        if (!Boolean.TRUE.equals(result)) return;
        synchronized (activity.chatLock) {
            if (!activity.isAccountCurrent(account)) return;
            SharedPreferences preferences = activity.getSharedPreferences("jalnevia_settings", Context.MODE_PRIVATE);
            long current = preferences.getLong("last_read_admin_chat_message_id_v1", 0L);
            // Only a higher id is saved: marking 40 after 55 leaves 55 in place.
            if (messageId > current) {
                preferences.edit().putLong("last_read_admin_chat_message_id_v1", messageId).apply();
            }
        }
    }
}
