/*
 * Runs a login status check off the main thread and applies the result to the pending request it
 * belongs to. Under loginCheckLock the result counts only if its sequence and token still match.
 * The stored success and failure actions and the pending state are then taken and cleared, so no
 * other result can run them. The outcome runs the failure action, runs the success action under
 * the checked token, or shows an expiry, login or error message.
 */
package com.jalnevia.app;

import android.os.AsyncTask;

public final class LoginStatusCheckTask extends AsyncTask {
    public final MainActivity activity;
    public final int requestSeq;
    public final String token;

    public LoginStatusCheckTask(int i, MainActivity mainActivity, String str) {
        this.activity = mainActivity;
        this.requestSeq = i;
        this.token = str;
    }

    @Override
    public final Object doInBackground(Object[] objArr) {
        String str = MainActivity.TAG;
        return activity.checkLoginStatus();
    }

    @Override
    public final void onPostExecute(Object obj) {
        MainActivity.LoginResult loginResult = (MainActivity.LoginResult) obj;
        String str;
        MainActivity mainActivity;
        Runnable runnable;
        Runnable runnable2;
        MainActivity.PendingState pendingState;
        Exception error = null;
        synchronized (activity.loginCheckLock) {
            mainActivity = activity;
            // A newer check bumps loginCheckSeq or replaces loginCheckToken, so an older task
            // returns here and leaves the stored actions alone.
            if (requestSeq != mainActivity.loginCheckSeq || !token.equals(mainActivity.loginCheckToken)) {
                return;
            }
            mainActivity = activity;
            mainActivity.loginCheckRunning = false;
            mainActivity.loginCheckToken = "";
            runnable = mainActivity.loginSuccessAction;
            runnable2 = mainActivity.loginFailureAction;
            pendingState = mainActivity.loginPendingState;
            mainActivity.loginSuccessAction = null;
            mainActivity.loginFailureAction = null;
            mainActivity.loginPendingState = null;
        }
        if (mainActivity.isCurrentToken(token)) {
            boolean pendingResolved = MainActivity.resolvePendingState(activity, pendingState);
            if (loginResult == null || loginResult.error != null) {
                if (loginResult != null) {
                    error = loginResult.error;
                }
                if (pendingResolved) {
                    activity.runAction(runnable2);
                }
                // Ignorable errors stop after the failure action, with no message.
                if (MainActivity.isIgnorableError(error)) {
                    return;
                }
                if (MainActivity.isSessionExpired(error)) {
                    // The expiry notice needs clearSession to report the session cleared and the
                    // pending state to have resolved.
                    if (loginResult != null && activity.clearSession(loginResult.session) && pendingResolved) {
                        MainActivity.showLoginExpired(activity);
                    }
                    return;
                } else if (!pendingResolved) {
                    return;
                }
                str = "登录状态检查失败，请稍后再试。";
            } else if (loginResult.loggedIn) {
                if (runnable == null || !pendingResolved || !activity.isCurrentToken(token)) {
                    return;
                }
                try {
                    String str2 = activity.activeToken;
                    // activeToken holds the checked token only while the success action runs. The
                    // finally block puts the old one back, so the action runs under the token it
                    // was queued for.
                    activity.activeToken = token;
                    try {
                        runnable.run();
                        return;
                    } finally {
                        activity.activeToken = str2;
                    }
                } catch (RuntimeException e) {
                    // Only a RuntimeException from the action is caught; it reaches the toast that
                    // asks the user to repeat the action.
                    str = "会员状态已更新，请重新执行刚才的操作。";
                }
            } else {
                activity.setLoginState(false);
                if (pendingResolved) {
                    activity.runAction(runnable2);
                    MainActivity.showLoginRequired(activity);
                    return;
                }
                return;
            }
            mainActivity = activity;
            mainActivity.showToast(str);
        }
    }
}
