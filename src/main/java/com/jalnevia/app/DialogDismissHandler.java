/*
 * Cleans up a ListPanel result dialog when it closes, and returns focus to the list if the same
 * session is still active.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

public final class DialogDismissHandler implements DialogInterface.OnDismissListener {
    public final ListPanel controller;
    public final long generation;
    public final AppDialog dialog;
    public final Runnable retryRunnable;

    public DialogDismissHandler(ListPanel controller, Runnable retryRunnable, AppDialog dialog, long generation) {
        this.controller = controller;
        this.generation = generation;
        this.dialog = dialog;
        this.retryRunnable = retryRunnable;
    }

    @Override public void onDismiss(DialogInterface dialogInterface) {
        // Cancels any pending retry so it cannot run after dismissal.
        controller.handler.removeCallbacks(retryRunnable);
        // Cleared only while this dialog is still the current one, so a newer dialog stays in
        // place.
        if(controller.resultDialog==dialog) controller.resultDialog=null;
        if(controller.isSessionActive(generation)) controller.listView.requestFocus();
    }
}
