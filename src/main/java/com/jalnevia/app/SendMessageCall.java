/*
 * Builds and sends one chat message for AiChatPage. run() reads the page's token and client info,
 * then builds the JSON body with nulls turned into empty strings and with requestId and model
 * trimmed. It merges in the client info, POSTs to the conversation's messages path through the
 * reader host and returns the reply. API, IO and JSON errors propagate to the caller.
 */
package com.jalnevia.app;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AI send-message call: posts the request id, revision, model, text and, when
 * present, image of one message to its conversation.
 */
public final class SendMessageCall implements AiChatPage.RequestWork {
    public final AiChatPage session;
    public final long conversationId;
    public final String requestId;
    public final long revision;
    public final String model;
    public final String text;
    public final String image;
    public final MainActivity.ReaderHost owner;

    public SendMessageCall(final AiChatPage session, final long conversationId, final String requestId,
                           final long revision, final String model, final String text, final String image,
                           final MainActivity.ReaderHost owner) {
        this.session = session;
        this.conversationId = conversationId;
        this.requestId = requestId;
        this.revision = revision;
        this.model = model;
        this.text = text;
        this.image = image;
        this.owner = owner;
    }

    @Override
    public final JSONObject run() throws MainActivity.ApiException, IOException, JSONException {
        final MainActivity.ReaderHost readerHost = owner;
        final AiChatPage page = session;
        final String uid = page.loadToken();
        final JSONObject clientInfo = page.activity.clientInfo();
        final JSONObject body = new JSONObject()
                .put("requestId", (requestId == null ? "" : requestId).trim())
                .put("revision", revision)
                .put("model", (model == null ? "" : model).trim())
                .put("text", text == null ? "" : text);
        // The image is sent only when there is one.
        if ((image == null ? "" : image).length() > 0) {
            body.put("image", image);
        }
        MainActivity.ApiClient.mergeClientInfo(body, clientInfo);
        // The token is trimmed after null becomes "", e.g. null gives "" and " ab " gives "ab".
        return MainActivity.ApiClient.execute(55, readerHost,
                "POST", "/api/ai/conversations/" + conversationId + "/messages", (uid == null ? "" : uid).trim(),
                body);
    }
}
