package com.jalnevia.app;

import android.content.DialogInterface;

/**
 * Whichever dialog button this is attached to runs the pending action; the button index is
 * ignored.
 */
public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public ConfirmClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface d, int w) {
        MainActivity.confirmPendingAction(activity);
    }
}
