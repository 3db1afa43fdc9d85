package com.jalnevia.app;

import android.content.DialogInterface;
import android.view.View;

/**
 * Confirm handler, in two kinds. As the positive button of the update dialog (built with the
 * ConfirmDialogShowListener) it closes the dialog first, then applies the parsed config. As a
 * dialog button listener (built with the activity) it runs the pending action on whichever
 * button it is attached to; the button index is ignored.
 */
public final class ConfirmClickListener implements View.OnClickListener, DialogInterface.OnClickListener {
    public final ConfirmDialogShowListener listener;
    public final MainActivity activity;

    public ConfirmClickListener(ConfirmDialogShowListener listener) {
        this.listener = listener;
        this.activity = listener.activity;
    }

    public ConfirmClickListener(MainActivity activity) {
        this.listener = null;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        listener.dialog.dismiss();
        listener.activity.startUpdateDownload(listener.config);
    }

    @Override
    public final void onClick(DialogInterface d, int w) {
        MainActivity.runPendingAction(activity);
    }
}
