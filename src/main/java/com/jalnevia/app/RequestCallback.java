/*
 * Handles a JSON result for AudioTaskController: every action passes the result's request object
 * to onRecordUpdate, and every action other than 1 then calls schedulePoll.
 */
package com.jalnevia.app;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class RequestCallback implements AudioTaskController.ResultCallback {
    public final int action;
    public final AudioTaskController processor;

    public RequestCallback(AudioTaskController processor, int action) {
        this.action = action;
        this.processor = processor;
    }

    @Override
    public final void onResult(JSONObject data) throws IOException, JSONException {
        int type = action;
        AudioTaskController client = processor;
        switch (type) {
            case 0:
                // getJSONObject throws JSONException when request is missing, so neither the
                // update nor the poll runs.
                client.onRecordUpdate(data.getJSONObject("request"));
                client.schedulePoll();
                return;
            // Action 1 updates the record without scheduling another poll.
            case 1:
                client.onRecordUpdate(data.getJSONObject("request"));
                return;
            default:
                client.onRecordUpdate(data.getJSONObject("request"));
                client.schedulePoll();
                return;
        }
    }
}
