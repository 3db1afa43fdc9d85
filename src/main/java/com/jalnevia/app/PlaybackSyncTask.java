package com.jalnevia.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Tells the server what the signed-in account plays now (POST /api/playback-status), on
 * SessionManager's single playback-status thread, so the changes arrive in the order they
 * happened. SessionManager.updatePlaybackState queues one per change of the now-playing item;
 * an empty kind says that nothing plays any more.
 */
public final class PlaybackSyncTask implements Runnable {
    /** The last status the server accepted (owner and item), so an unchanged one is not sent again. */
    public static final String SENT_KEY = "playback_status_sent";

    /** The login the change was made under (SessionManager.generation). */
    public final long generation;
    /** jalnevia_settings. */
    public final SharedPreferences prefs;
    /** SessionManager's listener at the time of the change; it declares no callbacks. */
    public final SessionManager.SessionListener listener;
    /** The item as the activity report shows it: kind ("song", "audiobook", ...; "" = none), title, source. */
    public final String kind;
    public final String title;
    public final String source;
    /** The item's identity (ApiClient.songKey), which tells two items of one title apart. */
    public final String key;
    public final Context appContext;

    public PlaybackSyncTask(long generation, SharedPreferences prefs, SessionManager.SessionListener listener,
            String kind, String title, String source, String key, Context appContext) {
        this.generation = generation;
        this.prefs = prefs;
        this.listener = listener;
        this.kind = kind == null ? "" : kind;
        this.title = title == null ? "" : title;
        this.source = source == null ? "" : source;
        this.key = key == null ? "" : key;
        this.appContext = appContext;
    }

    @Override
    public void run() {
        String owner;
        // Read under the lock logout bumps the generation with: a change queued for a login that
        // has ended is dropped, never sent with a later login's token.
        synchronized (SessionManager.prefsLock) {
            if (generation != SessionManager.generation) return;
            owner = prefs.getString("username", "");
        }
        String signature = owner + "\n" + kind + "\n" + title + "\n" + source + "\n" + key;
        if (signature.equals(prefs.getString(SENT_KEY, ""))) return;
        try {
            // getValidToken throws when the login changed meanwhile.
            String token = SessionManager.getValidToken(generation, appContext, false);
            JSONObject body = new JSONObject()
                    .put("kind", kind)
                    .put("title", title)
                    .put("source", source)
                    .put("key", key);
            MainActivity.ApiClient.request("POST", "/api/playback-status", body, token, 10);
            synchronized (SessionManager.prefsLock) {
                if (generation != SessionManager.generation) return;
                prefs.edit().putString(SENT_KEY, signature).apply();
            }
        } catch (Exception error) {
            // Not recorded as sent, so the next change sends the then current item again.
            if (generation == SessionManager.generation) {
                MainActivity.logEvent(appContext, "playback_status_failed", MainActivity.describeError(error));
            }
        }
    }
}
