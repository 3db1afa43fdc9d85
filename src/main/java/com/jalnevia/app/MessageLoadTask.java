/*
 * Background task that fetches messages for an account and applies them on the UI thread.
 * doInBackground calls the API with 0L and the account's auth token, storing any exception in
 * error instead of throwing. onPostExecute drops the result unless this account and input are
 * still the active chat. If they are, it stores and renders the messages, marks the newest one as
 * delivered, saves state and shows a toast.
 */
package com.jalnevia.app;

import android.os.AsyncTask;
import android.widget.EditText;

import java.util.ArrayList;

import org.json.JSONObject;

public final class MessageLoadTask extends AsyncTask {
    public Exception error;
    public final MainActivity activity;
    public final MainActivity.Account account;
    public final EditText input;

    public MessageLoadTask(MainActivity mainActivity, MainActivity.Account account, EditText editText) {
        this.activity = mainActivity;
        this.account = account;
        this.input = editText;
    }

    @Override
    public final Object doInBackground(Object[] objArr) {
        JSONObject object;
        try {
            MainActivity mainActivity = this.activity;
            MainActivity.Account account = this.account;
            String str = MainActivity.TAG;
            object = MainActivity.ApiClient.fetchMessages(0L, mainActivity.getAuthToken(account));
        } catch (Exception e) {
            this.error = e;
            object = null;
        }
        return object;
    }

    @Override
    public final void onPostExecute(Object obj) {
        JSONObject object = (JSONObject) obj;
        String str = MainActivity.TAG;
        MainActivity mainActivity = this.activity;
        // If the active chat changed while loading, nothing is touched, not even messageLoading.
        if (mainActivity.isChatInputActive(this.account, this.input)) {
            mainActivity.messageLoading = false;
            // A result counts as success only when it is non-null and its ok field is true;
            // anything else falls through to the error toast.
            if (object != null && object.optBoolean("ok", false)) {
                mainActivity.setMessages(MainActivity.ApiClient.parseMessages(object.optJSONArray("items")));
                ArrayList<MainActivity.Message2> list = mainActivity.messages;
                MainActivity.Account account = mainActivity.currentAccount();
                long latestId = MainActivity.maxMessageId(list);
                // The delivered mark is sent only for a positive id, so a result that yields no
                // positive id sends nothing.
                if (latestId > 0) {
                    new MarkDeliveredTask(latestId, account, mainActivity).execute(new Void[0]);
                }
                mainActivity.saveState();
                mainActivity.renderMessages(list);
                mainActivity.updateEmptyState();
                mainActivity.showToast("消息已读取");
                return;
            }
            Throwable th = this.error;
            // With an exception, its message goes through orDefault with the generic failure text.
            // With no exception, as when the reply has ok=false, the generic text is shown
            // directly.
            mainActivity.showToast(th != null ? MainActivity.orDefault(th.getMessage(), "消息读取失败") : "消息读取失败");
        }
    }
}
