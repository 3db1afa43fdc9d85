/*
 * Logs out of the voice bus account. Without an API object it clears the session, account name and
 * store directly. With one, it runs each cleanup step in its own try, so later steps still run,
 * and then rethrows the first failure. On success it resets the list and selection, shows a toast
 * and refreshes the state. Any RuntimeException shows the failure toast instead and skips the list
 * reset.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

public final class VoiceLogoutListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public VoiceLogoutListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        java.lang.String str = MainActivity.TAG;
        MainActivity mainActivity = this.activity;
        try {
            if (mainActivity.voiceBusApi == null) {
                mainActivity.voiceBusSession = null;
                mainActivity.voiceBusAccountName = "";
                mainActivity.voiceBusStore().clearAll();
                mainActivity.refreshVoiceBusState();
            } else {
                // 每一步都尝试执行，最后抛出第一个异常。
                java.lang.RuntimeException error = null;
                try {
                    mainActivity.voiceBusApi.clearCookies();
                } catch (java.lang.RuntimeException e) {
                    error = e;
                }
                try {
                    mainActivity.voiceBusSession = null;
                    mainActivity.voiceBusAccountName = "";
                    mainActivity.voiceBusStore().clearAll();
                } catch (java.lang.RuntimeException e) {
                    if (error == null) error = e;
                }
                try {
                    mainActivity.voiceBusPending = null;
                } catch (java.lang.RuntimeException e) {
                    if (error == null) error = e;
                }
                try {
                    java.lang.String str2 = MainActivity.TAG;
                    mainActivity.refreshVoiceBusState();
                } catch (java.lang.RuntimeException e) {
                    if (error == null) error = e;
                }
                // Rethrowing the first error sends control to the outer catch, so the list reset
                // and the success toast are skipped.
                if (error != null) throw error;
            }
            // Both paths reach here only without an exception; the state is refreshed again after
            // the list and selection are cleared.
            mainActivity.voiceBusItems.clear();
            mainActivity.voiceBusSelectedId = -1;
            mainActivity.voiceBusSelection = null;
            mainActivity.updateVoiceBusList();
            mainActivity.showToast("已退出声音巴士账号。");
            mainActivity.refreshVoiceBusState();
        } catch (java.lang.RuntimeException e) {
            mainActivity.showToast("声音巴士退出失败，请稍后重试。");
        }
    }
}
