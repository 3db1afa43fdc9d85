package com.jalnevia.app;

import android.os.AsyncTask;

import org.json.JSONObject;

// Posts the logout request in the background; failures are ignored.
public final class LogoutTask extends AsyncTask<Void, Void, Void> {
    public final String accessToken, refreshToken;
    public LogoutTask(String accessToken, String refreshToken) { this.accessToken=accessToken; this.refreshToken=refreshToken; }

    @Override
    public final Void doInBackground(Void... ignored) {
        try {
            String baseUrl = MainActivity.ApiClient.BASE_URL;
            JSONObject body = new JSONObject();
            // A null refresh token is sent as an empty string; otherwise it is trimmed.
            body.put("refreshToken", refreshToken == null ? "" : refreshToken.trim());
            // The access token gets the same null-to-empty and trim treatment; the final argument
            // 10 is passed through unchanged.
            MainActivity.ApiClient.request("POST", "/api/logout", body, accessToken != null ? accessToken.trim() : "", 10);
        } catch(Exception ignoredFailure) {}
        return null;
    }
}
