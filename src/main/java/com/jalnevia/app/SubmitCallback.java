package com.jalnevia.app;

import org.json.JSONObject;

/**
 * Ends one AudioTaskController request (submitTask): the controller is idle again, then the
 * answer goes to the request's own callback, or the failure is shown and onFailure runs (it
 * gives up a playback that waited for this request). A reply for a session that was reset
 * meanwhile (a new epoch) is dropped, since the page it was for is gone.
 */
public final class SubmitCallback implements AiChatPage.CompletionCallback {
    public final AudioTaskController controller;
    public final long sessionId;
    public final AudioTaskController.ResultCallback callback;
    public final Runnable onFailure;

    public SubmitCallback(AudioTaskController controller, long sessionId,
            AudioTaskController.ResultCallback callback, Runnable onFailure) {
        this.controller = controller;
        this.sessionId = sessionId;
        this.callback = callback;
        this.onFailure = onFailure;
    }

    @Override
    public final void onComplete(JSONObject value, Exception error) {
        AudioTaskController controller = this.controller;
        if (sessionId != controller.epoch) return;
        controller.setBusy(false);
        if (!controller.isSessionValid(sessionId)) return;
        Exception failure = error;
        if (failure == null) {
            try {
                callback.onResult(value);
                return;
            } catch (Exception e) {
                failure = e;
            }
        }
        String message = failure.getMessage();
        // The API's own messages are written for the user; anything else gets a plain text.
        if (!(failure instanceof MainActivity.ApiClient.ApiException) && !(failure instanceof java.io.IOException)
                || message == null || message.isEmpty()) {
            message = "音频操作失败，请稍后重试。";
        }
        TextSetter.setTextIfChanged(controller.statusView, message);
        if (onFailure != null) onFailure.run();
    }
}
