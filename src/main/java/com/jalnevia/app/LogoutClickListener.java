/*
 * Confirms logout for one account from a dialog button: it removes that account, marks the
 * activity logged out and shows a notice built from the account's display name.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

public final class LogoutClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String account;

    public LogoutClickListener(MainActivity activity, String account) {
        this.activity = activity;
        this.account = account;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        String tag = MainActivity.TAG;
        MainActivity mainActivity = activity;
        String accountName = account;
        mainActivity.removeAccount(accountName);
        mainActivity.setLoggedIn(false);
        // The notice is CryptoUtil.sourceDisplayName(account) followed by a fixed logged-out
        // suffix.
        mainActivity.showMessage(CryptoUtil.sourceDisplayName(accountName).concat("账号已退出。"));
    }
}
