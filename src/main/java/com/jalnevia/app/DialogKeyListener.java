/*
 * Intercepts the back key while a program submission is in progress: releasing back cancels the
 * upload when the state allows it, and otherwise shows a please-wait toast.
 */
package com.jalnevia.app;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class DialogKeyListener implements DialogInterface.OnKeyListener {
    public final MainActivity activity;

    public final MainActivity.DialogState state;

    public DialogKeyListener(final MainActivity mainActivity, final MainActivity.DialogState dialogState) {
        activity = mainActivity;
        state = dialogState;
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.getAction() == KeyEvent.ACTION_UP
                && state.submitting) {
            if (state.cancellable) {
                activity.cancelUpload(true);
            } else {
                activity.showToast("节目提交正在处理，请稍候。");
            }
            // Returning true consumes the key so the dialog stays open; other keys, key-down
            // events, or back while not submitting return false for default handling.
            return true;
        }
        return false;
    }
}
