/*
 * Clears one AI chat conversation on the server and applies the reply to the chat page. run sends
 * a POST carrying the conversation id and revision, and onComplete receives its JSON or exception.
 * The page changes only if that same conversation and revision are still current, so a late reply
 * for an older state is dropped.
 */
package com.jalnevia.app;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class ClearConversationTask implements AiChatPage.RequestWork, AiChatPage.CompletionCallback {
    public final AiChatPage panel;
    public final long conversationId;
    public final long revision;

    public ClearConversationTask(final AiChatPage panel, final long conversationId, final long revision) {
        this.panel = panel;
        this.conversationId = conversationId;
        this.revision = revision;
    }

    @Override
    public final void onComplete(final JSONObject jsonObject, final Exception ex) {
        AiChatPage panel = this.panel;
        // The in-flight flag is reset before the staleness check, so even a dropped reply frees
        // the page for new requests.
        panel.helper.requestInFlight = false;
        if (panel.isCurrent(conversationId, revision)) {
            if (ex != null) {
                panel.showPendingState("会话记录暂未更新，请刷新后继续。", false);
            } else {
                // On success, the local message list is replaced by the returned items rather than
                // merged with them.
                panel.applySettings(jsonObject.optJSONObject("conversation"));
                ArrayList<AiChatPage.ChatMessage> items = panel.messages;
                items.clear();
                items.addAll(AiChatPage.parseMessages(jsonObject.optJSONArray("items")));
                panel.canSend = true;
                panel.helper.requestInFlight = false;
                panel.rebuildList();
            }
        }
    }

    @Override
    public final JSONObject run() throws MainActivity.ApiException, IOException, JSONException {
        // A null token is sent as an empty string; any other token is trimmed first.
        String token = this.panel.loadToken();
        return MainActivity.ApiClient.request("POST", "/api/ai/conversations/" + conversationId + "/clear",
                new JSONObject().put("revision", revision), (token == null ? "" : token).trim(), 20);
    }
}
