/*
 * Wraps a failure listener so that a failure is forwarded only while the guard holds. When the
 * guard fails, nothing happens, or, with cancelOnFail, the delegate gets a CancellationException
 * instead of the real error.
 */
package com.jalnevia.app;

import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

public final class CancelableCallback implements AccountStore.FailureListener {
    public final BooleanSupplier guard;
    public final AccountStore.FailureListener delegate;
    public final boolean cancelOnFail;

    public CancelableCallback(SameSourceCheck guard, AccountStore.FailureListener delegate, boolean cancelOnFail) {
        this.guard = guard;
        this.delegate = delegate;
        this.cancelOnFail = cancelOnFail;
    }

    @Override
    public final void onFailure(AccountStore downloader, Exception error) {
        boolean gate = this.guard.getAsBoolean();
        AccountStore.FailureListener delegate = this.delegate;
        if (gate) {
            delegate.onFailure(downloader, error);
        } else if (this.cancelOnFail) {
            CancellationException cancel = new CancellationException();
            // The downloader is passed as null here, so a delegate must accept a null source on
            // the cancel path.
            delegate.onFailure(null, cancel);
        }
    }
}
