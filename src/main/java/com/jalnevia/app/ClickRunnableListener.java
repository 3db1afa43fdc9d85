/*
 * Runs the held Runnable on each click, whatever the mode; mode 1 reads OverlayView.ZERO first.
 */
package com.jalnevia.app;

import android.view.View;

public final class ClickRunnableListener implements View.OnClickListener {
    public final int mode;
    public final Runnable action;

    public ClickRunnableListener(int mode, Runnable action) {
        this.mode = mode;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0:
                action.run();
                break;
            case 1:
                int ZERO = OverlayView.ZERO;
                action.run();
                break;
            default:
                action.run();
        }
    }
}
