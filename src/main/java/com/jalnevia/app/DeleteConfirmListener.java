/*
 * Confirms deletion of a live-history entry, running the stored follow-up action only after the
 * entry is really deleted for the same user who opened the dialog.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

public final class DeleteConfirmListener implements android.content.DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final String expectedKey;
    public final String itemId;
    public final Runnable action;

    public DeleteConfirmListener(MainActivity activity, String expectedKey, String itemId, Runnable action) {
        this.activity = activity;
        this.expectedKey = expectedKey;
        this.itemId = itemId;
        this.action = action;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String expectedKey = this.expectedKey;
        MainActivity activity = this.activity;
        String currentKey = activity.currentUserKey();
        // The user-key check stops the deletion if the account changed while the dialog was open,
        // and the action is skipped when editHistory reports failure.
        if (expectedKey.equals(currentKey) && activity.editHistory("live", "delete", this.itemId)) {
            this.action.run();
        }
    }
}
