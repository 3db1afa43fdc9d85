/*
 * Logs the user out when the dialog button is pressed. It reads the saved access token and the
 * refresh token from preferences, then clears the local session. A background LogoutTask revokes
 * the tokens on the server, and content is reloaded only on one screen.
 */
package com.jalnevia.app;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

public final class LogoutClickListener2 implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public LogoutClickListener2(final MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String accessTokenForLogout = activity.savedToken();
        String refreshTokenForLogout = activity.getSharedPreferences("jalnevia_settings", Context.MODE_PRIVATE)
                .getString("user_refresh_token", "");
        activity.setLoginSession(null);
        // Revoke the tokens on the server in the background
        if (accessTokenForLogout.length() > 0 || refreshTokenForLogout.length() > 0) {
            new LogoutTask(accessTokenForLogout, refreshTokenForLogout)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
        activity.showToast("已退出账号");
        // Content reloads only on screen 1 outside section 3; elsewhere the toast is the only
        // visible change.
        if (activity.currentScreen == 1 && activity.currentSection != 3) {
            activity.reloadContent(true);
        }
    }
}
