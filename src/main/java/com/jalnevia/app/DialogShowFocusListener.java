/*
 * Moves focus to a given text view through the activity's requestFocusFor as soon as the dialog it
 * is attached to is shown.
 */
package com.jalnevia.app;

import android.content.DialogInterface;
import android.widget.TextView;

public final class DialogShowFocusListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final TextView view;

    public DialogShowFocusListener(TextView view, MainActivity activity) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        activity.requestFocusFor(view);
    }
}
