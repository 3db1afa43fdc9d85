/*
 * A dialog button listener that runs its stored ConfirmAction, ignoring which dialog and button
 * fired; a null action makes the click do nothing.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

public final class RunnableClickListener implements DialogInterface.OnClickListener {

    public final Runnable action;

    public RunnableClickListener(ConfirmAction r) {
        this.action = r;
    }

        @Override
        public final void onClick(DialogInterface d, int w) {
            Runnable runnable = action;
            if (runnable != null) runnable.run();
        }
}
