/*
 * Forwards a dialog's cancellation, such as a back press or an outside tap, to the owning
 * activity's onDialogCanceled.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

public final class CancelListener implements android.content.DialogInterface.OnCancelListener {

    public final MainActivity activity;

    public CancelListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.activity.onDialogCanceled();
    }
}
