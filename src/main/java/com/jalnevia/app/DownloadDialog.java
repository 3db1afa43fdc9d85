/*
 * Reports whether a download dialog may still act: the shared flag must be set, the dialog
 * showing, and the activity neither finishing nor destroyed.
 */
package com.jalnevia.app;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

public final class DownloadDialog implements BooleanSupplier {
    public final AtomicBoolean flag;
    public final AlertDialog dialog;
    public final Activity activity;

    public DownloadDialog(AtomicBoolean flag, AlertDialog dialog, MainActivity activity) {
        this.flag = flag;
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public final boolean getAsBoolean() {
        // Because of short-circuit evaluation, the activity is checked only while the flag holds
        // and the dialog shows.
        return this.flag.get() && this.dialog.isShowing() && !this.activity.isFinishing() && !this.activity.isDestroyed();
    }
}
