/*
 * ServiceConnection whose connect and disconnect callbacks both do nothing, so a bind made with it
 * never keeps the binder it is given.
 */
package com.jalnevia.app;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public final class EmptyServiceConnection implements ServiceConnection {
    public EmptyServiceConnection() {
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder) {
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
    }
}
