package com.jalnevia.app;

import java.util.function.Consumer;

/**
 * Posted when the VIP转移 form opens over a transfer recorded in the journal (kind 7, the only
 * one): once the form is on screen it sends that transfer's confirmation again, so the user
 * learns the original result instead of starting a second transfer. The confirmation is
 * idempotent on the server for the same recorded request.
 */
public final class ErrorPost implements Runnable {
    public final MainActivity activity;
    public final AppDialog dialog;
    public final Consumer<Boolean> transfer;
    public final int kind;

    public ErrorPost(MainActivity activity, AppDialog dialog, Consumer<Boolean> transfer, int kind) {
        this.activity = activity;
        this.dialog = dialog;
        this.transfer = transfer;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // The form may have been closed before the post ran.
        if (!dialog.isActive() || activity.isFinishing() || activity.isDestroyed()) return;
        transfer.accept(Boolean.TRUE);
    }
}
