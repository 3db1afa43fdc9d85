/*
 * Keeps the local login in step with server refusals and runs a single background account watcher.
 * When a request fails with an auth-failure code or vip_required, notifyIfSessionMatches and
 * logoutOnAuthError first check that the token used is still the stored access or refresh token.
 * notifyIfSessionMatches then posts an ActionRunnable to the main thread. logoutOnAuthError either
 * resets the cached playback access state (vip_required) or clears the whole session. A one-shot
 * restriction message in jalnevia_settings counts only while no user_token exists and is handed
 * out once through its pending flag.
 */
package com.jalnevia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import app.callback.ActionRunnable;
import com.jalnevia.app.MainActivity.ApiClient.ErrorCallback;
import task.AccountWatchRunnable;

/** Coordinates account restrictions and playback access checks. */
public final class AccountSessions {

    private static final String KEY_ACCOUNT_RESTRICTION_MESSAGE = "account_restriction_message";
    private static final String KEY_ACCOUNT_RESTRICTION_PENDING = "account_restriction_pending";

    public static void notifyIfSessionMatches(final Context appContext, final String usedToken, final MainActivity.ApiClient.ApiException exception) {
        // Only the codes isAuthFailure accepts and vip_required go further; every other error is
        // ignored here.
        if (!isAuthFailure(exception) && !"vip_required".equals(exception.code)) return;
        // The two locks are nested with the session lock first, so the token comparison reads the
        // stored session while neither lock is held elsewhere.
        synchronized (SessionManager.sessionLock) {
            synchronized (SessionManager.prefsLock) {
                final SharedPreferences prefs = appContext.getSharedPreferences("jalnevia_settings", Context.MODE_PRIVATE);
                final String registry = prefs.getString("user_token", "");
                // A stale token matches neither stored value, for example one replaced by a
                // refresh after the request began, so an old request cannot act on the newer
                // session.
                if (!usedToken.equals(registry) && !usedToken.equals(prefs.getString("user_refresh_token", ""))) return;
                // The follow-up runs on the main looper rather than on the caller's thread.
                new Handler(Looper.getMainLooper()).post(new ActionRunnable(appContext, usedToken, exception, 3));
            }
        }
    }

    public static void logoutOnAuthError(Context appContext, String usedToken, MainActivity.ApiClient.ApiException exception) {
        final SharedPreferences prefs = appContext.getSharedPreferences("jalnevia_settings", Context.MODE_PRIVATE);
        final String registry = prefs.getString("user_token", "");
        final String refresh = prefs.getString("user_refresh_token", "");
        // Same stale-token guard as notifyIfSessionMatches, done here without taking the locks.
        if (!usedToken.equals(registry) && !usedToken.equals(refresh)) return;

        // vip_required keeps the login: the cached access state is reset to the current token with
        // all times zeroed so the next check starts over, and playback stops only if the current
        // media is no longer allowed.
        if ("vip_required".equals(exception.code)) {
            synchronized (AppUtils.class) {
                AppUtils.accessToken = registry == null ? "" : registry;
                AppUtils.accessCheckedAt = 0L;
                AppUtils.accessExpiresAt = 0L;
                AppUtils.accessRenewedAt = 0L;
            }
            final PlaybackKeepAliveService service = PlaybackKeepAliveService.instance;
            if (service != null && !new AudioFileHelper(service).isAllowed(PlaybackKeepAliveService.currentMedia)) {
                // The refusal's message is said: the player page itself only shows that playing stopped.
                service.showStatus(exception.getMessage());
                service.stopPlayback(true);
            }
            return;
        }
        // Every other auth failure also drops the cached access token, so no later playback check
        // can reuse it.
        synchronized (AppUtils.class) {
            AppUtils.accessToken = "";
            AppUtils.accessCheckedAt = 0L;
            AppUtils.accessExpiresAt = 0L;
            AppUtils.accessRenewedAt = 0L;
        }
        // A registered error callback takes over the logout, and the restriction message, playback
        // stop, preference wipe and SessionManager.logout below are all skipped.
        final ErrorCallback callback = MainActivity.ApiClient.errorCallback;
        if (callback != null) {
            callback.onAuthError(exception.action, usedToken, exception.getMessage());
            return;
        }

        // The message is stored for consumeAccountRestriction; it only counts once user_token is
        // empty, which the removal below brings about.
        saveAccountRestriction(appContext, exception.getMessage());

        final PlaybackKeepAliveService service = PlaybackKeepAliveService.instance;
        if (service != null) service.stopPlayback(true);

        // Every stored user field is removed, username included; the edit is built here and
        // applied only after SessionManager.logout.
        final SharedPreferences.Editor editor = prefs.edit()
                .remove("user_token")
                .remove("user_refresh_token")
                .remove("user_token_expires_at")
                .remove("user_nickname")
                .remove("user_is_vip")
                .remove("user_vip_expires_at")
                .remove("user_vip_text")
                .remove("user_vip_customer_service")
                .remove("user_is_manager")
                .remove("user_last_refresh_at_ms")
                .remove("username");
        SessionManager.logout();
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
    }

