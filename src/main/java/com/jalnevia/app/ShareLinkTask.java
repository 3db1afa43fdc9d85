/*
 * Resolves a music share URL through the server and, if the request is still current, opens the
 * returned link with the song name.
 */
package com.jalnevia.app;

import android.os.AsyncTask;

import java.net.URLEncoder;

import org.json.JSONObject;

public final class ShareLinkTask extends AsyncTask<Void, Void, String> {
    public final MainActivity activity;
    public final String url;
    public final int kind;
    public final long requestId;
    public String errorMessage;
    /** The song's name as the server gives it with the link. */
    public String name = "";

    public ShareLinkTask(int kind, long requestId, MainActivity activity, String url) {
        this.activity = activity;
        this.url = url;
        this.kind = kind;
        this.requestId = requestId;
    }

    @Override
    public final String doInBackground(Void... ignored) {
        try {
            JSONObject response =
                    MainActivity.ApiClient.request("GET", "/api/music/share?url=" + URLEncoder.encode(url, "UTF-8"), null, "", 18);
            name = response.optString("name", "");
            return response.getString("url");
        } catch (Exception e) {
            errorMessage = e.getMessage();
            // On failure errorMessage is set and an empty string returned; onPostExecute checks
            // the message first.
            return "";
        }
    }

    @Override
    public final void onPostExecute(String shareUrl) {
        // Stale results are dropped: kind must still match musicGeneration and requestId
        // SessionManager.generation, with section 3 shown on a live activity.
        if (kind != activity.musicGeneration || requestId != SessionManager.generation || activity.currentSection != 3 || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (errorMessage != null) {
            activity.showMessage("分享链接读取失败：" + errorMessage);
            return;
        }
        if (MainActivity.ApiClient.parseMusicShare(shareUrl) == null) {
            activity.showMessage("分享链接没有返回有效的音乐内容。");
            return;
        }
        activity.openMusicShare(shareUrl, name);
    }

}
