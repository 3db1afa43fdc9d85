/*
 * Clears the activity's dialogShowing flag whenever the dialog it is attached to is dismissed,
 * whatever caused the dismissal.
 */
package com.jalnevia.app;

public final class ResetFlagOnDismiss implements android.content.DialogInterface.OnDismissListener {
    public final MainActivity activity;

    public ResetFlagOnDismiss(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismiss(android.content.DialogInterface dialogInterface) {
        this.activity.dialogShowing = false;
    }
}
