import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.json.JSONObject;

    // ---- P1, the part the cycle needs now (LogoutClickListener2 comes in with it): the session of
    // this screen and its logout. It names no post-cycle class, so it can be joined with the cycle;
    // the rest of the account members are in 81-p1.wip.

    /**
     * Raised at each login on this screen (LoginTask2); sessionKey names that login, so values
     * cached for one login (sessionCache) are never taken for another.
     */
    public long sessionGeneration;
    public String sessionKey = "session:0";

    /** What this screen keeps per login; a new login drops it, so the next use loads it afresh. */
    public final class SessionCache {
        public void invalidate() {
            playlistApi = null;
            currentAccount = null;
        }
    }

    public final SessionCache sessionCache = new SessionCache();

    /**
     * The membership fields of a signed-in user, as the account page, the VIP checks and a logout
     * (AccountSessions) use them in jalnevia_settings.
     */
    public static void putUserFields(SharedPreferences.Editor editor, JSONObject user) {
        if (user == null) return;
        long expires = Math.max(0L, user.optLong("vipExpireAt", 0L));
        editor.putLong("user_id", user.optLong("id", 0L))
                .putBoolean("user_is_vip", user.optBoolean("isVip", expires > System.currentTimeMillis() / 1000L))
                .putLong("user_vip_expires_at", expires)
                .putString("user_vip_text", user.optString("vipText", ""))
                .putBoolean("user_vip_customer_service", user.optBoolean("vipCustomerService", false))
                .putBoolean("user_is_manager", user.optBoolean("isManager", user.optBoolean("isAdmin", false)));
    }

    /** Forgets what was cached for the previous login (its membership answer), so nothing carries over. */
    public void clearUserData() {
        synchronized (AppUtils.class) {
            AppUtils.accessToken = "";
            AppUtils.accessCheckedAt = 0L;
            AppUtils.accessExpiresAt = 0L;
            AppUtils.accessRenewedAt = 0L;
        }
    }

    /** The cloud sync of the signed-in user's clock and timer data that a login starts. */
    public final Object syncLock = new Object();
    public Future<?> syncFuture;
    public final ExecutorService syncExecutor = Executors.newSingleThreadExecutor();

    /**
     * Loads the signed-in user's clock and timer store (AccountStore), which pulls and pushes its
     * data with the server; the screen refreshes when it is done. force drops a sync still running.
     */
    public void startSync(boolean force) {
        // The site order (站点排序) syncs with the login's other data (94-s18).
        syncSourceOrder();
        final android.content.Context app = getApplicationContext();
        final long generation = SessionManager.generation;
        synchronized (syncLock) {
            if (syncFuture != null && !syncFuture.isDone()) {
                if (!force) return;
                syncFuture.cancel(true);
            }
            syncFuture = syncExecutor.submit(() -> {
                try {
                    AccountStore.getOrCreate(app, AccountStore.currentUserId(app));
                    TimerSoundSync.scheduleSync(app);
                } catch (Exception e) {
                    logEvent(app, "account_sync_failed", failureDetail(e.getMessage(), "request_failed"));
                    return;
                }
                if (generation == SessionManager.generation) mainHandler.post(this::refreshContent);
            });
        }
    }

    /** Takes the running sync (under syncLock) so a logout can cancel it outside the lock. */
    public Future<?> takeSyncFuture() {
        Future<?> future = syncFuture;
        syncFuture = null;
        return future;
    }

    /**
     * Ends the session on this device (LogoutClickListener2): null signs out (tokens, membership
     * fields, cached answers and the sync go; the phone stays for the next login); a session
     * object is what LoginTask2 stores at a login and is stored the same way.
     */
    public void setLoginSession(JSONObject session) {
        if (session != null) {
            JSONObject user = session.optJSONObject("user");
            synchronized (SessionManager.prefsLock) {
                SharedPreferences.Editor editor = getSharedPreferences("jalnevia_settings", MODE_PRIVATE).edit()
                        .putString("user_token", session.optString("token", ""))
                        .putString("user_refresh_token", session.optString("refreshToken", ""))
                        .putLong("user_token_expires_at", session.optLong("expiresAt", 0L));
                putUserFields(editor, user);
                editor.commit();
            }
            TimeConstants.reset();
            sessionGeneration += 1L;
            sessionKey = "session:" + sessionGeneration;
            sessionCache.invalidate();
            refreshState(false);
            return;
        }
        Future<?> future;
        synchronized (syncLock) {
            future = takeSyncFuture();
        }
        if (future != null) future.cancel(true);
        PlaybackKeepAliveService service = PlaybackKeepAliveService.instance;
        if (service != null) service.stopPlayback(true);
        SharedPreferences.Editor editor = getSharedPreferences("jalnevia_settings", MODE_PRIVATE).edit()
                .remove("user_token")
                .remove("user_refresh_token")
                .remove("user_token_expires_at")
                .remove("user_nickname")
                .remove("user_id")
                .remove("user_is_vip")
                .remove("user_vip_expires_at")
                .remove("user_vip_text")
                .remove("user_vip_customer_service")
                .remove("user_is_manager")
                .remove("user_last_refresh_at_ms");
        // As AccountSessions does: the generation moves first, so requests of the old login fail.
        SessionManager.logout();
        editor.commit();
        clearUserData();
        sessionGeneration += 1L;
        sessionKey = "session:" + sessionGeneration;
        sessionCache.invalidate();
        heartbeatRunning = false;
        refreshState(false);
        updateState(false);
    }

    /** A heartbeat is on its way; HeartbeatTask clears it. */
    public boolean heartbeatRunning;