    /** Token verification failures that should invalidate the local session. */
    public static boolean isAuthFailure(Throwable exception) {
        // Throwables other than ApiException are never auth failures.
        if (!(exception instanceof MainActivity.ApiClient.ApiException)) return false;
        final MainActivity.ApiClient.ApiException api = (MainActivity.ApiClient.ApiException) exception;
        // Both parts must hold: a 401 with vip_required, or a 403 with invalid_token, returns
        // false.
        return api.status == 401
                && ("unauthorized".equals(api.code)
                || "invalid_token".equals(api.code)
                || "account_banned".equals(api.code)
                || "session_replaced".equals(api.code)
                || "secondary_device_disabled".equals(api.code));
    }

    public static boolean hasAccountRestriction(Context appContext) {
        final SharedPreferences prefs = appContext.getSharedPreferences("jalnevia_settings", Context.MODE_PRIVATE);
        // A restriction is in force only while logged out and a non-empty message is stored, so a
        // new login hides it even before startAccountWatch removes it.
        return prefs.getString("user_token", "").isEmpty()
                && !prefs.getString(KEY_ACCOUNT_RESTRICTION_MESSAGE, "").isEmpty();
    }

    public static void saveAccountRestriction(Context appContext, String message) {
        final SharedPreferences prefs = appContext.getSharedPreferences(
                "jalnevia_settings", Context.MODE_PRIVATE);
        
        // A null or blank message is replaced by a default asking the user to contact the
        // administrator; the pending flag lets consumeAccountRestriction return it once.
        prefs.edit()
                .putString(
                        KEY_ACCOUNT_RESTRICTION_MESSAGE,
                        message == null || message.trim().isEmpty()
                                ? "此账号暂时无法登录，请联系管理员。"
                                : message)
                .putBoolean(KEY_ACCOUNT_RESTRICTION_PENDING, true)
                .apply();
    }

    /** Start the single account watcher. */
    public static synchronized void startAccountWatch(Context context) {
        // The watcher thread is given the application context, not the caller's context.
        final Context appContext = context.getApplicationContext();
        AppUtils.init(appContext);
        final SharedPreferences prefs = appContext.getSharedPreferences("jalnevia_settings", Context.MODE_PRIVATE);
        // Without a token nothing starts, and any stored restriction stays.
        if (prefs.getString("user_token", "").isEmpty()) return;
        // A logged-in session discards any old restriction message and its pending flag.
        prefs.edit()
                .remove(KEY_ACCOUNT_RESTRICTION_MESSAGE)
                .remove(KEY_ACCOUNT_RESTRICTION_PENDING)
                .apply();
        // Renewal is requested on every call, before the thread check.
        PlaybackAccess.startRenewal(appContext);
        // The class lock on this method stops two callers from both seeing no live thread; a
        // thread that has ended is replaced.
        if (accountWatchThread != null && accountWatchThread.isAlive()) return;
        accountWatchThread = new Thread(
                new AccountWatchRunnable(16, appContext, prefs),
                "JalneViaAccountWatch");
        // A daemon thread does not keep the JVM running on its own.
        accountWatchThread.setDaemon(true);
        accountWatchThread.start();
    }

    /**
     * Written only inside startAccountWatch under the class lock, and null until the first start.
     */
    public static Thread accountWatchThread;

    /** Returns and clears a one-shot restriction message. */
    public static String consumeAccountRestriction(Context appContext) {
        final SharedPreferences prefs = appContext.getSharedPreferences("jalnevia_settings", Context.MODE_PRIVATE);
        // Returns an empty string unless the pending flag is set and a restriction is in force.
        if (!prefs.getBoolean(KEY_ACCOUNT_RESTRICTION_PENDING, false) || !hasAccountRestriction(appContext)) return "";
        final String message = prefs.getString(KEY_ACCOUNT_RESTRICTION_MESSAGE, "");
        // Only the flag is cleared; the message stays, so hasAccountRestriction remains true after
        // the message is consumed.
        prefs.edit().putBoolean(KEY_ACCOUNT_RESTRICTION_PENDING, false).apply();
        return message;
    }

}
