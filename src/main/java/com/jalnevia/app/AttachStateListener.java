/*
 * Ties a panel's runnable and a delayed check to whether a view is attached to a window. On
 * attach, the attach runnable is added to the owner's panel set, run once straight away, and the
 * second runnable is posted to the owner's main handler. On detach, the runnable leaves the set
 * and any post of the second runnable still queued is cancelled.
 */
package com.jalnevia.app;

import android.view.View;

import app.audio.TransferDoneCallback;

import java.util.HashSet;

public final class AttachStateListener implements View.OnAttachStateChangeListener {
    public final CustomerSupport owner;
    public final Runnable attachAction;
    public final Runnable detachAction;

    public AttachStateListener(CustomerSupport customerSupport, TransferDoneCallback transferDoneCallback, PeriodicVisibilityCheck periodicVisibilityCheck) {
        this.owner = customerSupport;
        this.attachAction = transferDoneCallback;
        this.detachAction = periodicVisibilityCheck;
    }

    @Override
    public final void onViewAttachedToWindow(View view) {
        CustomerSupport customerSupport = this.owner;
        HashSet panelSet = customerSupport.panelSet;
        panelSet.add(this.attachAction);
        this.attachAction.run();
        customerSupport.mainHandler.post(this.detachAction);
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {
        CustomerSupport customerSupport = this.owner;
        customerSupport.panelSet.remove(this.attachAction);
        // removeCallbacks only drops a post that is still queued; a post that already ran is not
        // undone.
        customerSupport.mainHandler.removeCallbacks(this.detachAction);
    }
}
