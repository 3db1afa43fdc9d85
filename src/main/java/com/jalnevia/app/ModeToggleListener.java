/*
 * Turns diagnostic mode on or off in MainActivity when clicked; the enable flag fixed at
 * construction sets the direction, and both branches pass it straight through.
 */
package com.jalnevia.app;

import android.view.View;

public final class ModeToggleListener implements View.OnClickListener {
    public final MainActivity activity;
    public final boolean enable;

    public ModeToggleListener(MainActivity activity, boolean enable) {
        this.activity = activity;
        this.enable = enable;
    }

    @Override
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        String str = MainActivity.TAG;
        if (enable) {
            activity.setDiagnosticEnabled(true);
        } else {
            activity.setDiagnosticEnabled(false);
        }
    }
}
