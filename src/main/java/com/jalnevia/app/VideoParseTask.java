/*
 * Fetches the video catalog index for one source in the background, filters the entries on the UI
 * thread and hands them to showCatalog, or shows an unavailable message when none survive. For
 * "hongguo", entries need a title, a path matching a fixed pattern and a first occurrence of that
 * path, and a missing ok flag still counts. For other sources the source must be supported, ok a
 * true boolean, videoSource equal to the source, titles strings, and paths accepted by
 * isValidCatalogPath.
 */
package com.jalnevia.app;

import android.os.AsyncTask;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VideoParseTask extends AsyncTask<Void, Void, JSONObject> {
    public final MainActivity activity;
    public final String source;
    public final int slot;
    public final long sessionId;

    public VideoParseTask(int slot, long sessionId, MainActivity activity, String source) {
        this.activity = activity;
        this.source = source;
        this.slot = slot;
        this.sessionId = sessionId;
    }

    @Override
    public final JSONObject doInBackground(Void... params) {
        try {
            // Any Throwable becomes a null response, which the filters below turn into an empty
            // list.
            return MainActivity.ApiClient.request("GET", "/api/video/parse?source=" + source + "&catalog=index", null, "", 30);
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Override
    public final void onPostExecute(JSONObject response) {
        // Dropped if the activity is gone, the video generation moved on, section 0 or screen 19
        // was left, a page was opened over the catalog, or another source was picked.
        if (activity.isFinishing() || activity.isDestroyed()
                || slot != activity.videoGeneration
                || activity.currentSection != 0
                || activity.currentScreen != 19
                || !activity.pageStack.isEmpty()
                || !source.equals(activity.videoSource)) {
            return;
        }
        JSONArray entries;
        if ("hongguo".equals(source)) {
            JSONArray all = response == null ? null : response.optJSONArray("entries");
            entries = new JSONArray();
            HashSet<String> seen = new HashSet<>();
            // A response without an "ok" key is accepted; one with ok false is not.
            if (all != null && (!response.has("ok") || response.optBoolean("ok"))) {
                for (int index = 0; index < all.length(); index++) {
                    JSONObject entry = all.optJSONObject(index);
                    if (entry == null) continue;
                    String title = entry.optString("title", "").trim();
                    String path = entry.optString("path", "");
                    // The pattern accepts e.g. /category, /category/real-drama/x-1 and
                    // /rank/hot-drama; an entry repeating an earlier path is dropped, so the first
                    // one wins.
                    if (title.length() > 0
                            && path != null
                            && path.matches("(?:/zhrs/catalog/[a-zA-Z0-9_-]{1,1400}|/category(?:/(?:real-drama|comic-drama|ai-drama)(?:/[a-z0-9-]{1,60})?)?|/rank/hot-(?:drama|real-drama|ai-drama|comic-drama))")
                            && seen.add(path)) {
                        entries.put(entry);
                    }
                }
            }
        } else {
            entries = new JSONArray();
            HashSet<String> seen = new HashSet<>();
            if (MainActivity.isSupportedVideoSource(source)
                    && response != null
                    && Boolean.TRUE.equals(response.opt("ok"))
                    && source.equals(response.optString("videoSource", ""))) {
                JSONArray all = response.optJSONArray("entries");
                if (all != null) {
                    for (int index = 0; index < all.length(); index++) {
                        JSONObject entry = all.optJSONObject(index);
                        // Non-string titles are skipped, where optString would otherwise convert
                        // them to text.
                        if (entry == null || !(entry.opt("title") instanceof String)) continue;
                        String title = entry.optString("title", "").trim();
                        String path = entry.optString("path", "");
                        if (!title.isEmpty()
                                && MainActivity.isValidCatalogPath(source, path)
                                && seen.add(path)) {
                            entries.put(entry);
                        }
                    }
                }
            }
        }
        int count = entries.length();
        if (count == 0) {
            activity.showMessage(activity.videoSourceName() + "暂不可用，请再次选择该入口重试");
            // Focus falls back to the catalog button only when nothing has focus and the screen
            // session is still the one that started the request.
            if (activity.screenSession.isCurrent(sessionId) && activity.getCurrentFocus() == null) {
                activity.requestFocusFor(activity.catalogButton);
            }
        } else {
            activity.catalogEntries = entries;
            activity.catalogSource = source;
            activity.showCatalog(sessionId, false);
        }
    }
}
