/*
 * On dismissal, empties the cookie list of the given CookieSession while holding that session's
 * lock. It then clears the activity's activeDialog only if it still points at this dialog, so a
 * newer dialog set meanwhile stays recorded.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

public final class SelectionDismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;
    public final CryptoUtil.CookieSession cache;
    public final AppDialog dialog;

    public SelectionDismissListener(MainActivity mainActivity, CryptoUtil.CookieSession cookieSession, AppDialog appDialog) {
        this.activity = mainActivity;
        this.cache = cookieSession;
        this.dialog = appDialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        CryptoUtil.CookieSession cookieSession = cache;
        synchronized (cookieSession) {
            cookieSession.cookies.clear();
        }
        MainActivity mainActivity = activity;
        if (mainActivity.activeDialog == dialog) {
            mainActivity.activeDialog = null;
        }
    }
}
