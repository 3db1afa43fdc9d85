/*
 * Carries an owner, a request id and a payload into one of two asynchronous completion paths, and
 * each path first checks the stored id against the owner's current session or conversation and
 * drops the result when it no longer matches. The owner is then either told of the outcome or of
 * the stale request.
 */
package app.callbacks;

import com.jalnevia.app.PaidChatPendingController;
import com.jalnevia.app.DeferredActionRunnable2;
import com.jalnevia.app.ListPanel;
import com.jalnevia.app.TextSetter;

import org.json.JSONObject;

import app.core.ListenerSet;

/**
 * The fields are read differently per callback. onComplete expects a ListPanel and a
 * ResultCallback, while accept expects a PaidChatPendingController and a JSONObject.
 */
public final class PriceSearchCallback
implements ListenerSet.ListenerEvent, com.jalnevia.app.AiChatPage.CompletionCallback, com.jalnevia.app.PaidChatPendingController.JsonResultCallback {

    public final Object owner;
    public final long requestId;
    public final Object payload;

    /**
     * The two constructors differ only in parameter order, so callers may pass the id before or
     * after the payload; both fill the same three fields.
     */
    public PriceSearchCallback(Object owner, long requestId, Object payload) {
        this.owner = owner;
        this.requestId = requestId;
        this.payload = payload;
    }

    public PriceSearchCallback(Object owner, Object payload, long requestId) {
        this.owner = owner;
        this.payload = payload;
        this.requestId = requestId;
    }

    @Override
    public final void onComplete(JSONObject result, Exception error) {
        ListPanel listPanel = (ListPanel) this.owner;
        ListPanel.ResultCallback resultCallback = (ListPanel.ResultCallback) this.payload;
        long expectedId = this.requestId;
        // A stale id discards both the result and the error without notifying the panel.
        if (!listPanel.isSessionActive(expectedId)) return;

        try {
            // Rethrowing sends a delivered error and any exception thrown by onResult to the same
            // onError handler.
            if (error != null) throw error;
            resultCallback.onResult(result);
        } catch (Exception ex) {
            listPanel.onError(ex);
        }
    }

    @Override
    public final void accept(JSONObject response) {
        PaidChatPendingController contentState = (PaidChatPendingController) this.owner;
        long expectedId = this.requestId;
        JSONObject responseData = (JSONObject) this.payload;

        // Cleared before the staleness check, so the flag is reset even when the response is
        // dropped.
        contentState.requestInFlight = false;
        if (!contentState.conversation.isActiveConversation(expectedId)) {
            // Pending text is flushed before the re-quote message is written, and nothing from the
            // response is applied.
            contentState.flushPendingText();
            TextSetter.setTextIfChanged(contentState.logView, "内容或设置已变化，请重新报价。");
            return;
        }

        String priceStatus = response.optString("searchPriceText");
        // optString returns an empty string for a missing key, so an absent status leaves the
        // current status text in place.
        if (!priceStatus.isEmpty()) {
            contentState.statusView.setText(response.optString("searchPriceText"));
        }

        DeferredActionRunnable2 deferredAction = new DeferredActionRunnable2(contentState, expectedId, response, responseData, 1);
        // Runs directly on the calling thread rather than being posted.
        deferredAction.run();
    }

    @Override
    public final void invoke(Object listener) {
        Object typedListener = listener;
        // Only fails when the listener is null.
        typedListener.getClass();
    }
}
