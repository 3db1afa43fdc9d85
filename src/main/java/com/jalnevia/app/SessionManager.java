/*
 * Keeps the stored login token usable and reports playback to ActivityReporter. getValidToken
 * reads the token from the jalnevia_settings preferences and, when forced or within 60 seconds of
 * expiry, refreshes it through MainActivity.ApiClient and commits the new values. A static
 * generation counter, raised by logout under prefsLock, makes a call begun before a logout fail
 * instead of returning or saving the old account's token. sessionLock covers a whole token fetch,
 * while prefsLock covers only short reads and writes, so the network request runs outside it.
 * updatePlaybackState sets the reporter's now-playing fields and, while logged in, queues a
 * PlaybackSyncTask.
 */
package com.jalnevia.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class SessionManager {
    public interface SessionListener {
    }

    /**
     * Held for the whole of getValidToken, including the refresh request, so only one refresh runs
     * at a time.
     */
    public static final Object sessionLock = new Object();
    /**
     * Guards reads and writes of the session preferences together with generation.
     */
    public static final Object prefsLock = new Object();
    /**
     * Volatile because TaskDispatchRunnable2 reads it without taking prefsLock.
     */
    public static volatile long generation = 0;
    /**
     * A single worker thread, so queued playback sync tasks run one at a time in submission order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(8));
    public static final SessionListener listener = new SessionListener() {
    };

    public SessionManager() {
    }

    /**
     * force asks for a refresh whenever a refresh token is stored; with no refresh token, the
     * stored token is returned even if it has expired.
     */
    public static String getValidToken(long gen, Context context, boolean force) throws IOException, JSONException {
        SharedPreferences prefs = context.getSharedPreferences("jalnevia_settings", Context.MODE_PRIVATE);
        synchronized (sessionLock) {
            String token;
            String refreshToken;
            long expiry;
            synchronized (prefsLock) {
                // gen is the caller's snapshot of generation; any logout since that snapshot makes
                // the call fail here.
                if (gen != generation) {
                    throw new IOException("登录已变化");
                }
                token = prefs.getString("user_token", "");
                refreshToken = prefs.getString("user_refresh_token", "");
                expiry = prefs.getLong("user_token_expires_at", 0);
            }
            if (token.isEmpty()) {
                throw new IOException("尚未登录");
            }
            // expiry is in seconds. Example: expiry 1000 with now at 950 s gives 1000 <= 1010, so
            // it refreshes; an expiry of 0 is treated as unknown and only force refreshes.
            if (!refreshToken.isEmpty()
                    && (force || (expiry > 0 && expiry <= System.currentTimeMillis() / 1000L + 60))) {
                LoginStateGuard.throwIfUpdating();
                JSONObject body = new JSONObject().put("platform", "android").put("deviceId", prefs.getString("device_id_v1", ""));
                // The request runs while sessionLock is held but prefsLock is not, so other
                // threads can still read the preferences or log out meanwhile.
                JSONObject refresh = MainActivity.ApiClient.refreshSession(refreshToken, body);
                synchronized (prefsLock) {
                    // Checked again after the request: a logout, or a different refresh token
                    // saved in the meantime, throws this result away instead of overwriting the
                    // newer login.
                    if (gen != generation || !refreshToken.equals(prefs.getString("user_refresh_token", ""))) {
                        throw new IOException("登录已变化");
                    }
                    String newToken = refresh.optString("token", "");
                    if (newToken.isEmpty()) {
                        throw new IOException("登录刷新失败");
                    }
                    // commit writes at once and reports failure, which becomes an IOException; if
                    // the reply has no refreshToken the old one is kept, and if it has no
                    // expiresAt, 0 is stored.
                    if (!prefs.edit()
                            .putString("user_token", newToken)
                            .putString("user_refresh_token", refresh.optString("refreshToken", refreshToken))
                            .putLong("user_token_expires_at", refresh.optLong("expiresAt", 0))
                            .commit()) {
                        throw new IOException("登录保存失败");
                    }
                    AppUtils.onTokenRefreshed(token, newToken, refresh.optJSONObject("user"));
                    token = newToken;
                }
            }
            return token;
        }
    }

    /**
     * The now-playing item changed (PlaybackKeepAliveService.reportNowPlaying): the arguments are
     * its kind, title, source and key, then the state; "stopped" comes with empty strings.
     */
    public static void updatePlaybackState(final Context context, final String title, final String artist, final String album, final String source, final String state) {
        // The reporter's fields are changed under the ActivityReporter class lock, the same lock
        // logout takes.
        synchronized (ActivityReporter.class) {
            ActivityReporter.attach(context);
            // A stopped state clears all four fields, including the state itself, rather than
            // storing the word stopped.
            if ("stopped".equals(state)) {
                ActivityReporter.activeState = "";
                ActivityReporter.activeSource = "";
                ActivityReporter.activeTitle = "";
                ActivityReporter.activeKind = "";
            } else {
                // The reporter's now-playing item is (kind, title, source): the first three
                // arguments fill it in that order.
                ActivityReporter.activeKind = title;
                ActivityReporter.activeTitle = artist;
                ActivityReporter.activeSource = album;
                ActivityReporter.activeState = state;
            }
            ActivityReporter.scheduleReport();
        }
        final SessionListener currentListener = listener;
        final Context appContext = context.getApplicationContext();
        final SharedPreferences prefs = appContext.getSharedPreferences("jalnevia_settings", Context.MODE_PRIVATE);
        long gen;
        // The reporter above is updated even when logged out; only the sync task is skipped when
        // there is no token.
        synchronized (prefsLock) {
            if (prefs.getString("user_token", "").isEmpty()) {
                return;
            }
            // The generation snapshot is taken under prefsLock together with the token check, so
            // both come from the same login.
            gen = generation;
        }
        // The task gets the application context, not the caller's context, so a queued task does
        // not keep an activity alive.
        executor.execute(new PlaybackSyncTask(gen, prefs, currentListener, title, artist, album, source, appContext));
    }

    public static void logout() {
        synchronized (prefsLock) {
            // Raised under prefsLock, so a getValidToken in progress fails its next generation
            // check instead of saving a refreshed token.
            generation++;
        }
        AccessibilityHelper.reset();
        AudioDownloader.reset();
        synchronized (ActivityReporter.class) {
            ActivityReporter.activeState = "";
            ActivityReporter.activeSource = "";
            ActivityReporter.activeTitle = "";
            ActivityReporter.activeKind = "";
            // logout also clears gameUntil, which updatePlaybackState never changes.
            ActivityReporter.gameUntil = 0L;
            ActivityReporter.scheduleReport();
        }
    }
}
