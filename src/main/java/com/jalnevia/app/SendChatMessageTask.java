/*
 * Posts one chat message off the UI thread and applies the result on it. doInBackground builds a
 * JSON body from the trimmed content plus client info and sends it to the chat messages endpoint
 * with the account's trimmed auth token. Any exception is stored in error and yields a null
 * result. onPostExecute touches the UI only if the same account and input are still active. It
 * re-enables the send button and, on an ok response, merges the returned message and refocuses the
 * input; otherwise it shows the error text or a fixed failure text.
 */
package com.jalnevia.app;

import android.os.AsyncTask;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;

import org.json.JSONObject;

import ai.onnxruntime.a_2;

public final class SendChatMessageTask extends AsyncTask<Void, Void, JSONObject> {
    public final MainActivity host;
    /**
     * Set on the background thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground completes.
     */
    public Exception error;
    public final EditText input;
    public final MainActivity.Account target;
    public final Button sendButton;
    /**
     * Kept untrimmed; onPostExecute compares it with a value taken from the input to decide
     * whether to clear the input.
     */
    public final String content;

    public SendChatMessageTask(MainActivity mainactivity, MainActivity.Account account1, String s, EditText edittext, Button button) {
        host=mainactivity;
        target=account1;
        content=s;
        input=edittext;
        sendButton=button;
    }

    @Override
    public final JSONObject doInBackground(Void[] avoid) {
        JSONObject jsonobject;
        try {
            MainActivity.Account account1 = this.target;
            String str = MainActivity.TAG;
            str = host.getAuthToken(account1);
            String str2 = this.content;
            JSONObject jsonobject2= this.host.clientInfo();
            String str3 = MainActivity.ApiClient.TAG;
            jsonobject = new JSONObject();
            // Null content is sent as an empty string, and a null token below likewise becomes
            // empty rather than failing.
            if ( str2 == null) {
                str2 = "";
            } else {
                str2 = str2.trim();
            }
            jsonobject.put("content", str2);
            MainActivity.ApiClient.putClientInfo(jsonobject, jsonobject2);
            if (str != null) {
                str3 = str.trim();
            } else {
                str3 = "";
            }
            jsonobject = MainActivity.ApiClient.request("POST", "/api/chat/messages", jsonobject, str3, 20);
        } catch (Exception e) {
            this.error = e;
            jsonobject = null;
        }
        return jsonobject;
    }

    @Override
    public final void onPostExecute(JSONObject jsonobject) {
        String str = MainActivity.TAG;
        // All UI work is skipped if another account or input became active while the request ran,
        // so a late result does not touch old views.
        if (host.isChatInputActive(this.target, this.input)) {
            this.sendButton.setEnabled(true);
            this.sendButton.setText("发送");
            if (jsonobject != null && jsonobject.optBoolean("ok", false)) {
                host.lastChatActivityTime = System.currentTimeMillis();
                // The input is cleared only when a_2.f of it still equals the exact content that
                // was sent.
                if (a_2.f(this.input).equals(this.content)) {
                    this.input.setText("");
                }
                // When fromJson returns null, an empty list is still passed to mergeChatMessages,
                // and the chat form is shown the same way.
                MainActivity.Message2 message2 = MainActivity.Message2.fromJson(jsonobject.optJSONObject("message"));
                ArrayList arraylist = new ArrayList();
                if (message2 != null) {
                    arraylist.add(message2);
                }
                host.mergeChatMessages(arraylist);
                host.showChatView(R.id.chatForm);
                host.showMessage("\u53d1\u9001\u6210\u529f");
                this.input.requestFocus();
            } else {
                Throwable throwable = this.error;
                if (throwable != null) {
                    str = MainActivity.orDefault(throwable.getMessage(), "发送失败");
                } else {
                    str = "发送失败";
                }
                host.showMessage(str);
            }
        }
    }
}
