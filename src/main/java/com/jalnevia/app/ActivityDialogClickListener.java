/*
 * Runs a stored action when a dialog button is pressed, but only if the account is current, the
 * activity is resumed and ActivityChecks allows it to continue. Otherwise it returns focus to an
 * anchor view that is still shown and enabled.
 */
package com.jalnevia.app;

import android.content.DialogInterface;
import android.view.View;

public final class ActivityDialogClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final MainActivity.Account channel;
    public final View anchorView;
    public final Runnable fallbackAction;

    public ActivityDialogClickListener(MainActivity activity, MainActivity.Account channel, View anchorView, Runnable fallbackAction) {
        this.activity = activity;
        this.channel = channel;
        this.anchorView = anchorView;
        this.fallbackAction = fallbackAction;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        // The dialog and the button index are ignored. A null anchor means a failed check does
        // nothing.
        if (activity.isAccountCurrent(channel) && activity.resumed && ActivityChecks.canContinue(activity))
            fallbackAction.run();
        else if (anchorView != null && anchorView.isShown() && anchorView.isEnabled())
            activity.requestFocusFor(anchorView);
    }
}
