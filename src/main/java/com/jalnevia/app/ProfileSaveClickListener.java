/*
 * Saves a profile identifier bound to the login session from the dialog input, then closes the
 * dialog, confirms, and continues with onSuccess or, when that is null, resumeAfterProfile with
 * the target.
 */
package com.jalnevia.app;

import android.view.View;

public final class ProfileSaveClickListener implements View.OnClickListener {
    public final ProfileDialogShowListener listener;

    public ProfileSaveClickListener(ProfileDialogShowListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onClick(View v) {
        try {
            listener.activity.saveProfile(CryptoUtil.bindUserProfile(listener.session,
                    MainActivity.readInput(listener.activity, listener.input)));
            listener.dialog.dismiss();
            listener.activity.showMessage("用户资料标识已保存。");
            if (listener.onSuccess != null) {
                listener.onSuccess.run();
            } else {
                listener.activity.resumeAfterProfile(listener.target);
            }
        } catch (CryptoUtil.CryptoException exception) {
            listener.activity.showMessage(exception.getMessage());
        }
    }
}
