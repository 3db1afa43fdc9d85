/*
 * Stores the application context in Nat64MirrorUtils.appContext as the process starts, before any
 * activity, service or receiver is created.
 */
package com.jalnevia.app;

import android.app.Application;

public final class JalneviaApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Nat64MirrorUtils.appContext = getApplicationContext();
    }
}
