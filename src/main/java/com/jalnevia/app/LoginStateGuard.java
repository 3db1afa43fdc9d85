/*
 * Blocks login-state checks while an update installs. persistLoginState rewrites the stored token,
 * refresh token and expiry while holding SessionManager's two locks. It raises the volatile flag
 * only after that commit has succeeded. From then on, throwIfUpdating makes its callers fail with
 * an IOException.
 */
package com.jalnevia.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

public final class LoginStateGuard {
    public static volatile boolean updateInProgress;

    public static void throwIfUpdating() throws IOException {
        if (updateInProgress) {
            throw new IOException("正在安装更新，稍后恢复登录状态检查");
        }
    }

    // Commits the current login state to disk, then marks an update as in progress.
    public static void persistLoginState(Context context) throws IOException {
        // The locks are taken as sessionLock, then prefsLock; other code holding both must use the
        // same order to avoid deadlock.
        synchronized (SessionManager.sessionLock) {
            synchronized (SessionManager.prefsLock) {
                SharedPreferences prefs = context.getSharedPreferences("jalnevia_settings", Context.MODE_PRIVATE);
                // Each value is read back with a default, so a missing token is written as an
                // empty string and a missing expiry as 0.
                boolean saved = prefs.edit()
                        .putString("user_token", prefs.getString("user_token", ""))
                        .putString("user_refresh_token", prefs.getString("user_refresh_token", ""))
                        .putLong("user_token_expires_at",
                                prefs.getLong("user_token_expires_at", 0L))
                        .commit();
                if (!saved) {
                    throw new IOException("登录状态保存失败，请稍后重试更新");
                }
                // Reached only after commit returns true; a failed save throws first and leaves
                // the flag unchanged.
                updateInProgress = true;
            }
        }
    }
}
