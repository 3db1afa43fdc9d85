/*
 * Logs in to an account through the activity's voiceBusApi on a background thread, then updates
 * the login dialog on the main thread. doInBackground never throws: any failure is kept in error
 * and null is returned, so onPostExecute tells success from failure by whether the session is
 * null. On success the session is saved, the dialog dismissed and the activity refreshed; if
 * saving throws, the login is cleared and a message is shown instead.
 */
package com.jalnevia.app;

import android.os.AsyncTask;
import android.widget.Button;

public final class VoiceLoginTask extends AsyncTask<Void, Void, VBusAccountHelper.AccountSession> {
    public final MainActivity activity;
    public final AppDialog dialog;
    public final Button button;
    public final String account;
    public final String credential;
    /**
     * Written on the background thread and read in onPostExecute; AsyncTask orders the two steps,
     * so no lock is needed.
     */
    public Throwable error;

    public VoiceLoginTask(Button loginButton, AppDialog loginDialog, MainActivity mainActivity, String accountName,
            String credential) {
        this.activity = mainActivity;
        this.account = accountName;
        this.credential = credential;
        this.dialog = loginDialog;
        this.button = loginButton;
    }

    @Override
    public final VBusAccountHelper.AccountSession doInBackground(Void... ignored) {
        try {
            return this.activity.voiceBusApi.login(this.account, this.credential);
        } catch (Throwable thrown) {
            this.error = thrown;
            return null;
        }
    }

    @Override
    public final void onPostExecute(VBusAccountHelper.AccountSession accountSession) {
        VBusAccountHelper.AccountSession session = accountSession;
        AppDialog loginDialog = this.dialog;
        // A result arriving after the dialog was closed or stopped being active is ignored, and
        // the button is not re-enabled.
        if ((loginDialog != null) && loginDialog.isActive()) {
            Button loginButton = this.button;
            // Re-enabled on success and failure alike, so a failed login can be tried again.
            loginButton.setEnabled(true);
            MainActivity mainActivity = this.activity;
            String toastMessage;
            if (session != null) {
                try {
                    mainActivity.voiceBusStatusText = "";
                    MainActivity.saveVoiceBusSession(mainActivity, mainActivity.toSavedSession(session));
                    toastMessage = null;
                } catch (RuntimeException ignoredSecurityException) {
                    mainActivity.voiceBusSession = null;
                    mainActivity.voiceBusStatusText = "";
                    mainActivity.clearVoiceBusLogin();
                    toastMessage = "无法安全保存声音巴士登录信息。";
                }
                // Only a fully saved session dismisses the dialog and clears the activity's
                // reference to it.
                if (toastMessage == null) {
                    mainActivity.voiceBusLoginDialog = null;
                    loginDialog.dismiss();
                    mainActivity.refreshVoiceBusState();
                    mainActivity.showToast("声音巴士登录成功。");
                    mainActivity.onVoiceBusLogin();
                    return;
                }
            } else {
                Throwable throwable = this.error;
                // An AccountException's message is shown after passing through limitText with 120;
                // any other error gets a general try-again message instead of its own text.
                toastMessage = throwable instanceof VBusAccountHelper.AccountException
                        ? VBusAccountHelper.limitText(120, throwable.getMessage()) : "声音巴士登录失败，请稍后重试";
            }
            // On the page's status line too, which still says the login is running.
            mainActivity.showMessage(toastMessage);
        }
    }
}
