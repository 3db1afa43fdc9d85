/*
 * Decides whether the signed-in account may play content. It answers from cached account data when
 * it can, and otherwise asks the server, renewing the login first when it is near expiry or once
 * after a 401. Session values are read and written under SessionManager.prefsLock, while
 * sessionLock serializes the whole check. Each write is preceded by AuthSession.matchesStored, so
 * a session replaced by another thread is not overwritten. startRenewal runs a background daemon
 * task on the application context.
 */
package com.jalnevia.app;

import android.content.Context;
import android.content.SharedPreferences;

import app.background.BackgroundTask;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlaybackAccess {
    /**
     * Guarded by the class lock through startRenewal, which starts a new thread only when this one
     * is null or finished.
     */
    public static Thread renewalThread;

    public static boolean ensurePlaybackAccess(Context context, boolean confirm) throws IOException, JSONException {
        SharedPreferences prefs = context.getSharedPreferences("jalnevia_settings", Context.MODE_PRIVATE);
        synchronized (SessionManager.sessionLock) {
            AuthSession snapshot;
            synchronized (SessionManager.prefsLock) {
                snapshot = new AuthSession(prefs);
                if (snapshot.token.isEmpty()) return false;
                // Answer from the cached account unless a check is forced, required or the token is about to expire.
                if (!confirm && !AppUtils.needsAccessCheck(snapshot.token) && !(!snapshot.refreshToken.isEmpty() && snapshot.expiresAt > 0
                        && snapshot.expiresAt <= System.currentTimeMillis() / 1000 + 60)) {
                    return AppUtils.hasPlaybackAccess(snapshot.token);
                }
            }
            // type tracks the credential used by the most recent call, so the catch block below
            // notifies the session matching the token or refresh token that actually failed.
            String type = snapshot.token;
            boolean rotated = false;
            try {
                if (!snapshot.refreshToken.isEmpty() && snapshot.expiresAt > 0
                        && snapshot.expiresAt <= System.currentTimeMillis() / 1000 + 60) {
                    rotated = true;
                    type = snapshot.refreshToken;
                    snapshot = refreshSession(prefs, snapshot);
                    if (snapshot == null) return false;
                }
                JSONObject response;
                type = snapshot.token;
                try {
                    response = MainActivity.ApiClient.fetchAccount(type);
                } catch (MainActivity.ApiClient.ApiException error) {
                    // Only one retry: a 401 is renewed once, unless the account is banned, there
                    // is no refresh token or the token was already renewed above.
                    if (error.status != 401 || "account_banned".equals(error.code) || snapshot.refreshToken.isEmpty() || rotated) throw error;
                    type = snapshot.refreshToken;
                    snapshot = refreshSession(prefs, snapshot);
                    if (snapshot == null) return false;
                    type = snapshot.token;
                    response = MainActivity.ApiClient.fetchAccount(type);
                }
                boolean allowed;
                synchronized (SessionManager.prefsLock) {
                    // Re-checked under prefsLock after the network calls; if the stored session
                    // changed meanwhile, the result is dropped and false returned.
                    if (!snapshot.matchesStored(prefs)) return false;
                    if (!AppUtils.updateUser(snapshot.token, response.optJSONObject("user"))) {
                        throw new IOException("播放权限刷新响应不完整");
                    }
                    allowed = AppUtils.hasPlaybackAccess(snapshot.token);
                }
                // A denied check is reported as a synthetic 403 vip_required error, the same
                // notification path the catch below uses for server errors.
                if (!allowed) AccountSessions.notifyIfSessionMatches(context, snapshot.token, new MainActivity.ApiClient.ApiException(403, "vip_required", "会员已到期或尚未开通"));
                return allowed;
            } catch (MainActivity.ApiClient.ApiException error) {
                if (AccountSessions.isAuthFailure(error) || "vip_required".equals(error.code)) AccountSessions.notifyIfSessionMatches(context, type, error);
                throw error;
            }
        }
    }

    public static AuthSession refreshSession(SharedPreferences prefs, AuthSession snapshot) throws IOException, JSONException {
        synchronized (SessionManager.prefsLock) {
            // Checked before the request so a session already replaced elsewhere causes no network
            // call; null tells the caller to give up.
            if (!snapshot.matchesStored(prefs)) return null;
        }
        JSONObject body = new JSONObject()
                .put("platform", "android")
                .put("deviceId", prefs.getString("device_id_v1", ""));
        LoginStateGuard.throwIfUpdating();
        JSONObject response = MainActivity.ApiClient.refreshLogin(snapshot.refreshToken, body);
        String token = response.optString("token", "");
        if (token.trim().isEmpty()) throw new IOException("登录状态刷新响应不完整");
        synchronized (SessionManager.prefsLock) {
            // Another thread may have replaced the session while the request ran.
            if (!snapshot.matchesStored(prefs)) return null;
            // commit rather than apply so a failed write surfaces as an IOException; a missing
            // refreshToken keeps the old one and a missing expiresAt stores 0, which turns off the
            // proactive renewal check.
            if (!prefs.edit().putString("user_token", token)
                    .putString("user_refresh_token",
                            response.optString("refreshToken", snapshot.refreshToken))
                    .putLong("user_token_expires_at", response.optLong("expiresAt", 0))
                    .commit()) throw new IOException("登录状态保存失败，请稍后重试");
            AppUtils.replaceToken(snapshot.token, token, response.optJSONObject("user"));
            // Re-read from preferences so the returned snapshot matches exactly what was stored.
            return new AuthSession(prefs);
        }
    }

    public synchronized static void startRenewal(Context context) {
        Context app = context.getApplicationContext();
        if (app.getSharedPreferences("jalnevia_settings", Context.MODE_PRIVATE)
                .getString("user_token", "").isEmpty()) return;
        if (renewalThread != null && renewalThread.isAlive()) return;
        renewalThread = new Thread(new BackgroundTask(app, 3), "JalneViaPlaybackAccessRenewal");
        // Daemon, so the renewal thread does not keep the process alive.
        renewalThread.setDaemon(true);
        renewalThread.start();
    }

    public static final class AuthSession {
        public final String token;
        public final String refreshToken;
        public final long expiresAt;
        public AuthSession(SharedPreferences prefs) {
            token = prefs.getString("user_token", "");
            refreshToken = prefs.getString("user_refresh_token", "");
            expiresAt = prefs.getLong("user_token_expires_at", 0);
        }
        /**
         * Compares token and refresh token only; a changed expiry alone still counts as a match.
         */
        public final boolean matchesStored(SharedPreferences prefs) {
            return token.equals(prefs.getString("user_token", ""))
                    && refreshToken.equals(prefs.getString("user_refresh_token", ""));
        }
    }
}
