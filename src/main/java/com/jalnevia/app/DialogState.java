package com.jalnevia.app;

import android.app.AlertDialog;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Whether the 字幕组件 download dialog may still be acted on: its dismiss listener has not cleared
 * active, the dialog is on screen and the activity is alive. The prepare button (ClickHandler),
 * the cancel button (DialogClickListener) and the download progress check it before touching the
 * dialog's views.
 */
public final class DialogState implements BooleanSupplier {
    public final AtomicBoolean active;
    public final AlertDialog dialog;
    public final MainActivity activity;

    public DialogState(AtomicBoolean active, AlertDialog dialog, MainActivity activity) {
        this.active = active;
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public final boolean getAsBoolean() {
        return active.get() && dialog.isShowing() && !activity.isFinishing() && !activity.isDestroyed();
    }
}
