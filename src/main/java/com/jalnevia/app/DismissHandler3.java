/*
 * Records a dialog's dismissal in the shared AtomicBoolean and runs the given MainActivityTask on
 * dismissal, unless handled[0] was already set elsewhere, which suppresses the action.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

import java.util.concurrent.atomic.AtomicBoolean;

public final class DismissHandler3 implements DialogInterface.OnDismissListener {
    public final AtomicBoolean dismissed;
    public final boolean[] handled;
    public final Runnable onDismissAction;

    public DismissHandler3(AtomicBoolean dismissed, boolean[] handled,
                     MainActivityTask main) {
        this.dismissed = dismissed;
        this.handled = handled;
        onDismissAction = main;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        dismissed.set(true);
        if (!handled[0]) onDismissAction.run();
    }
}
