/*
 * Ties a BetaUpdater's polling to a view's window attachment. Attaching sets running and runs
 * pollTask at once. Detaching clears running, removes queued pollTask posts from mainHandler and
 * calls cancel.
 */
package com.jalnevia.app;

import android.view.View;

public final class AttachStateListener2 implements View.OnAttachStateChangeListener {
    public final BetaUpdater owner;

    public AttachStateListener2(BetaUpdater updater) { owner = updater; }

    @Override public void onViewAttachedToWindow(View view) {
        owner.running = true;
        owner.pollTask.run();
    }

    @Override public void onViewDetachedFromWindow(View view) {
        owner.running = false;
        owner.mainHandler.removeCallbacks(owner.pollTask);
        owner.cancel();
    }
}
