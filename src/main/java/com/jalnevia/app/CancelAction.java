/*
 * Dialog cancel listener that switches on kind. Kinds 0 and 1 delete the File held in target, and
 * any other kind cancels the BetaUpdater held in target. The target's runtime type must match the
 * kind, or the cast throws.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

import java.io.File;

public final class CancelAction implements DialogInterface.OnCancelListener {
    public final int kind;
    public final Object target;

    public CancelAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onCancel(DialogInterface d) {
        switch (kind) {
            case 1:
            case 0:
                File f = (File) target;
                f.delete();
                break;
            default:
                BetaUpdater updateTask = (BetaUpdater) target;
                updateTask.cancel();
                break;
        }
    }
}
