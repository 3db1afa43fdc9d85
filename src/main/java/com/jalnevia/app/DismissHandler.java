/*
 * Dismiss listener with two behaviours chosen by kind: kind 0 clears the helper's static dialog
 * reference, and any other kind also dismisses the target dialog.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

public final class DismissHandler implements DialogInterface.OnDismissListener {
    public final int kind;
    public final AppDialog target;

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (this.kind) {
            case 0:
                // Compared by identity, so dismissing an older dialog does not clear a reference
                // that now points to a newer one.
                if (ClockTimerHelper.dialogRef.get() == this.target) {
                    ClockTimerHelper.dialogRef.clear();
                    return;
                }
                return;
            default:
                this.target.dismiss();
                return;
        }
    }

    public DismissHandler(AppDialog appDialog, int i) {
        this.kind = i;
        this.target = appDialog;
    }
}
