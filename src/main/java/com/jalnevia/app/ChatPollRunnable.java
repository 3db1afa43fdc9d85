/*
 * Long-polls the chat wait endpoint on a background thread for one account, advancing an afterId
 * cursor and posting each batch to the UI thread. The loop runs only while chatPolling is set,
 * this thread is still the activity's chatPollThread and the account is current, so replacing
 * chatPollThread or switching accounts ends it. Failures wait 3 s before the next try.
 */
package com.jalnevia.app;

import java.util.ArrayList;

import org.json.JSONObject;

public final class ChatPollRunnable implements Runnable {
    public final MainActivity activity;
    public final long startId;
    public final MainActivity.Account account;

    public ChatPollRunnable(long startId, MainActivity.Account account, MainActivity activity) {
        this.activity = activity;
        this.startId = startId;
        this.account = account;
    }

    @Override
    public final void run() {
        Thread current = Thread.currentThread();
        long afterId = startId;
        while (activity.chatPolling
                && activity.chatPollThread == current
                && activity.isAccountCurrent(account)) {
            // A failed request or delivery falls through to the longer retry pause below.
            poll:
            {
                ArrayList<MainActivity.Message2> items;
                long nextId;
                try {
                    String token = activity.getAuthToken(account);
                    JSONObject waitPayload = MainActivity.ApiClient.request("GET", "/api/chat/wait?afterId=" + Math.max(0L, afterId),
                            null, token == null ? "" : token.trim(), 35);
                    items = MainActivity.ApiClient.parseMessages(waitPayload.optJSONArray("items"));
                    // The cursor never moves backwards: with afterId 120 and a batch whose highest
                    // id is 90, nextId stays 120.
                    nextId = Math.max(afterId, MainActivity.maxMessageId(items));
                } catch (Exception ignored) {
                    break poll;
                }
                try {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            // Rechecked inside the UI runnable because it runs later, when this
                            // poller may already have been replaced.
                            if (activity.chatPollThread == current && activity.isAccountCurrent(account) && !activity.isFinishing()) {
                                MainActivity.onChatMessages(activity, items, nextId);
                            }
                        }
                    });
                    // An empty answer waits 1.5 s before the next request; a batch with messages
                    // polls again at once.
                    if (items.isEmpty()) {
                        try {
                            Thread.sleep(1500L);
                        } catch (InterruptedException error) {
                            // Restores the interrupt flag instead of dropping it.
                            Thread.currentThread().interrupt();
                        }
                    }
                    afterId = nextId;
                    continue;
                } catch (Exception ignored) {
                    afterId = nextId;
                }
            }
            // After a failure the loop ends here when superseded, rather than sleeping 3 s first.
            if (activity.chatPollThread != current || !activity.isAccountCurrent(account)) {
                return;
            }
            try {
                Thread.sleep(3000L);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
