/*
 * Fetches chat messages newer than afterId for one account in the background and parses the
 * "items" array. On the UI thread it passes them to MainActivity.onChatMessages only if the
 * account is still current, the activity is not finishing and the batch holds a newer id.
 */
package com.jalnevia.app;

import android.os.AsyncTask;

import java.util.ArrayList;

public final class ChatLoadTask extends AsyncTask<Void, Void, ArrayList<MainActivity.Message2>> {
    public final MainActivity activity;
    public final MainActivity.Account account;
    public final long afterId;
    public Exception error;

    public ChatLoadTask(long afterId, MainActivity.Account account, MainActivity activity) {
        this.activity = activity;
        this.account = account;
        this.afterId = afterId;
    }

    @Override
    public final ArrayList<MainActivity.Message2> doInBackground(Void... ignored) {
        try {
            String token = activity.getAuthToken(account);
            return MainActivity.ApiClient.parseMessages(MainActivity.ApiClient.fetchMessages(afterId, token).optJSONArray("items"));
        } catch (Exception exception) {
            error = exception;
            return null;
        }
    }

    @Override
    public final void onPostExecute(ArrayList<MainActivity.Message2> items) {
        if (!activity.isAccountCurrent(account) || activity.isFinishing()) return;
        // A failed fetch is dropped without any message; error is kept only for this check.
        if (error != null || items == null) return;
        long latestId = MainActivity.lastMessageId(items);
        // Nothing newer than afterId means nothing to deliver; otherwise the highest id in the
        // batch, from maxMessageId, is passed on as the next cursor.
        if (latestId <= afterId) return;
        MainActivity.onChatMessages(activity, items, MainActivity.maxMessageId(items));
    }
}
