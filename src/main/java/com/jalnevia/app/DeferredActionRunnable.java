/*
 * Does one of two jobs, chosen by kind. Kind 0 hands a position string to the activity's audio
 * engine, stores it as the engine's current value and may restart dispatching. Any other kind
 * cleans stored APK updates up to three times. It then finishes the broadcast's PendingResult on
 * every path, including when cleaning throws.
 */
package com.jalnevia.app;

import android.content.BroadcastReceiver;
import android.content.Context;

public final class DeferredActionRunnable implements Runnable {

    public final int kind;

    public final Context context;

    public final Object payload;

    public DeferredActionRunnable(int kind, Context context, Object payload) {
        this.kind = kind;
        this.context = context;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                XiangqiUnityActivity activity = (XiangqiUnityActivity) context;
                String fen = (String) payload;
                DelayedStopTask engine = activity.audioEngine;
                // The update is skipped when there is no engine, the activity is unloaded, the
                // engine is disabled, or the string is null or empty.
                if (engine != null && !activity.unloaded && engine.enabled && fen != null && !fen.isEmpty()) {
                    engine.current = fen;
                    // When the engine is busy and already has an item queued, only current is
                    // replaced. Otherwise a busy engine is stopped first: gen is incremented, busy
                    // is cleared and done runs, and then dispatchNext is called.
                    if (!engine.busy || !engine.hasQueued) {
                        if (engine.busy) {
                            engine.gen++;
                            engine.busy = false;
                            engine.done.run();
                        }
                        engine.dispatchNext();
                    }
                }
                break;
            }
            default: {
                BroadcastReceiver.PendingResult pendingResult =
                        (BroadcastReceiver.PendingResult) payload;
                int attempts = UpdateInstalledReceiver.DEFAULT_VALUE;
                // Clean up stale updates up to three times, then release the broadcast.
                for (int attempt = 0; attempt < 3; attempt++) {
                    try {
                        ApkUpdateStore.clean(context);
                        // It sleeps 250 ms between attempts but not after the third, so the loop
                        // sleeps at most about 500 ms in total.
                        if (attempt < 2) {
                            Thread.sleep(250);
                        }
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and stops retrying; the result is still
                        // finished after the loop.
                        Thread.currentThread().interrupt();
                        break;
                    } catch (Throwable t) {
                        // Finishes the broadcast before rethrowing, so an unexpected error does
                        // not leave it pending.
                        pendingResult.finish();
                        throw t;
                    }
                }
                pendingResult.finish();
                break;
            }
        }
    }
}
