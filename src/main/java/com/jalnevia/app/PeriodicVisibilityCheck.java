/*
 * Self-rescheduling check that calls owner.requestRefresh(false) while the panel is shown and
 * posts itself again every 5 seconds. It stops for good once the panel is detached from its
 * window.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.LinearLayout;

public final class PeriodicVisibilityCheck implements Runnable {

    public final CustomerSupport owner;
    public final View view;

    public PeriodicVisibilityCheck(CustomerSupport owner, LinearLayout panel) {
        this.owner = owner;
        this.view = panel;
    }

    @Override
    public void run() {
        if (!view.isAttachedToWindow()) return;
        if (view.isShown()) owner.requestRefresh(false);
        owner.mainHandler.postDelayed(this, 5000L);
    }
}
