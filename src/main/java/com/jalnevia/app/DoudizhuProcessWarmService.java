/*
 * Bound service that returns a plain Binder and does nothing else, so binding to it only keeps its
 * process running.
 */
package com.jalnevia.app;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public final class DoudizhuProcessWarmService extends Service {
    public final Binder binder = new Binder();

    @Override public IBinder onBind(Intent intent) { return binder; }
}
