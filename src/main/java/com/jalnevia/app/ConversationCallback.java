package com.jalnevia.app;

import org.json.JSONObject;

/**
 * Result callback for AiChatPage requests that return a conversation.
 * Type 0 passes the conversation to applySettings; any other type shows it.
 */
public final class ConversationCallback
        implements AiChatPage.ResultCallback {

    /**
     * Set at construction; only type 0 has its own branch.
     */
    public final int type;
    public final AiChatPage owner;

    public ConversationCallback(AiChatPage owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public void onResult(JSONObject json) {
        switch (type) {
            case 0:
                // optJSONObject yields null when "conversation" is missing or not an object, so
                // applySettings may receive null.
                owner.applySettings(json.optJSONObject("conversation"));
                break;
            default:
                owner.showConversation(((AiChatPage.Conversation) null).fromJson(
                        json.optJSONObject("conversation")).id, 0L, false);
                break;
        }
    }
}
