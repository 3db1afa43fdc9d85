/*
 * Clears the activity's option-choice state when a dialog closes, but only if the choice captured
 * at creation is still the activity's active one, so closing an older dialog cannot wipe a newer
 * dialog's state.
 */
package com.jalnevia.app;

public final class DialogCleanupListener implements android.content.DialogInterface.OnDismissListener {
    public final MainActivity activity;
    public final MainActivity.OptionChoice trackedDialog;

    public final AppDialog dialog;

    public DialogCleanupListener(MainActivity activity, MainActivity.OptionChoice trackedDialog, AppDialog dialog) {
        this.activity = activity;
        this.trackedDialog = trackedDialog;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(android.content.DialogInterface dialogInterface) {
        MainActivity.OptionChoice value = this.activity.activeOptionChoice;
        MainActivity.OptionChoice sorry = this.trackedDialog;
        // Only clear the state if this dialog is still the active one.
        if (value == sorry) {
            if (sorry.restoreOnDismiss) {
                this.activity.setOptionEditing(false);
            }
            this.activity.activeOptionChoice = null;
            // The dialog field is cleared only when it still points at this dialog, so a
            // replacement dialog stays registered.
            if (this.activity.optionDialog == this.dialog) this.activity.optionDialog = null;
        }
    }
}
