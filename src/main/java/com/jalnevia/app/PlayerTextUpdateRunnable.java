/*
 * Writes a posted text into the activity's status view, dropping the update if anything relevant
 * changed after it was scheduled.
 */
package com.jalnevia.app;

import android.widget.TextView;

public final class PlayerTextUpdateRunnable implements Runnable {

    public final MainActivity activity;
    public final int expectedState;
    public final int expectedMode;
    public final MainActivity.Account session;
    public final String text;

    public PlayerTextUpdateRunnable(MainActivity activity, int expectedState, int expectedMode, MainActivity.Account session, String text) {
        this.activity = activity;
        this.expectedState = expectedState;
        this.expectedMode = expectedMode;
        this.session = session;
        this.text = text;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        int expectedState = this.expectedState;
        int expectedMode = this.expectedMode;
        MainActivity.Account session = this.session;
        String text = this.text;
        // Both generation snapshots, the account and the activity lifecycle must still match; for
        // example, a list reload that raises listGeneration makes an earlier pending update
        // obsolete.
        if (expectedState == activity.listGeneration && expectedMode == AccessibilityHelper.generation && activity.isAccountCurrent(session) && activity.resumed && !activity.isFinishing() && !activity.isDestroyed()) {
            TextView player = activity.statusView;
            // A null text becomes an empty string before it is handed to TextSetter.
            if (player != null) TextSetter.setTextIfChanged(player, MainActivity.valueOrDefault(text, ""));
        }
    }
}
