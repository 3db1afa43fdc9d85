/*
 * Confirms a device picked in a list and continues the login with it. The index is read at click
 * time from a one-element array shared with the picker. It is used only if it is in range, the
 * current login attempt still has the same account id, and the picker dialog is still active;
 * otherwise the dismiss dialog is simply closed.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.Button;

/** Confirms the entry chosen in a picker dialog and submits it. */
public final class ChoiceConfirmListener implements View.OnClickListener {
    public final MainActivity activity;
    /**
     * Slot 0 holds the picked index, written elsewhere; a negative value means nothing was picked
     * and leads to a plain dismiss.
     */
    public final int[] selection;
    public final LoginSession options;
    public final long accountId;
    public final AppDialog pickerDialog;
    public final Button button;
    public final AppDialog dismissDialog;
    public final String selectorKey;
    public final String selectorTag;

    public ChoiceConfirmListener(MainActivity activity, int[] selection, LoginSession options, long accountId, AppDialog pickerDialog, Button button, AppDialog dismissDialog, String selectorKey, String selectorTag) {
        this.activity = activity;
        this.selection = selection;
        this.options = options;
        this.accountId = accountId;
        this.pickerDialog = pickerDialog;
        this.button = button;
        this.dismissDialog = dismissDialog;
        this.selectorKey = selectorKey;
        this.selectorTag = selectorTag;
    }

    @Override
    public final void onClick(View v) {
        AppDialog pickerDialog = this.pickerDialog;
        Button button = this.button;
        String selectorKey = this.selectorKey;
        String selectorTag = this.selectorTag;
        String tag = MainActivity.TAG;
        MainActivity activity = this.activity;
        activity.getClass();
        int index = this.selection[0];
        if (index < 0 || index >= this.options.deviceIds.length || activity.currentLoginAttempt().id != this.accountId || !activity.isDialogActive(pickerDialog, button)) {
            this.dismissDialog.dismiss();
        } else {
            String choice = this.options.deviceIds[this.selection[0]];
            AppDialog dismissDialog = this.dismissDialog;
            // The dismiss dialog is closed before login runs, and login gets the picker dialog,
            // its button and the chosen device id.
            dismissDialog.dismiss();
            activity.login(selectorKey, selectorTag, pickerDialog, button, choice);
        }
    }
}
