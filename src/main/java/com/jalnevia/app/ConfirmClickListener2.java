package com.jalnevia.app;

import android.content.DialogInterface;

import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

/** Dismisses the dialog and passes the chosen button on only while the guard
 * holds and the account and session generation are still the ones the dialog
 * was opened for. */
public final class ConfirmClickListener2 implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final BooleanSupplier guard;
    public final String accountName;
    public final long requestId;
    public final IntConsumer resultConsumer;

    /**
     * Captures the account and session generation when the dialog is built; onClick compares them
     * with the values current at click time.
     */
    public ConfirmClickListener2(MainActivity activity, BooleanSupplier guard,
            String requestedAccount, long requestedGeneration, IntConsumer resultConsumer) {
        this.activity = activity;
        this.guard = guard;
        accountName = requestedAccount;
        requestId = requestedGeneration;
        this.resultConsumer = resultConsumer;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The owning modal is closed before any guarded action is prepared.
        MainActivity owner = activity;
        BooleanSupplier sessionGuard = guard;
        String owningAccount = accountName;
        long requestGeneration = requestId;
        IntConsumer callback = resultConsumer;
        String tag = MainActivity.TAG;
        dialogInterface.dismiss();
        // All three checks must pass: the guard holds, the current user is still the same account,
        // and SessionManager.generation is unchanged. Otherwise the click is dropped after the
        // dismissal.
        if (!sessionGuard.getAsBoolean() || !owningAccount.equals(AccountStore.currentUserId(owner))
                || requestGeneration != SessionManager.generation) return;
        callback.accept(which);
    }
}
