/*
 * Once the profile dialog is shown, styles its panel and gives the save button its handler; the
 * session, input, onSuccess and target kept here are read back by ProfileSaveClickListener.
 */
package com.jalnevia.app;

import android.content.DialogInterface;
import android.widget.EditText;

public final class ProfileDialogShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AppDialog dialog;
    public final CryptoUtil.LoginSession session;
    public final EditText input;
    public final Runnable onSuccess;
    public final String target;

    public ProfileDialogShowListener(MainActivity activity, AppDialog dialog, CryptoUtil.LoginSession session, EditText input, Runnable onSuccess, String target) {
        this.activity = activity;
        this.dialog = dialog;
        this.session = session;
        this.input = input;
        this.onSuccess = onSuccess;
        this.target = target;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        activity.styleTree(dialog.panel);
        // Because the save handler calls dismiss itself, a save that throws CryptoException leaves
        // the dialog open for another try.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ProfileSaveClickListener(this));
    }
}
