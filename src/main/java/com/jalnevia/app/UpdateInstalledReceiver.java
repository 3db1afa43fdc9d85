/*
 * Starts background cleanup after this app's package has been replaced by an update. goAsync keeps
 * the broadcast pending after onReceive returns, so the DeferredActionRunnable on its own thread
 * can finish it later.
 */
package com.jalnevia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class UpdateInstalledReceiver extends BroadcastReceiver {
    /** The cleanup passes DeferredActionRunnable makes after an update. */
    public static final int DEFAULT_VALUE = 3;

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent != null && "android.intent.action.MY_PACKAGE_REPLACED".equals(intent.getAction())) {
            BroadcastReceiver.PendingResult pendingResult = goAsync();
            // The application context is passed because it outlives this receiver call.
            Context appContext = context.getApplicationContext();
            Thread cleanupThread = new Thread(new DeferredActionRunnable(1, appContext, pendingResult),
                    "update-package-cleanup");
            cleanupThread.start();
        }
    }
}
