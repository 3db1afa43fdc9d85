package androidx.core.view;

import android.util.Log;

import app.core.ListenerSet;

import com.jalnevia.app.LinkUtil;
import com.jalnevia.app.MainActivity;
import com.jalnevia.app.ReadingRecordSaver;
import com.jalnevia.app.SpeechEngine;
import com.jalnevia.app.UpdateUrlUtil;

import java.io.IOException;
import java.util.ArrayList;

import media.PlaybackEvents;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One of the app's merged lambda groups: the kind picks what the instance does.
 * 1 loads the announcement board (h), 3 tells a player listener that playback went idle,
 * 12 is the clock-sync request (request), 15 uploads reading progress (handle), 18 logs the
 * messages of the notification speech engine, 21 is the callback ApkUpdateStore.clean hands to
 * deleteObsoleteFiles, which never calls it.
 */
public final class n_2 implements ListenerSet.ListenerEvent, ReadingRecordSaver.JsonHandler,
        SpeechEngine.MessageListener, UpdateUrlUtil.ResultHolder, LinkUtil.LinkMarker {
    public final int a;

    public n_2(int i) {
        a = i;
    }

    /**
     * Kind 12: one POST of the clock sync (settings and timer sounds) under the given session.
     * Only IOException leaves here, so the sync loop has one failure type to handle.
     */
    public JSONObject request(String path, String token, JSONObject body) throws IOException {
        try {
            return MainActivity.ApiClient.request(token, path, body);
        } catch (JSONException e) {
            throw new IOException("同步响应格式不正确。", e);
        }
    }

    /**
     * Kind 15: sends the pending reading-progress operations and returns the server's answer, the
     * same protocol as the listening and watching records.
     */
    @Override
    public JSONObject handle(String token, JSONObject body) throws IOException, JSONException {
        return MainActivity.ApiClient.request("POST", "/api/read-progress/sync", body, token, 15);
    }

    /**
     * Kind 18: the notification speech engine has no screen of its own, so its messages go to the
     * log under the same tag as the notification's other failures.
     */
    @Override
    public void onMessage(String message) {
        Log.w("NotificationFeedback", message);
    }

    /**
     * Kind 1: the announcement board. id 0 or less reads the whole board; a positive id reads that
     * one announcement, and an empty list then means it was deleted.
     */
    public ArrayList h(long id) throws IOException, JSONException {
        JSONObject params = new JSONObject();
        if (id > 0) params.put("id", id);
        JSONObject result = MainActivity.ApiClient.getJson(null, "announcements", params);
        JSONArray items = result.optJSONArray("items");
        ArrayList<MainActivity.Notice> notices = new ArrayList<>();
        if (items == null) return notices;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // The server may answer with the whole board; only the asked-for id is kept then.
            if (id > 0 && item.optLong("id") != id) continue;
            MainActivity.Notice notice = new MainActivity.Notice();
            notice.id = item.optLong("id");
            notice.title = item.optString("title");
            notice.body = item.optString("content", item.optString("body"));
            notice.endTime = item.optLong("endTime");
            // Optional buttons under the text: {type: link|qq|copy, label, url}. One without a
            // label, or a link whose address is not http(s), is left out rather than shown broken.
            JSONArray links = item.optJSONArray("links");
            for (int j = 0; links != null && j < links.length(); j++) {
                JSONObject link = links.optJSONObject(j);
                if (link == null || link.optString("label").isEmpty()) continue;
                String type = link.optString("type", "link");
                if ("link".equals(type) && !LinkUtil.isValidUrl(link.optString("url"))) continue;
                notice.items.add(new LinkUtil.LinkItem(type, link.optString("label"), link.optString("url")));
            }
            notices.add(notice);
        }
        return notices;
    }

    /**
     * Kind 3: the player was released, so its listeners hear that playback is idle.
     */
    @Override
    public void invoke(Object listener) {
        ((PlaybackEvents.Listener) listener).onStateChanged(PlaybackEvents.STATE_IDLE);
    }
}
