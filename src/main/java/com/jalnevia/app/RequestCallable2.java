/*
 * Wraps MainActivity.resolveMedia for the given account and argument in a Callable so it can run
 * on an executor; an ApiException it throws propagates to whoever reads the result.
 */
package com.jalnevia.app;

import java.util.concurrent.Callable;

public final class RequestCallable2 implements Callable {
    public final MainActivity activity;
    public final String argument;
    public final MainActivity.Account message;

    public RequestCallable2(MainActivity.Account account, MainActivity mainActivity, String str) {
        this.activity = mainActivity;
        this.argument = str;
        this.message = account;
    }

    @Override
    public final Object call() throws MainActivity.ApiException {
        String str = MainActivity.TAG;
        return activity.resolveMedia(message, argument);
    }
}
