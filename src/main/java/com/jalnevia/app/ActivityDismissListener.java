/*
 * Refreshes the activity's subtitles when a dialog closes, but only if scanning is off, the shared
 * flag is set, screenMode is 1 and speechState is not 3.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

public final class ActivityDismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;
    /**
     * One-element array owned by the caller, so a value written after construction is still seen
     * when the dialog is dismissed.
     */
    public final boolean[] flags;

    public ActivityDismissListener(MainActivity activity, boolean[] flags) {
        this.activity = activity;
        this.flags = flags;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        MainActivity mainActivity = activity;
        if (!mainActivity.scanSession.enabled && flags[0] && mainActivity.screenMode == 1 && mainActivity.speechState != 3) {
            mainActivity.refreshSubtitles(true);
        }
    }
}
