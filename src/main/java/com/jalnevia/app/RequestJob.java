package com.jalnevia.app;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests the range between {@code start} and {@code end} with the client's
 * current session.
 */
public final class RequestJob implements AiChatPage.RequestWork {
    public final AiChatPage client; public final long start; public final long end;

    public RequestJob(AiChatPage client, long start, long end) {
        this.client=client; this.start=start; this.end=end;
    }

    /**
     * The session is read again on every run, so each call uses whatever session the client holds
     * at that moment.
     */
    @Override public final JSONObject run() throws MainActivity.ApiException, IOException, JSONException {
        String session=client.loadToken();
        return MainActivity.ApiClient.fetchRange(start, end, session);
    }
}
