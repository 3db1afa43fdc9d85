/*
 * Sends the dialog's back key to MainActivity.onDialogBackPressed on key release only and consumes
 * that event. The key press and every other key return false and keep the dialog's default
 * handling.
 */
package com.jalnevia.app;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class BackKeyListener implements DialogInterface.OnKeyListener {
    public final MainActivity activity;

    public BackKeyListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.getAction() == KeyEvent.ACTION_UP) {
            activity.onDialogBackPressed();
            return true;
        }
        return false;
    }
}
